/*
 * Shows one topic's crossover list. It reads the topic from the intent, puts it into the title and
 * adds a CrossoverHomeFragment for it.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;

/**
 * Lists the crossovers of one topic, passed in as the "topic" extra; without a topic it closes.
 */
public class CrossoverTopicActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_co_topic);

        String topic = getIntent().getStringExtra("topic");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string. Either one
        // finishes the screen before any view is set up.
        if (TextUtils.isEmpty(topic)) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.co_topic_title, topic));
        findViewById(R.id.btn_back).setOnClickListener(this);

        // On recreation the fragment manager restores the list fragment itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, CrossoverHomeFragment.newTopicInstance(topic))
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "CrossoverTopicActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
