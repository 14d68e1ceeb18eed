/*
 * Hosts RadioMusicFragment for the RadioItem passed under the "radio" extra; the fragment is added
 * only on first creation, because after a restore the fragment manager already holds it. Back
 * finishes with a slide-down animation.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.os.Bundle;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.models.RadioItem;

public class RadioMusicActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal);
        RadioItem radioItem = getIntent().getParcelableExtra("radio");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, RadioMusicFragment.newInstance(radioItem))
                    .commit();
        }
    }

    @Override
    String classNameString() {
        return "RadioMusicActivity";
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void back() {
        finish();
        overridePendingTransition(0, R.anim.slide_out_down);
        // HomeActivity is started with SINGLE_TOP if the app does not report it as existing, so
        // leaving still returns to home.
        if (!getApp().isActivityExist(HomeActivity.class.getSimpleName())) {
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
}
