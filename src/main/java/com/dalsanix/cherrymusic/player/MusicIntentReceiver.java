/*
 * Receives the audio-becoming-noisy broadcast and media button presses and turns them into
 * MusicController calls. Nothing happens until the app reports it is initialised and has a
 * controller; a noisy broadcast pauses, and a media button press is mapped by key code to toggle,
 * play, pause, stop, next or previous.
 */
package com.dalsanix.cherrymusic.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.utils.LogHelper;

/**
 * 耳机拔出与媒体按键监听
 */
public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.trace("receive " + intent.getAction());
        // Broadcasts that arrive before the app finishes initialising are dropped.
        if (((CherryMusicApp) context.getApplicationContext()).ismInited()) {
            MusicController mMusicController = ((CherryMusicApp) (context.getApplicationContext())).getMusicController();
            if (mMusicController != null) {
                if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    mMusicController.pause();
                } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) && intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_KEY_EVENT) != null) {
                    KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                    // Only key-down is acted on, so one press, which delivers a down and an up
                    // event, triggers one command.
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                        return;

                    switch (keyEvent.getKeyCode()) {
                        // The headset hook button and play/pause both toggle.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            mMusicController.toggle_playback();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            mMusicController.play();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            mMusicController.pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            mMusicController.stop();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            // playNext and playPrev do nothing while radio plays.
                            mMusicController.playNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            mMusicController.playPrev();
                            break;
                    }
                    // Every media button key-down, handled or not, ends an ordered broadcast here
                    // so lower-priority receivers do not get it.
                    abortBroadcast();
                }
            }
        }

    }
}
