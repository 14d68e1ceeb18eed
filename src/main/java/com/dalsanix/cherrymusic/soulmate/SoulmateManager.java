/*
 * Collects up to five recently played songs and shares them in one request with the recipient
 * described by a SoulmateFeed. Setting a non-null feed starts a session: it seeds the list with
 * the current song, listens for local UPDATE_SONG broadcasts to add each new song, and schedules
 * an automatic share after 30 minutes. shareSong cancels that timer and stops listening before it
 * sends. A successful share clears the feed, which empties the list. The Handler is created in the
 * constructor, so the object must be built on a thread that has a Looper.
 */
package com.dalsanix.cherrymusic.soulmate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SoulmateFeed;
import com.dalsanix.cherrymusic.utils.LogHelper;

import java.util.ArrayList;

public class SoulmateManager {
    private static final String TAG = SoulmateManager.class.getSimpleName();

    private CherryMusicApp app;

    private final ArrayList<Song> songList;
    private SoulmateFeed soulmateFeed;

    private final Handler handler;
    /**
     * Callback for the timed share. Only success does anything: it clears the feed through
     * onShareSuccess.
     */
    private final OnHttpResultHandler<Void> listener = new OnHttpResultHandler<Void>() {

        @Override
        public void onSuccess(Void t) {
            onShareSuccess();
        }

        @Override
        public void onError(int status, String errMsg) {
        }

        @Override
        public void onFinish() {
        }

    };

    /**
     * Clearing the feed empties the song list, unregisters the receiver and removes all pending
     * Handler callbacks.
     */
    public void onShareSuccess() {
        setSoulmateFeed(null);
    }

    /**
     * -1 is returned when no feed is active.
     */
    public int getFeedId() {
        return soulmateFeed != null ? soulmateFeed.getId() : -1;
    }

    public ArrayList<Song> getSongList() {
        return songList;
    }

    public SoulmateFeed getSoulmateFeed() {
        return soulmateFeed;
    }

    /**
     * addSong drops null songs, phone-local songs and duplicate ids. handleList then trims the
     * list to the five newest entries before listeners receive SHARE_SONG_UPDATE.
     */
    public void addSongList(ArrayList<Song> list) {
        for (Song m : list) {
            addSong(m);
        }

        handleList();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.dalsanix.cherrymusic.SHARE_SONG_UPDATE"));
    }

    /**
     * Receives UPDATE_SONG broadcasts; it is registered by setSoulmateFeed with a non-null feed
     * and unregistered on clear, share or destroy.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUpdateSongReceive();
        }
    };

    /**
     * The application context is kept, cast to CherryMusicApp, for access to the music controller
     * and the request queue.
     */
    public SoulmateManager(Context context) {
        app = (CherryMusicApp) context.getApplicationContext();
        handler = new Handler();
        songList = new ArrayList<Song>();
    }

    public boolean isListening() {
        return soulmateFeed != null;
    }

    /**
     * The previous song list is always discarded, whichever feed is passed. A non-null feed starts
     * listening and timing; null tears both down.
     */
    public void setSoulmateFeed(SoulmateFeed soulmateFeed) {
        this.soulmateFeed = soulmateFeed;
        songList.clear();

        if (soulmateFeed != null) {
            registerReceiver();
            Song song = app.getMusicController().getCurrentSong();
            int state = app.getMusicController().getState();

            // only take the current song when the player is playing (3) or paused (2)
            if (song != null && !song.isPhoneMusic() && !app.getMusicController().isPlayingRadio()
                    && (state == 3 || state == 2)) {
                // Phone-local songs and radio playback are excluded here too, matching the rules
                // in addSong and onUpdateSongReceive.
                songList.add(song);
            }

            // 30 * 60 * 1000 = 1,800,000 ms. Clearing the feed or calling shareSong first removes
            // this callback along with all others on the Handler.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    shareSong(listener);
                }
            }, 30 * 60 * 1000/* 30 min */);
        } else {
            unregisterReceiver();
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isSongListEmpty() {
        return songList.size() == 0;
    }

    /**
     * app is set to null, so any later method that reaches app throws NullPointerException; call
     * this last. The cancel by TAG drops a share still in flight.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        songList.clear();
        app.cancelRequest(TAG);
        app = null;
    }

    /**
     * Needs a non-null feed because it reads soulmateFeed directly. Removing callbacks first stops
     * the timer from sending a second share, and unregistering freezes the list. The request tag
     * lets destroy cancel it.
     */
    public void shareSong(OnHttpResultHandler<Void> listener) {
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        app.addRequest(RequestManager.soulmateShareSong(soulmateFeed.getTo_phonenum(), soulmateFeed
                .isRandom(), formatSong(songList), soulmateFeed.getMessage(), listener).setTag(TAG));
    }

    public void addMessage(String message) {
        if (soulmateFeed != null) {
            soulmateFeed.setMessage(message);
        }
    }

    // always five ids separated by '|', missing slots filled with "0"
    private static String formatSong(ArrayList<Song> songList) {
        StringBuilder builder = new StringBuilder();
        int size = songList.size();
        for (int i = 0; i < 5; i++) {
            if (i < size) {
                builder.append(songList.get(i).getMusic_id());
            } else {
                builder.append("0");
            }
            if (i < 4) {
                builder.append("|");
            }
        }
        String musics = builder.toString();
        LogHelper.trace("share songs " + musics);
        return musics;
    }

    /**
     * Registration failures are printed and swallowed.
     */
    private void registerReceiver() {
        try {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("com.dalsanix.cherrymusic.action.UPDATE_SONG");
            LocalBroadcastManager.getInstance(app).registerReceiver(broadcastReceiver, iFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from several teardown paths. Any exception is printed and ignored.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio playback adds nothing. Otherwise the current song is added, the list is trimmed to
     * five, and listeners are notified.
     */
    private void onUpdateSongReceive() {
        if (app.getMusicController().isPlayingRadio()) {
            return;
        }

        LogHelper.trace("onUpdateSongReceive");
        Song s = app.getMusicController().getCurrentSong();
        addSong(s);
        handleList();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.dalsanix.cherrymusic.SHARE_SONG_UPDATE"));
    }

    /**
     * Duplicates are matched by music id, and the earlier entry keeps its position. This method
     * neither trims nor broadcasts; its callers do both.
     */
    public void addSong(Song song) {
        if (song == null) {
            return;
        }

        if (song.isPhoneMusic()) {
            return;
        }

        boolean find = false;

        for (Song s : songList) {
            if (s.getMusic_id().equals(song.getMusic_id())) {
                find = true;
                break;
            }
        }

        if (!find) {
            songList.add(song);
        }
    }

    /**
     * Removes from the front until at most five remain, so the oldest songs go first. With seven
     * songs, two removals leave five.
     */
    private void handleList() {
        if (songList.size() > 5) {
            songList.remove(0);
            handleList();
        }
    }

    /**
     * Only the first match is removed, and the broadcast is sent only then. The break is required:
     * continuing the for-each after remove would throw ConcurrentModificationException.
     */
    public void removeSong(String music_id) {
        for (Song s : songList) {
            if (s.getMusic_id().equals(music_id)) {
                songList.remove(s);
                LocalBroadcastManager.getInstance(app).sendBroadcast(
                        new Intent("com.dalsanix.cherrymusic.SHARE_SONG_UPDATE"));
                break;
            }
        }
    }

    /**
     * The update is broadcast only when something was actually cleared.
     */
    public void removeAllSong() {
        if (songList.size() > 0) {
            songList.clear();
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent("com.dalsanix.cherrymusic.SHARE_SONG_UPDATE"));
        }
    }
}
