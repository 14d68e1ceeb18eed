package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.BestColumn;

import java.util.ArrayList;

/**
 * Shows an independent-musician column. It gets either the "column" list and a "type" ("left" or
 * "right") from the selection page, or an "id" and a "type" from a push message;
 * IndepMusicianFragment closes the screen when neither is complete.
 */
public class IndepMusicianActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);

        Intent intent = getIntent();
        // Any of the three may be null. They go to the fragment unchecked, and it decides whether
        // the screen can be shown.
        ArrayList<BestColumn> columnList = intent.getParcelableArrayListExtra("column");
        String type = intent.getStringExtra("type");
        String id = intent.getStringExtra("id");

        // The fragment is added on the first creation only. A recreation passes a bundle and adds
        // nothing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, IndepMusicianFragment.newInstance(columnList, type, id))
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "IndepMusicianActivity";
    }
}
