/*
 * Splash screen that makes sure the intro activity component is enabled and then schedules its
 * next steps as delayed messages to a StartHandler. In quick-start mode it shows all five text and
 * logo views at once and posts message 0 after one second. Otherwise it posts message 1 after 300
 * ms, starts a version check, runs AppInitializer and posts message 0 after three seconds.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.setup.AppInitializer;
import com.dalsanix.cherrymusic.model.VersionInfo;
import com.dalsanix.cherrymusic.net.RequestManager;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.utils.ToastUtils;

public class StartPageActivity extends BaseActivity {

    int counter = 0;
    View[] animViews;
    private Handler handler;

    /**
     * The status code and reason are passed as format arguments to the http_fail string resource.
     */
    private void showHttpError(int statusCode, String reason) {
        ToastUtils.show(getString(R.string.http_fail, statusCode, reason));
    }

    /**
     * The broadcast is sticky, so receivers registered later still get the last VersionInfo; a
     * null info sends nothing.
     */
    private void sendUpdateBroadcast(VersionInfo info) {
        if (info != null) {
            sendStickyBroadcast(
                    new Intent("com.dalsanix.cherrymusic.UPDATE_ACTION").putExtra("version", info));
        }
    }

    /**
     * The view is made visible first so the animation plays on screen; the interpolator set here
     * replaces any in the resource.
     */
    private void showWithAnimation(View view) {
        view.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.start_page_anim);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        view.startAnimation(animation);
    }

    private void enableIntroComponent() {
        PackageManager packageManager = getPackageManager();
        // 启用IntroActivity组件
        if (packageManager.getComponentEnabledSetting(new ComponentName(this, IntroActivity.class)) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            packageManager.setComponentEnabledSetting(new ComponentName(
                            this, IntroActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    private void checkForUpdate() {
        // The result arrives later through VersionCheckCallback, which holds this activity.
        RequestManager.getInstance().checkVersion(new VersionCheckCallback(this));
    }

    private void initApp() {
        // When the flag is set, InitService runs; when it is clear, the flag is only set, so the
        // next launch runs the service.
        if (getAppConfig().isInitRequired())
            startService(new Intent(this, InitService.class));
        else
            getAppConfig().setInitRequired(true);
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);

        enableIntroComponent();

        setBackEnabled(false);
        // The handler is created before any of the delayed messages below are posted to it.
        handler = new StartHandler(this);

        animViews = new View[]{findViewById(R.id.text1),
                findViewById(R.id.text2), findViewById(R.id.text3),
                findViewById(R.id.text4), findViewById(R.id.image_logo_text)};

        // Quick start skips the update check and initialization and shows the views without
        // animation.
        if (getAppConfig().isQuickStart()) {
            for (View view : animViews) {
                view.setVisibility(View.VISIBLE);
            }
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            handler.sendEmptyMessageDelayed(1, 300);
            checkForUpdate();
            new AppInitializer(this).init();
            initApp();
        }
    }
}
