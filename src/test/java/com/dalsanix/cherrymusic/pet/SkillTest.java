/*
 * Drives the skill page of the decoration Sakura's pet wears: the skill button opens a web page
 * whose load address carries the app token. The test then acts as that page's script by calling
 * the JavaScript interface registered as "CherryMusic". Each reply the app sends back is read from
 * the WebView's last loaded javascript: URL, so every check must come right after the call that
 * causes it. onPageLoaded comes first because it builds the page's buttons and its functions.
 * shareEvent then finds, in the database, the share that the page's picture triggers.
 */
package com.dalsanix.cherrymusic.pet;

import static com.dalsanix.cherrymusic.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.activitys.PetActivity;
import com.dalsanix.cherrymusic.activitys.WebPetFragment;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** The skill page of the decoration the pet wears, and the calls its page makes. */
@RunWith(RobolectricTestRunner.class)
public class SkillTest extends PetTestBase {

    /** The share event of the skill page for the decoration, once recorded. */
    private static Event shareEvent(int decId) {
        // Scans every recorded event and returns the first that matches; null means none yet,
        // which lets waitFor poll until the share is recorded.
        for (Event event : DB.get().getAllEvent()) {
            // The constant strings sit on the left, so an event whose P1 or P2 is null simply
            // fails to match instead of throwing; decId is compared as its decimal text, so 2
            // matches "2".
            if (event.getEvent_id() == 9 && "7".equals(event.getP1()) && String.valueOf(decId).equals(event.getP2())) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void skillPageOpensAndAnswersItsPagesCalls() {
        // Login must come before openPet, because the pet screen shows the logged-in user's pet
        // and its decoration.
        login(SAKURA_PHONE, "cherry123");
        PetActivity pet = openPet();
        // Sakura wears the headphones (dec 2), whose skill is the weather page
        View skill = pet.findViewById(R.id.btn_skill);
        assertEquals(View.VISIBLE, skill.getVisibility());
        skill.performClick();
        // Lets the click's work run before shown() looks up the web fragment.
        AppHarness.run(300);
        View page = shown(pet, WebPetFragment.class).getView();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.web_view));
        // The expected address is built from the live token, so the check holds whatever token the
        // login produced.
        assertEquals("http://image01.cdn.musicsvc.example/petskill/weather/index.html?token="
                + app().getToken() + "&test=0", web.getLastLoadedUrl());
        // The loading gif stays up until the page reports itself loaded.
        assertEquals(View.VISIBLE, page.findViewById(R.id.gif_view).getVisibility());

        // the page's script, as index.html runs it: its buttons, and the location asked for at once
        WebPetFragment cherryMusic = (WebPetFragment) web.getJavascriptInterface("CherryMusic");
        // The JSON declares two buttons, in order, and one function; the app runs the declared
        // requestLocation at once.
        cherryMusic.onPageLoaded("{\"button\":[{\"name\":\"selectCity\",\"sys\":1},{\"name\":\"dance\"}],"
                + "\"func\":[{\"name\":\"requestLocation\"}]}");
        AppHarness.run(300);
        // Once onPageLoaded has run, the loading gif hides and the share button appears.
        assertEquals(View.GONE, page.findViewById(R.id.gif_view).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_share).getVisibility());
        // The location reply is wrapped in a "status":"OK" object, and an empty district is sent
        // as an empty string.
        assertEquals("javascript:window.chrrs.callback(\"requestLocation\",{\"status\":\"OK\",\"result\":"
                + "{\"addressComponent\":{\"province\":\"北京市\",\"city\":\"北京市\",\"district\":\"\"}}});",
                web.getLastLoadedUrl());
        // asked again, after the phone moved
        System.setProperty("stub.location.city", "上海市");
        // The stub reads the city from this system property; it is cleared right after the reply
        // so later tests see the default city again.
        cherryMusic.requestLocation();
        AppHarness.run(300);
        System.clearProperty("stub.location.city");
        assertTrue(web.getLastLoadedUrl().contains("\"city\":\"上海市\""));

        // setValue stores the value in the app's settings, and getValue answers through appConfig.
        // The last URL therefore shows getValue's reply, which carries the value that setValue
        // just stored.
        cherryMusic.setValue("city", "北京市");
        cherryMusic.getValue("city");
        AppHarness.run(100);
        assertEquals("北京市", SettingUtil.getWebValue(app(), "city"));
        assertEquals("javascript:window.dalsanix.appConfig(\"city\", \"北京市\")", web.getLastLoadedUrl());

        ViewGroup buttons = (ViewGroup) page.findViewById(R.id.layout_btn);
        // One child per button entry of the JSON, in declaration order: selectCity, then dance.
        assertEquals(2, buttons.getChildCount());
        // The button icons are set after the buttons exist, so the clicks wait until both have
        // one.
        waitFor(() -> ((ImageButton) buttons.getChildAt(0)).getDrawable() != null
                && ((ImageButton) buttons.getChildAt(1)).getDrawable() != null);
        buttons.getChildAt(0).performClick();
        AppHarness.run(100);
        // selectCity carries "sys":1 and is answered through callback with a cityCode; dance,
        // without sys, only sends touch.
        assertEquals("javascript:window.chrrs.callback(\"selectCity\",{\"cityCode\":\"1\"});", web.getLastLoadedUrl());
        buttons.getChildAt(1).performClick();
        assertEquals("javascript:window.chrrs.touch(\"dance\");", web.getLastLoadedUrl());

        // a link to another site opens outside, away from the page's CherryMusic object
        String other = "http://other.example/page.html";
        // True means the app handles the link itself. The unchanged last URL on the next line
        // shows that the WebView did not load it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) page.findViewById(R.id.web_view), other));
        assertEquals("javascript:window.chrrs.touch(\"dance\");", web.getLastLoadedUrl());
        Intent outside = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(other, outside.getDataString());

        // share: the app asks the page for its picture, which the page hands back as a data URL
        page.findViewById(R.id.btn_share).performClick();
        // The share button only asks the page for its picture; nothing is saved until
        // onScreenCaptured arrives.
        assertEquals("javascript:window.getScreenShot();", web.getLastLoadedUrl());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 36×64 PNG, Base64-encoded without line breaks into a data URL, so the app's
        // decoding runs on genuine image bytes.
        Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        cherryMusic.onScreenCaptured("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        // The event is recorded off the test thread, so the test polls for it; the share directory
        // must then hold exactly one PNG.
        waitFor(() -> shareEvent(2) != null);
        String[] saved = new File(StorageUtil.getShareDir()).list((dir, name) -> name.endsWith(".png"));
        assertNotNull(saved);
        assertEquals(1, saved.length);
    }
}
