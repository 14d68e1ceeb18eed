package com.dalsanix.cherrymusic.images;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.dalsanix.cherrymusic.CherryMusicApp;

import java.io.File;

/**
 * The app's one Volley queue, for API requests and Glide's image loads alike.
 */
public class MyRequestQueue extends RequestQueue {
    /**
     * Responses are cached on disk in the app's cache folder, under volley/.
     */
    private static final String CACHE_DIR = "volley";

    private CherryMusicApp app;

    public MyRequestQueue(Cache cache, Network network) {
        super(cache, network);
    }

    /**
     * Makes a queue whose network goes through stack, and starts its dispatchers.
     */
    public static MyRequestQueue newRequestQueue(Context context, HttpStack stack) {
        // Responses are kept in the app's cache folder, which the system may clear.
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        MyRequestQueue queue = new MyRequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(stack));
        // add calls app, so a queue has to come from this method, not the bare constructor.
        queue.app = (CherryMusicApp) context.getApplicationContext();
        // Without start the dispatchers never run and queued requests never go out.
        queue.start();
        return queue;
    }

    /**
     * A request goes out only while the app's network state allows it (wifi, or mobile with
     * wifi-only off); otherwise CherryMusicApp.checkNetWork hands it its error at once.
     */
    @Override
    public <T> Request<T> add(Request<T> request) {
        if (app.checkNetWork(request)) {
            return super.add(request);
        }
        // The request is handed back without being queued.
        return request;
    }
}
