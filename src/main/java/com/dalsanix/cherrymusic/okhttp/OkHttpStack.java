package com.dalsanix.cherrymusic.okhttp;

import com.android.volley.toolbox.HurlStack;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A Volley stack that sends its requests through OkHttp. HurlStack sets the method, the headers and
 * the body and turns the reply into the status line, headers and entity; only the connection it
 * opens comes from the OkHttp client.
 */
public class OkHttpStack extends HurlStack {
    private final OkUrlFactory mFactory;

    public OkHttpStack(OkHttpClient client) {
        mFactory = new OkUrlFactory(client);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // Every Volley request gets a fresh connection from the same client, so the client's
        // settings and connection pool apply to all of them.
        return mFactory.open(url);
    }
}
