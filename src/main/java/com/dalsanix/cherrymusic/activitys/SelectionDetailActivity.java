package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.Selection;

/**
 * Shows one selection, passed in as the "selection" extra, from the related selections of the
 * playing song.
 */
public class SelectionDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        Selection selection = getIntent().getParcelableExtra("selection");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SelectionDetailFragment.newInstance(selection))
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "SelectionDetailActivity";
    }
}
