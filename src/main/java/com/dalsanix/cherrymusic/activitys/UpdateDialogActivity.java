/*
 * Shows an app-update prompt in a window 80% of the screen wide and 50% high, centred, with the
 * screen behind it dimmed. It reads a Version from the "version" intent extra and closes at once
 * if that extra is absent. OK opens the version's full URL with an ACTION_VIEW intent and returns
 * RESULT_OK, while cancel returns RESULT_CANCELED.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.models.Version;

public class UpdateDialogActivity extends BaseActivity implements View.OnClickListener {

    private Version version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sizes come from the screen pixels. For example, a 1080×1920 screen gives a window 864
        // pixels wide and 960 high.
        params.height = (int) (displayMetrics.heightPixels * 0.5);
        params.width = (int) (displayMetrics.widthPixels * 0.8);
        params.alpha = 1.0f;
        params.dimAmount = 0.5f;
        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.activity_update_dialog);
        // setFinishOnTouchOutside needs API 11 or later. Turning it off means a tap outside does
        // not close the prompt, so the user must press a button.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        version = getIntent().getParcelableExtra("version");
        if (version == null) {
            finish();
        } else {
            TextView textView = (TextView) findViewById(R.id.text);
            textView.setText(getString(R.string.update_desc, version.getVersionCode(), version.getDesc()));
        }
    }

    @Override
    String classNameString() {
        return "UpdateDialogActivity";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The URL from the Version is made absolute before it is parsed, and the prompt closes
            // once the viewer has been started.
            case R.id.btn_ok:
                Uri uri = Uri.parse(HttpURLUtil.getFullURL(version.getUrl()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
