/*
 * Checks the /geturl song-detail request against a backend started before each test and stopped
 * after it. A request built by RequestManager.getSongDetail must come back with the file URL. One
 * built by hand with an unmatched _h must be refused with 403. Every answer lands in the single
 * answer slot through handler(), and the test polls that slot with AppHarness.until, clearing it
 * between the two requests.
 */
package com.dalsanix.cherrymusic.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.AppHarness;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.http.request.HttpSongDetailRequest;
import com.dalsanix.cherrymusic.models.SongDetail;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import server.Backend;

/** /geturl as MusicController asks for it: signed with the native Signature, checked by the backend. */
@RunWith(RobolectricTestRunner.class)
public class SongUrlTest {
    private Backend backend;
    /**
     * A one-element array lets the anonymous handler write the result that the test reads; null
     * means no answer yet.
     */
    private final String[] answer = new String[1];

    @Before
    public void setUp() throws Exception {
        backend = AppHarness.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void signedRequestGetsTheFileUrlAndAWrongSignatureIsRefused() {
        send(RequestManager.getSongDetail("3011", 0, handler()));
        // Requests run through the app's queue asynchronously, so the test polls until the handler
        // fills the slot.
        assertTrue(AppHarness.until(() -> answer[0] != null));
        assertEquals("http://cdn.musicsvc.example/music/3011.wav", answer[0]);

        // The slot is cleared so that the second wait can't be met by the first answer.
        answer[0] = null;
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("music_id", "3011"));
        params.add(new BasicNameValuePair("music_type", "0"));
        // These params repeat music_id and music_type but carry an _h that does not match the
        // signed one, so the backend answers 403.
        params.add(new BasicNameValuePair("_h", "0123456789abcdef0123456789abcdef"));
        send(new HttpSongDetailRequest("3011", params, handler()));
        assertTrue(AppHarness.until(() -> answer[0] != null));
        assertEquals("error 403", answer[0]);
    }

    private void send(Request<SongDetail> request) {
        ((CherryMusicApp) AppHarness.app()).addRequest(request);
    }

    private OnHttpResultHandler<SongDetail> handler() {
        return new OnHttpResultHandler<SongDetail>() {
            @Override
            public void onSuccess(SongDetail detail) {
                answer[0] = detail.getFilePath();
            }

            @Override
            public void onError(int code, String message) {
                // Errors are written as "error " plus the code, so a refusal reads "error 403" and
                // can't be taken for a URL.
                answer[0] = "error " + code;
            }

            @Override
            public void onFinish() {
            }
        };
    }
}
