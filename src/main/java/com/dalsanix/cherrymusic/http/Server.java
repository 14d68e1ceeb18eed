/*
 * Holds the app-wide network context: a worker thread pool, the device and build details that
 * getExtra turns into a query string, and the current uuid. init must run before get returns
 * anything but null. The constructor reads build, version, channel and uuid once, so getExtra only
 * formats them. onTokenOutOfDate logs out on the pool and broadcasts expiry locally, and shutDown
 * releases the pool and app.
 */
package com.dalsanix.cherrymusic.http;

import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.utils.MetaUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.VersionUtil;

import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Server {
    private static Server instance;
    private CherryMusicApp app;
    private ThreadPoolExecutor pool;

    private final String extra_platform;
    private final String extra_version;
    private final int extra_market;
    private final String extra_model;
    private String uuid;

    public static void init(CherryMusicApp app) {
        instance = new Server(app);
    }

    public static Server get() {
        return instance;
    }

    public Server(CherryMusicApp app) {
        this.app = app;
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        // At least four, but the queue is unbounded, so queued tasks wait rather than triggering
        // extra threads or the rejection policy.
        int MAXIMUM_POOL_SIZE = Math.max(NUMBER_OF_CORES, 4);
        pool = new ThreadPoolExecutor(NUMBER_OF_CORES, MAXIMUM_POOL_SIZE, 1,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());

        extra_platform = "Android" + Build.VERSION.RELEASE;
        extra_version = VersionUtil.getNowVersionName(app);
        // Throws NumberFormatException during init if the channel metadata is not an integer.
        extra_market = Integer.parseInt(MetaUtil.getMetaChannel(app));
        extra_model = Build.MODEL;
        this.uuid = SettingUtil.getUUID(app);
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void shutDown() {
        if (pool != null) {
            // Lets already queued tasks finish; nulling pool and app afterwards means
            // onTokenOutOfDate must not run after this.
            pool.shutdown();
            pool = null;
        }

        app = null;
    }

    public String getExtra() {
        String param_extra = null;

        try {
            // Platform, version and model are UTF-8 URL-encoded, but token and uuid go in raw, and
            // market prints as a decimal; platform looks like "Android9". If anything throws,
            // including a null app after shutDown, null is returned.
            param_extra = String
                    .format("platform=%s&version=%s&market=%d&model=%s&token=%s&uuid=%s&test=%d",
                            URLEncoder.encode(extra_platform, "utf-8"),
                            URLEncoder.encode(extra_version, "utf-8"),
                            extra_market,
                            URLEncoder.encode(extra_model, "utf-8"),
                            app.getToken(), uuid, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return param_extra;
    }

    public synchronized void onTokenOutOfDate() {
        // 可能有多个并发线程走到这里
        if(!TextUtils.isEmpty(app.getToken())){
            // Logout runs on a pool thread while the broadcast below goes out at once, so
            // receivers may see it before onLogout finishes.
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    app.onLogout();
                }
            });

            // 发送广播
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE"));
        }
    }
}
