package com.dalsanix.cherrymusic.activitys;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.utils.VersionUtil;

/**
 * About page: app name, installed version and a link to the copyright page.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.text_version)).setText(
                getString(R.string.about_version, VersionUtil.getNowVersionName(this)));
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_copyright).setOnClickListener(this);
    }

    @Override
    String classNameString() {
        return "AboutActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_copyright:
                try {
                    // If no app on the device can view the URL, startActivity throws
                    // ActivityNotFoundException. It is caught and printed, so the tap just does
                    // nothing instead of crashing the screen.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HttpURLUtil.getCopyrightUrl())));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
