/*
 * Base for one-shot network jobs: it keeps the caller's context and the application object, passes
 * requests to the application's addRequest, and destroy drops both references.
 */
package com.dalsanix.cherrymusic.task;

import android.content.Context;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.CherryMusicApp;

public abstract class Task {
    private CherryMusicApp app;
    protected Context mContext;

    public Task(Context context) {
        mContext = context;
        // The application context must be a CherryMusicApp, or this cast throws
        // ClassCastException.
        app = (CherryMusicApp) context.getApplicationContext();
    }

    public abstract void run();

    protected void addRequest(Request request) {
        app.addRequest(request);
    }

    public void destroy() {
        app = null;
        mContext = null;
    }

}
