/*
 * Connects the player to Android audio focus: it requests and abandons focus on the music stream
 * and turns the system's focus changes into calls on a MusicFocusable. Results come back as
 * booleans that are true only when the request was granted.
 */
package com.dalsanix.cherrymusic.player;

import android.content.Context;
import android.media.AudioManager;

class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioManager mAM;
    private final MusicFocusable mFocusable;

    public AudioFocusHelper(Context ctx, MusicFocusable focusable)
    {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus()
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus()
    {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // A null focusable is allowed; focus changes are then ignored.
        if (mFocusable != null)
        {
            switch (focusChange)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    mFocusable.onGainedAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent and transient losses are reported alike, with false meaning the loss
                // does not allow ducking.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mFocusable.onLostAudioFocus(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // True tells the focusable it may keep playing at a lower volume instead of
                    // pausing.
                    mFocusable.onLostAudioFocus(true);
                    break;
                default:
                    //No action for other audio focus changes
            }
        }
    }
}
