package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.Selection;

/**
 * Shows one selection, passed in as the "selection" extra, from the favourites list or a push
 * message.
 */
public class SelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        // The selection is null when the extra is missing; it is passed on unchecked.
        Selection selection = getIntent().getParcelableExtra("selection");

        // The fragment manager restores the fragment on re-creation, so it is added only on first
        // start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SelectionDetailFragment.newInstance(selection))
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "SelectionActivity";
    }
}
