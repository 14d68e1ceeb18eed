package com.dalsanix.cherrymusic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsanix.cherrymusic.activitys.IntroActivity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import server.Backend;

/**
 * Starts the app as a phone would (README): the manifest's launcher, past the splash and the first
 * start's intro, to the home screen; prints it and writes target/launch.png. Not a test of its own:
 * Surefire's default includes skip it; run it with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The backend starts before the app so the app's first requests reach it; the finally
        // block stops it even when a step throws.
        Backend backend = AppHarness.startBackend();
        try {
            Activity activity = AppHarness.launch(null);
            // the splash moves on when its page reports the end of its animation, or after 6 s
            AppHarness.run(7000);
            // Each screen the app started is taken in turn until none is left; the last one is the
            // one printed and drawn.
            for (Activity next = AppHarness.next(); next != null; next = AppHarness.next()) {
                activity = next;
                AppHarness.run(3000);
                // The intro appears only on a first start; its button starts the next screen,
                // which this loop picks up.
                if (activity instanceof IntroActivity) {
                    passIntro(activity);
                }
            }
            for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                // an activity that finished itself stays in this stage here: nothing drives its end
                if (!resumed.isFinishing()) {
                    System.out.println("Resumed: " + resumed.getClass().getName());
                }
            }
            // Layout is driven by hand: 720 x 1280 px is the configured 360 x 640 dp at xhdpi,
            // which is twice the dp size.
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            // a first frame starts the images' fade-in from their placeholders; the shot is a later one
            root.draw(new Canvas(bitmap));
            AppHarness.run(1000);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory; FileOutputStream throws if target
            // does not exist.
            File png = new File("target/launch.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /** Goes past the first start's intro as a user would: swipes to its last page and taps its button. */
    private static void passIntro(Activity intro) {
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_view_pager);
        // Page 0 already shows at start; each step gets 500 ms so the page change settles before
        // the next one.
        for (int page = 1; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page);
            AppHarness.run(500);
        }
        intro.findViewById(R.id.btn_start).performClick();
    }

    /**
     * Prints, depth first, every visible TextView with text. A hidden view hides its whole
     * subtree. A view without an id prints an empty name.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
