package com.dalsanix.cherrymusic.utils;

import android.os.Environment;

import com.dalsanix.cherrymusic.models.FirstPage;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.models.Song;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The app's folders under external storage, all inside CherryMusic/. Every folder getter creates
 * its folder, so callers can write into the returned path at once. Folder paths end with a
 * separator.
 */
public class StorageUtil {
    private static final String ROOT = "CherryMusic";
    private static final String MUSIC = "music";
    private static final String LRC = "lrc";
    private static final String SHARE = "share";
    private static final String VIDEO = "video";
    private static final String WEB = "web";
    private static final String GIF = "gif";
    private static final String EMOTION = "emotion";

    private static String getDir(String name) {
        // mkdirs also creates CherryMusic itself on first use.
        File dir = new File(new File(Environment.getExternalStorageDirectory(), ROOT), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The trailing separator lets callers append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    //下载歌曲,按music_id命名
    public static String getMusicPath(Song song) {
        // The same music_id always maps to the same file, so a song is stored once.
        return getDir(MUSIC) + song.getMusic_id() + ".mp3";
    }

    /**
     * The partial download of getMusicPath(song), beside it; it is renamed once complete.
     */
    public static String getMusicTmpPath(Song song) {
        // Same folder as the final file, so the finished download only needs a rename.
        return getDir(MUSIC) + song.getMusic_id() + ".tmp";
    }

    //歌词,按歌名和歌手命名
    public static String getLrcPath(String name, String singer) {
        // Lyrics and their translation share the name-singer stem and differ only by extension.
        // For example, song x by singer y gives x-y.lrc and x-y.trans.
        return getDir(LRC) + name + "-" + singer + ".lrc";
    }

    //歌词翻译
    public static String getLrcTransPath(String name, String singer) {
        return getDir(LRC) + name + "-" + singer + ".trans";
    }

    //分享图片,裁剪图片
    public static String getShareDir() {
        return getDir(SHARE);
    }

    public static String createShareImageName() {
        // Named by the current millisecond, so two names made in the same millisecond are equal.
        return "share_" + System.currentTimeMillis() + ".png";
    }

    public static String createShareImageNameJpg() {
        return "share_" + System.currentTimeMillis() + ".jpg";
    }

    //新录制视频
    public static String getNewVideoPath() {
        return getDir(VIDEO) + System.currentTimeMillis() + ".mp4";
    }

    /**
     * The downloaded zip of a first page, named after the last segment of its url.
     */
    public static String getWebPath(FirstPage page) {
        // For example, a url ending in /p/a.zip gives a.zip here and the folder a/ from
        // getWebUnZipPath.
        return getDir(WEB) + getFileName(page.getUrl());
    }

    public static String getWebTmpPath(FirstPage page) {
        return getDir(WEB) + getFileName(page.getUrl()) + ".tmp";
    }

    /**
     * The folder a first page's zip is unpacked into: the zip's name without its extension. It is
     * made by the unzip, not here.
     */
    public static String getWebUnZipPath(FirstPage page) {
        return getDir(WEB) + getBaseName(page.getUrl()) + File.separator;
    }

    //小樱桃gif压缩包
    public static String getDownloadPath(String gif) {
        return getDir(GIF) + getFileName(gif);
    }

    public static String getDownloadTmpPath(String gif) {
        return getDir(GIF) + getFileName(gif) + ".tmp";
    }

    /**
     * Where every gif zip is unpacked; each zip holds one folder named like the zip, with the
     * level's gifs inside.
     */
    public static String getEmotionDir() {
        return getDir(EMOTION);
    }

    /**
     * Paths of the unpacked gifs of a decoration level, found in the emotion folder under the name
     * of the level's gif zip. Empty when the level has no zip or it isn't unpacked yet.
     */
    public static ArrayList<String> getLevelGifs(PetDecLevel level) {
        ArrayList<String> gifs = new ArrayList<String>();
        // Returns an empty list, never null, so callers can iterate at once.
        if (level.getGifzip() == null) {
            return gifs;
        }
        // listFiles gives null when the folder is missing, for example before the zip is unpacked.
        File[] files = new File(getEmotionDir() + getBaseName(level.getGifzip())).listFiles();
        if (files != null) {
            for (File file : files) {
                // The extension check ignores case. Subfolders and other files are skipped.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".gif")) {
                    gifs.add(file.getAbsolutePath());
                }
            }
        }
        return gifs;
    }

    /**
     * Puts a .nomedia file in the gif zip and emotion folders, so the gallery skips their images.
     */
    public static void createNoMediaFile() {
        // Calling the getters also creates both folders before the file is made.
        for (String dir : new String[]{getDir(GIF), getDir(EMOTION)}) {
            File file = new File(dir, ".nomedia");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String getFileName(String url) {
        // A string with no slash gives index 0, so the whole string is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static String getBaseName(String url) {
        String name = getFileName(url);
        int dot = name.lastIndexOf('.');
        // Only the last extension is cut: a.b.zip gives a.b. A name starting with its only dot, or
        // with no dot, stays whole.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
