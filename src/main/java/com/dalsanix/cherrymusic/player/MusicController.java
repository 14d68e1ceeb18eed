package com.dalsanix.cherrymusic.player;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.floatview.FloatService;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.RadioItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongDetail;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 播放控制类
 */

public class MusicController {
    /**
     * Order in which changeRandomType cycles the mode: as onCompletion shows, 0 advances to the
     * next song, 1 repeats the current one and 2 picks a random one.
     */
    private static final int[] randoms = {0, 1, 2};

    private final CherryMusicApp context;

    /**
     * Playback state, starting at 1; isStatePlaying treats 3 as playing, isPlayingOrPrepare
     * accepts 2 or 3, and playSong toggles rather than restarts when the same song is current and
     * the state is not 1.
     */
    private int state = 1;
    private SongDetail currentSongDetail = null;
    // 播放列表当前索引
    private int playIndex = 0;
    /**
     * Source of the current queue as passed by the play entry points; 5 marks radio, 0 skips the
     * play event in playMusic, and 4 and 5 pick channel ids in startSendCounterMusicTask.
     */
    private int type = 0;
    /**
     * Id tied to the source type, such as the radio id or selection id, or -1 when the source has
     * none; it is sent with the play counter request.
     */
    private int typeId = -1;

    // 播放列表
    private final ArrayList<Song> playList;
    // 缓存下来的歌曲详细信息
    private HashMap<String, SongDetail> songDetailHashMap;
    //线程池
    private final ExecutorService executorService;
    // 播放随机
    private final Random random = new Random();
    /**
     * Loaded from settings in the constructor and saved back by changeRandomType; onCompletion
     * reads 0 as next, 1 as repeat and 2 as random.
     */
    private int randomType;// 随机播放,2:代表随机不是顺序
    // 电台相关
    private RadioItem radioItem = null;

    /**
     * Position, duration and buffer percent are set to -1 whenever a new song is chosen, meaning
     * not yet known; playMusic then sets the buffer to 0 for a streamed song and 100 for one on
     * the device.
     */
    private int position;
    private int duration;
    private int bufferPercent;


    /**
     * The saved random mode is read once here; later changes go through changeRandomType.
     */
    public MusicController(CherryMusicApp context) {
        this.context = context;
        playList = new ArrayList<>();
        randomType = SettingUtil.getRandomType(context);
        executorService = Executors.newSingleThreadExecutor();

        songDetailHashMap = new HashMap<>();
    }

    /**
     * 播放电台
     */
    public boolean isPlayingRadio() {
        return type == 5;
    }

    public boolean isStatePlaying() {
        return state == 3;
    }

    public int getmCurrentRadioId() {
        return isPlayingRadio() ? typeId : -1;

    }

    /**
     * Queues a PLAY intent for MusicService on the executor; pause, stop, seek and toggle work the
     * same way with their own actions, so they are sent in call order.
     */
    public void play() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, MusicService.class)
                        .setAction("com.dalsanix.cherrymusic.action.PLAY"));
            }
        });
    }

    public void pause() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, MusicService.class)
                        .setAction("com.dalsanix.cherrymusic.action.PAUSE"));
            }
        });
    }

    public void stop() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, MusicService.class)
                        .setAction("com.dalsanix.cherrymusic.action.STOP"));
            }
        });
    }


    /**
     * Clears timing and radio state before queuing STOP but leaves the queue and playIndex as they
     * are; with typeId set to -1, getmCurrentRadioId returns -1 afterwards.
     */
    public void stopRadio() {
        radioPlayTimeSum = 0;
        currentSongDetail = null;
        bufferPercent = -1;
        setPosition(-1);
        setDuration(-1);
        radioItem = null;
        type = 5;
        typeId = -1;
        stop();
    }

    /**
     * STOP is queued first and the services are stopped in a later task on the same executor, so
     * the STOP intent is sent before either service is stopped.
     */
    public void stopService() {
        stop();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.stopService(new Intent(context, MusicService.class));
                context.stopService(new Intent(context, FloatService.class));
            }
        });

    }

    /**
     * 指定进度播放
     */
    public void seekToPercent(final float percent) {
        // The percent goes as a float extra named percent, while seekToTime sends an int extra
        // named seekto, both under the SEEK_TO action.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, MusicService.class)
                        .setAction("com.dalsanix.cherrymusic.action.SEEK_TO").putExtra("percent", percent));
            }
        });
    }

    public void seekToTime(final int time) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, MusicService.class)
                        .setAction("com.dalsanix.cherrymusic.action.SEEK_TO").putExtra("seekto", time));
            }
        });
    }

    /**
     * 删除当前播放列表中的歌曲
     *
     * @param index 歌曲索引
     */
    public void removeSong(int index) {
        // Only a removal at or before the current index shifts playIndex; with five songs and
        // playIndex 2, removing index 4 keeps 2 and removing index 1 gives 1, while removing index
        // 0 when playIndex is 0 gives -1, which wraps to the new last index 3.
        playList.remove(index);
        sendDeleteSongBroadcast();

        if (index <= playIndex) {
            playIndex--;
            int size = playList.size();
            // In random mode any remaining song may become current, not only the neighbour of the
            // removed one.
            if (randomType == 2 && size > 0) {
                playIndex = new Random().nextInt(size);
            }
            // An emptied list leaves playIndex at -1, because size - 1 is then -1.
            if (playIndex >= size) {
                playIndex = 0;
            } else if (playIndex < 0) {
                playIndex = size - 1;
            }
        }
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(int playIndex) {
        this.playIndex = playIndex;
    }


    /**
     * 播放包含在播放列表中的歌曲
     *
     * @param index 歌曲索引
     */
    public void playIndex(int index) {
        // Only an index below the list size is accepted; a pause is queued, progress values are
        // cleared and loadSongDetail starts the chosen song.
        if (index < playList.size()) {
            pause();
            Song song = playList.get(index);
            if (song != null) {
                playIndex = index;
                currentSongDetail = null;
                radioPlayTimeSum = 0;
                bufferPercent = -1;
                setPosition(-1);
                setDuration(-1);
                loadSongDetail(song);
            }
        }
    }

    /**
     * 播放播放列表上一首歌曲
     */
    public void playPrev() {
        // Ignored while radio plays; random mode picks a random song even for previous, otherwise
        // getPrevSong stops at the first song instead of wrapping.
        if (!isPlayingRadio()) {
            pause();
            Song song;
            if (randomType == 2) {
                song = getRandomSong();
            } else {
                song = getPrevSong();
            }
            if (song != null) {
                currentSongDetail = null;
                radioPlayTimeSum = 0;
                bufferPercent = -1;
                setPosition(-1);
                setDuration(-1);
                loadSongDetail(song);
            }
        }
    }

    /**
     * 播放播放列表下一首歌曲
     */
    public void playNext() {
        // Ignored while radio plays; in modes 0 and 1 getNextSong wraps from the last song back to
        // the first.
        if (!isPlayingRadio()) {
            pause();
            Song song;
            if (randomType == 2) {
                song = getRandomSong();
            } else {
                song = getNextSong();
            }
            if (song != null) {
                currentSongDetail = null;
                radioPlayTimeSum = 0;
                bufferPercent = -1;
                setPosition(-1);
                setDuration(-1);
                loadSongDetail(song);
            }
        }
    }

    public void toggle_playback() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, MusicService.class)
                        .setAction("com.dalsanix.cherrymusic.action.TOGGLE_PLAYBACK"));
            }
        });
    }

    /**
     * 播放单首歌曲
     *
     * @param song 歌曲
     */
    public void playSong(Song song) {

        String songID = getCurrentSongID();
        // Choosing the song that is already current while the state is not 1 toggles play and
        // pause; any other song replaces the queue with a one-song list.
        if (!TextUtils.isEmpty(songID) && songID.equals(song.getMusic_id()) && state != 1) {
            toggle_playback();
        } else {
            ArrayList<Song> songList = new ArrayList<Song>();
            songList.add(song);
            playSongList(songList);
        }
    }

    // 添加歌曲评论中的列表
    public void addCommentMusicList(ArrayList<Song> songList) {
        // Replaces the queue under type 9 but neither starts playback nor sends the list update
        // broadcast.
        resetData();
        type = 9;
        typeId = -1;
        playList.addAll(songList);
    }

    //添加到播放列表
    public void addSongToPlayList(Song song) {
        // Songs already in the list by contains are skipped, and the broadcast is sent only when a
        // song was added.
        if (song != null && !playList.contains(song)) {
            playList.add(song);
            sendUpdatPlayListBroadcast();
        }
    }

    //添加到播放列表
    public void addSongListToPlayList(ArrayList<Song> songs) {

        // A non-empty input always sends the update broadcast, even when every song was already in
        // the list.
        if (songs != null && songs.size() > 0) {
            for (Song song : songs) {
                if (!playList.contains(song)) {
                    playList.add(song);
                }
            }
            sendUpdatPlayListBroadcast();
        }
    }

    private void sendUpdatPlayListBroadcast() {
        Intent i = new Intent("com.dalsanix.cherrymusic.action.UPDATE_PLAY_LIST");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    /**
     * 播放歌曲列表
     *
     * @param songList 歌曲列表
     * @param index    歌曲索引
     */
    public void playList(ArrayList<Song> songList, int index, int type, int typeId) {
        if (songList != null && songList.size() > 0) {
            //当前主动播放的歌曲不能播放，则提示，并返回
            if (!checkSongEnable(songList.get(index))) {
                sendHasNotCopyRightBroadcast();
                return;
            }

            pause();
            this.type = type;
            this.typeId = typeId;
            String music_id = songList.get(index).getMusic_id();

            playList.clear();
            for (Song song : songList) {
                if (song.isCopyright()) {
                    playList.add(song);
                }
            }
            int size = playList.size();
            // If music ids repeat, the first matching song is the one that plays.
            for (int i = 0; i < size; i++) {
                Song song1 = playList.get(i);
                if (song1.getMusic_id().equals(music_id)) {
                    index = i;
                    break;
                }
            }

            if (index >= 0 && playList.size() > 0) {
                playIndex = index;
                loadSongDetail(playList.get(playIndex));
            }
        }
    }


    /**
     * Linear search by music id that returns the first match, or -1 when none matches.
     */
    public int getSongIndex(String musicid) {
        int index = -1;
        int listCount = playList.size();
        for (int i = 0; i < listCount; i++) {
            if (musicid.equals(playList.get(i).getMusic_id())) {
                index = i;
                break;
            }
        }
        return index;
    }

    private boolean checkSongEnable(Song song) {
        if (song != null && song.isCopyright()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 播放歌曲列表，默认从第一首歌曲播放
     *
     * @param songList 歌曲列表
     */
    public void playSongList(ArrayList<Song> songList) {
        // Each entry point below clears the queue, progress and radio time, then passes its own
        // source type to playList; this one always starts at index 0.
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, 0, 0, -1);
    }


    public void playSongList(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 0, -1);
    }


    /**
     * 播放下载列表
     *
     * @param songList 下载列表
     * @param index    歌曲索引
     */
    public void playDownload(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 1, -1);
    }

    /**
     * 播放我喜欢列表
     *
     * @param songList 我喜欢列表
     * @param index    歌曲索引
     */
    public void playMyLike(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 2, -1);
    }

    /**
     * 播放sdcard列表
     */
    public void playSdcard(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 3, -1);
    }

    /**
     * 播放精选集列表
     *
     * @param songList 精选集列表
     * @param index    歌曲索引
     */
    public void playSelectionList(int best_id, ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        // best_id is kept as typeId so isCurrentSelectionPlaying and isCurrentSelectionPause can
        // match it.
        playList(songList, index, 4, best_id);
    }

    /**
     * 播放排行榜列表
     *
     * @param songList 排行榜列表
     * @param index    歌曲索引
     */
    public void playRankList(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 6, -1);
    }

    /**
     * 播放电台列表
     *
     * @param radio_id 电台id
     * @param songList 电台歌曲列表
     */
    private void playRadioList(int radio_id, ArrayList<Song> songList) {
        // Reached once the radio song list arrives; it skips resetData, so the radioItem set by
        // playRadio stays, and always starts from index 0.
        playList(songList, 0, 5, radio_id);
    }


    /**
     * 播放搜索列表
     *
     * @param songList 搜索列表
     * @param index    歌曲索引
     */
    public void playSearch(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 7, -1);
    }

    /**
     * 播放分享列表
     *
     * @param songList 分享列表
     * @param index    歌曲索引
     */
    public void playShare(ArrayList<Song> songList, int index) {

        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 8, -1);
    }

    public void playRecommend(ArrayList<Song> songList, int index) {

        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 10, -1);
    }

    public void playHistory(ArrayList<Song> songList, int index) {

        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 11, -1);
    }

    public void playBestTop(ArrayList<Song> songList, int index, int bestTopId) {

        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 12, bestTopId);
    }

    public void playColumn(ArrayList<Song> songList, int index) {

        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 13, -1);
    }

    public void playSinger(ArrayList<Song> songList, int index) {

        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 14, -1);
    }

    /**
     * Playback starts only after loadRadioSongList's request succeeds with a list; until then the
     * queue is empty.
     */
    public void playRadio(RadioItem item) {
        resetData();
        radioPlayTimeSum = 0;
        type = 5;
        typeId = item.getRadio_id();
        radioItem = item;
        context.setupRadioNotification(item);
        loadRadioSongList(item.getRadio_id());
    }

    public void playExtra(ArrayList<Song> songList, int index) {
        radioPlayTimeSum = 0;
        resetData();
        playList(songList, index, 16, -1);
    }

    /**
     * 播放歌曲
     *
     * @param song 歌曲
     */
    private void playMusic(final Song song) {
        if (!song.isCopyright()) {
            sendHasNotCopyRightBroadcast();
            return;
        } else {
            if (type != 0) {
                // Records a play event with the source type, skipped for type 0.
                new AddEventTask(4, type + "", song.getMusic_id()).execute();
            }
            // The floating lyric service is started only when it is not already running and the
            // desktop lyric setting is on.
            if (!FloatService.isInstanced()) {
                if (SettingUtil.getDesktopLrc(context)) {
                    context.startService(new Intent(context, FloatService.class));
                }
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {

                    // Runs on the executor so the SONG intent follows any pause queued before it;
                    // the buffer reads 0 for a streamed song and 100 for one already on the
                    // device.
                    if (!song.isPhoneMusic() && !song.isFileExist()) {
                        bufferPercent = 0;
                    } else {
                        bufferPercent = 100;
                    }
                    // Radio keeps the notification built by playRadio, so no song notification is
                    // built for it.
                    if (type != 5) {
                        context.setupSongNotification(song);
                    }

                    Intent i = new Intent(context, MusicService.class).setAction("com.dalsanix.cherrymusic.action.SONG");
                    i.putExtra("song", song);
                    context.startService(i);
                }
            });
        }
    }

    /**
     * Picks the follow-up song from the mode: radio always advances and adds the finished song's
     * duration to radioPlayTimeSum, mode 0 advances, mode 1 replays the current song and mode 2
     * picks randomly; with no song, or any other mode value, STOP is queued.
     */
    public void onCompletion(int songDuration) {
        Song song = null;
        if (isPlayingRadio()) {
            radioPlayTimeSum += songDuration;
            song = getNextSong();
        } else if (randomType == 0) {
            song = getNextSong();
        } else if (randomType == 1) {
            song = getCurrentSong();
        } else if (randomType == 2) {
            song = getRandomSong();
        }
        if (song != null) {
            currentSongDetail = null;
            bufferPercent = -1;
            setPosition(-1);
            setDuration(-1);
            loadSongDetail(song);
        } else {
            stop();
        }
    }

    /**
     * 获取播放列表上一首歌
     */
    private Song getPrevSong() {
        Song song;
        // Moves back one place and clamps at 0, so from the first song it returns the first song
        // again.
        if (getPlayList().size() <= 0) {
            song = null;
        } else {
            playIndex--;
            if (playIndex < 0) {
                playIndex = 0;
            }
            song = getPlayList().get(playIndex);
        }
        return song;
    }

    /**
     * 获取播放列表下一首歌
     */
    private Song getNextSong() {
        // Advances with wrap-around, for example from index 4 in a five-song list to index 0, and
        // recurses past songs whose music id is "-1".
        Song song;
        int size = getPlayList().size();
        if (getPlayList().size() <= 0) {
            song = null;
        } else {
            playIndex++;
            if (playIndex >= getPlayList().size()) {
                playIndex = 0;
            }
            song = getPlayList().get(playIndex);
            if (song.getMusic_id().equals("-1")) {
                song = getNextSong();
            }
        }
        return song;
    }

    private Song getRandomSong() {
        Song song;
        int index;
        // With two or more songs the loop redraws until the index differs from playIndex, so the
        // same song never plays twice in a row; a single song is simply replayed.
        if (getPlayList().size() > 0) {
            if (getPlayList().size() == 1) {
                index = 0;
            } else {
                do {
                    index = random.nextInt(getPlayList().size());
                } while (index == playIndex);
            }

            playIndex = index;
            song = getPlayList().get(playIndex);
        } else {
            song = null;
        }
        return song;
    }


    public RadioItem getRadioItem() {
        return radioItem;
    }


    private void sendUpdateBroadcast() {
        Intent i = new Intent("com.dalsanix.cherrymusic.action.UPDATE_SONG");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendUpdateDetailBroadcast() {
        Intent i = new Intent("com.dalsanix.cherrymusic.action.UPDATE_SONG_DETAIL");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendHasNotCopyRightBroadcast() {
        Intent i = new Intent("com.dalsanix.cherrymusic.action.ACTION_HAS_NOT_COPYRIGHT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendHasNotSongBroadcast() {
        Intent i = new Intent("com.dalsanix.cherrymusic.action.ACTION_HAS_NOT_SONG");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    private void sendDeleteSongBroadcast() {
        Intent i = new Intent("com.dalsanix.cherrymusic.action.ACTION_DELETE_SONG");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public int getRandomType() {
        return randomType;
    }

    /**
     * Steps to the next entry of randoms and saves it, so 2 wraps to 0; a stored value missing
     * from randoms gives index -1, which steps to 0.
     */
    public int changeRandomType() {
        int index = getRandomIndex();
        index++;
        if (index >= randoms.length) {
            index = 0;
        }
        randomType = randoms[index];
        SettingUtil.setRandomType(context, randomType);
        return randomType;
    }

    private int getRandomIndex() {
        for (int i = 0; i < randoms.length; i++) {
            if (randoms[i] == randomType) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Clears queue, index, detail, progress and radio item; type, typeId and radioPlayTimeSum are
     * left to the caller.
     */
    private void resetData() {
        playList.clear();
        playIndex = 0;
        currentSongDetail = null;
        bufferPercent = -1;
        setPosition(-1);
        setDuration(-1);
        radioItem = null;
    }

    public boolean isPlayingOrPrepare() {
        return state == 2 || state == 3;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    public int getTypeId() {
        return typeId;
    }

    /**
     * 是否为当前播放的精选集
     */
    public boolean isCurrentSelectionPlaying(int id) {
        // Matches only when the queue came from source 4 with this id and the state is 2 or 3; the
        // pause check below uses state 4 instead.
        return type == 4 && typeId == id && (state == 3 || state == 2);
    }

    public boolean isCurrentSelectionPause(int id) {
        return type == 4 && typeId == id && state == 4;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sum of the durations of radio songs finished since the last list or song choice;
     * onCompletion adds to it and the play methods reset it to 0.
     */
    private int radioPlayTimeSum = 0;

    /**
     * Writes the song to history off the main thread; only the first argument is used.
     */
    private class AddHistorySongTask extends AsyncTask<Song, Void, Void> {

        @Override
        protected Void doInBackground(Song... songs) {
            DB.get().addHistorySong(songs[0]);
            return null;
        }

    }

    public SongDetail getCurrentSongDetail() {
        return currentSongDetail;
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getBufferPercent() {
        return bufferPercent;
    }

    public void setBufferPercent(int bufferPercent) {
        this.bufferPercent = bufferPercent;
    }

    public ArrayList<Song> getPlayList() {
        return playList;
    }

    public Song getCurrentSong() {
        return getSong(playIndex);
    }

    public Song getSong(int index) {
        // An index outside the list, such as -1 after the last song was removed, gives null.
        return index >= 0 && index < playList.size() ? playList.get(index) : null;
    }

    /**
     * Returns null for an empty queue or an index out of range, which playSong and
     * onSongDetailLoaded then treat as no current song.
     */
    public String getCurrentSongID() {
        return playList.size() > 0 && playIndex >= 0 && playIndex < playList.size() ? playList.get(playIndex).getMusic_id() : null;
    }


    /**
     * Sends RESET straight to the service rather than through the executor, then broadcasts that
     * there is no song.
     */
    public void resetPlayer() {
        Intent i = new Intent(context, MusicService.class).setAction("com.dalsanix.cherrymusic.action.RESET");
        context.startService(i);
        sendHasNotSongBroadcast();
    }

    /**
     * Phone songs play at once with no detail lookup; songs with an existing file play at once and
     * still fetch details, while streamed songs wait for them. onSongDetailLoaded only calls
     * playMusic for songs without a file, so a file-backed song is not started twice.
     */
    private void loadSongDetail(final Song song) {
        if (song != null) {
            try {
                sendUpdateBroadcast();

                // 如果是本地歌曲
                if (song.isPhoneMusic()) {
                    playMusic(song);
                } else {
                    if (song.isFileExist()) {
                        playMusic(song);
                    }
                    // 如果已经有缓存，从缓存中取出
                    if (songDetailHashMap.containsKey(song.getMusic_id())) {
                        onSongDetailLoaded(song, songDetailHashMap.get(song.getMusic_id()), true);
                    } else {
                        // Offline, the detail comes from the database; a hit is not added to the
                        // memory cache, and a miss only shows a network message.
                        if (context.checkNetWorkEnable()) {
                            loadSongDetailFromServer(song, true);
                        } else {
                            currentSongDetail = DB.get().getSongDetail(song.getMusic_id());
                            if (currentSongDetail != null) {
                                onSongDetailLoaded(song, currentSongDetail, true);
                            } else {
                                Toast.makeText(context, R.string.network_disable, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception here is printed and swallowed, so callers never see it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the detail with play false, so the current song's detail and URL are updated without
     * playback, counting or history; unlike loadSongDetail it has no offline database fallback.
     */
    public void loadSongDetailAndDontPlay(final Song song) {
        // 如果已经有缓存，从缓存中取出
        if (songDetailHashMap.containsKey(song.getMusic_id())) {
            onSongDetailLoaded(song, songDetailHashMap.get(song.getMusic_id()), false);
        } else {
            loadSongDetailFromServer(song, false);
        }
    }

    private void loadSongDetailFromServer(final Song song, final boolean play) {
        // The result arrives later, when the current song may already have changed;
        // onSongDetailLoaded checks for that.
        context.addRequest(RequestManager.getSongDetail(song.getMusic_id(), song.getMusic_type(), new OnHttpResultHandler<SongDetail>() {

            @Override
            public void onSuccess(SongDetail result) {
                // 缓存歌曲详情，并写入本地数据库
                if (result != null) {
                    songDetailHashMap.put(song.getMusic_id(), result);
                    // 数据库中存在的话先删除
                    if (DB.get().querySongDetail(result.getMusic_id())) {
                        DB.get().deleteSongDetail(result.getMusic_id());
                    }
                    DB.get().addSongDetail(result);
                }
                onSongDetailLoaded(song, result, play);
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(int code, String msg) {
                // A failed request shows the server message and resets the player, even for a
                // detail loaded with play false.
                if (context != null) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    resetPlayer();
                }
            }
        }));
    }

    /**
     * Details for a song that is no longer current are dropped. Otherwise the URL is set from the
     * detail's file path before playMusic sends the song to the service, and counting and history
     * run only when play is true and the source is not radio.
     */
    private void onSongDetailLoaded(Song song, SongDetail result, boolean play) {
        // 确保当前歌曲与正常播放的是同一首歌
        if (song.getMusic_id().equals(getCurrentSongID())) {
            if (result != null) {
                currentSongDetail = result;
                song.setUrl(result.getFilePath());
                sendUpdateDetailBroadcast();
                if (play) {
                    // Songs with a local file were already started by loadSongDetail, so only
                    // streamed songs are started here, with progress reset first.
                    if (!song.isFileExist()) {
                        bufferPercent = -1;
                        setPosition(-1);
                        setDuration(-1);
                        playMusic(song);
                    }

                    if (type != 5) {
                        startSendCounterMusicTask(song, result.getLangId());
                        addToHistory(song);
                    }
                }
            } else {
                // A null detail for the current song only shows a message and nothing is played.
                Toast.makeText(context, R.string.song_detail_null, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Errors are ignored, so a failed request leaves the radio silent with no message.
     */
    private void loadRadioSongList(final int radio_id) {
        context.addRequest(RequestManager.getRadioMusic(radio_id, new OnHttpResultHandler<ArrayList<Song>>() {

            @Override
            public void onSuccess(ArrayList<Song> result) {
                onRadioSongListLoaded(radio_id, result);
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(int code, String msg) {

            }
        }));
    }

    /**
     * A null list is ignored; otherwise the radio list plays from its first song.
     */
    private void onRadioSongListLoaded(int radio_id, ArrayList<Song> result) {
        if (result != null) {
            playRadioList(radio_id, result);
        }
    }

    private void addToHistory(Song song) {
        // 如果不是本地歌曲 则添加到历史列表，异步
        if (!song.isPhoneMusic()) {

            new AddHistorySongTask().execute(song);
        }
    }

    private void startSendCounterMusicTask(Song song, int lang_id) {
        // 如果是网络歌曲，则通知服务器播放了这首歌
        if (context.checkNetWorkEnable() && !song.isPhoneMusic()) {
            // Channel 1 is sent for source 4, 2 for source 5 and 0 for every other source.
            int channelId = 0;
            if (type == 4) {
                channelId = 1;
            } else if (type == 5) {
                channelId = 2;
            }

            context.addRequest(RequestManager.counterMusic(
                    typeId, song.getMusic_id(), song.getSinger_id(), channelId, lang_id, null));
        }
    }
}
