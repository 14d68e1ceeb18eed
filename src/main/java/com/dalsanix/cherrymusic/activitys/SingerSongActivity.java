/*
 * Hosts a SongFragment for one singer, with the intent's singer_name as the title. The intent's
 * type, id and name are passed to the fragment. When type is 2 the singer button is hidden;
 * otherwise it opens SingerActivity for the same id. The fragment is added only on first creation,
 * because on recreation the fragment manager restores it and adding it again would duplicate it.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

public class SingerSongActivity extends BaseActivity implements View.OnClickListener {
    @Override
    String classNameString() {
        return "SingerSongActivity";
    }
    private String singer_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singer_song);

        // A missing extra defaults to 0, which keeps the singer button visible.
        int type = getIntent().getIntExtra("type", 0);
        singer_id = getIntent().getStringExtra("singer_id");
        String singer_name = getIntent().getStringExtra("singer_name");
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(singer_name);

        findViewById(R.id.btn_back).setOnClickListener(this);
        // Only type 2 hides the singer button, so it never gets a click listener in that case.
        if (type == 2) {
            findViewById(R.id.btn_singer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_singer).setOnClickListener(this);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, SongFragment.newInstance(type, singer_id, singer_name))
                    .commit();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_singer:
                // Only the id is passed on; SingerActivity receives no name.
                startActivity(new Intent(this, SingerActivity.class).putExtra("singer_id", singer_id));
                break;
        }
    }
}
