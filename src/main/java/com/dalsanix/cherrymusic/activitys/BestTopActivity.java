/*
 * Hosts a BestTopFragment in the shared container layout, passing it the intent extras "param" and
 * "ad_id", with ad_id defaulting to 0.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;

import com.dalsanix.cherrymusic.R;

public class BestTopActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);
        int ad_id = getIntent().getIntExtra("ad_id", 0);
        String parma = getIntent().getStringExtra("param");

        // The fragment is added only when there is no saved state, so a re-created activity does
        // not stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, BestTopFragment.newInstance(parma , ad_id))
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "BestTopActivity";
    }
}
