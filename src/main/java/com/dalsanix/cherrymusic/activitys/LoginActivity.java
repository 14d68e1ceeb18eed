package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;

import com.dalsanix.cherrymusic.R;

/**
 * Hosts LoginFragment, which finishes this activity when it is done.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity_normal provides R.id.container, where the fragment goes.
        setContentView(R.layout.activity_normal);
        // This screen is where an expired token leads, so it does not ask again.
        setRegisterTokenAction(false);
        // LoginFragment finishes this activity itself; no result is set here.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, LoginFragment.newInstance())
                .commit();
    }

    @Override
    String classNameString() {
        return "LoginActivity";
    }
}
