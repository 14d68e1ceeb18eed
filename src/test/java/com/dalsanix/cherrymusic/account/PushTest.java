/*
 * Checks that a clicked push message makes the app open the screen its content names. The click
 * helper wraps a content string in a notified MiPushMessage and broadcasts it to the app's own
 * package under the receive-message action. It then advances the clock, and AppHarness.next()
 * returns whatever screen the app started. The contents sent here are semicolon-separated, with a
 * leading 1 to 4 choosing the page.
 */
package com.dalsanix.cherrymusic.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.activitys.BestTopHtmlActivity;
import com.dalsanix.cherrymusic.activitys.CrossoverShowActivity;
import com.dalsanix.cherrymusic.activitys.IndepMusicianActivity;
import com.dalsanix.cherrymusic.activitys.SelectionActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A clicked push message opens the page of its type. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AccountTestBase {

    /** Delivers a clicked notification to the app's push receiver, as the MiPush SDK does. */
    private static void click(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        message.setNotified(true);
        app().sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(app().getPackageName()).putExtra("key_message", message));
        AppHarness.run(100);
    }

    /** The next screen the app started: of the expected class, still open, showing the text. */
    private Activity opened(Class<? extends Activity> expected, String text) {
        Activity activity = AppHarness.next();
        assertEquals(expected, activity.getClass());
        // The page may fill its text only after a backend call, so waitFor advances the clock
        // until some TextView under the decor view shows the expected text.
        assertTrue(waitFor(() -> texts(activity.getWindow().getDecorView()).contains(text)));
        assertFalse(activity.isFinishing());
        return activity;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Collects every TextView's text depth first, in view-tree order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void clickedPushOpensPageOfEachType() {
        String url = "http://www.musicsvc.example/ad/1.html";
        // Type 1 carries a URL, which the HTML screen loads into its WebView; the shadow records
        // the last URL loaded.
        click("1;" + url);
        Activity html = AppHarness.next();
        assertEquals(BestTopHtmlActivity.class, html.getClass());
        WebView web = findWebView(html.getWindow().getDecorView());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Types 2, 3 and 4 carry ids and display fields; each opened screen must come to show text
        // tied to them.
        click("2;201;left");
        opened(IndepMusicianActivity.class, "Mika Sol");
        click("3;101;海边的夏天;Songs for a summer by the sea.;/img/p1.png;1520");
        opened(SelectionActivity.class, "Songs for a summer by the sea.");
        click("4;10001;1451700000");
        opened(CrossoverShowActivity.class, "Harbor Lights");
    }

    private static WebView findWebView(View view) {
        // Depth-first search that returns the first WebView found, or null when the tree has none.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = findWebView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    @Test
    public void unknownOrShortPushOpensNothing() {
        // An unknown type, a type 3 message with too few fields and an empty content must each
        // start nothing, so next() finds no screen.
        click("9;x");
        click("3;101");
        click("");
        assertNull(AppHarness.next());
    }
}
