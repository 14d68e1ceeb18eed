/*
 * Hosts ShareFragment, handing it the "song" Parcelable and the "text" string from the launching
 * intent.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.Song;

public class ShareActivity extends BaseActivity {

    @Override
    String classNameString() {
        return "ShareActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_fit_windows);
        Song song = getIntent().getParcelableExtra("song");
        String text = getIntent().getStringExtra("text");

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start avoids two overlapping copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ShareFragment.newInstance(song, text))
                    .commit();
        }
    }

}
