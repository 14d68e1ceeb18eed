/*
 * Splash screen that shows a web page and then opens the intro or home screen. onCreate handles an
 * optional "mid" link id and the UUID and event checks. It then loads either a downloaded start
 * page or the bundled asset page, with channel and version appended. If the app was already
 * initialised it adds "&end=1" and navigates after 800 ms. Otherwise it schedules a 6000 ms
 * fallback, asks the server for newer pages, and may start music recommendation and the init
 * service. The page reports the end of its animation through the StartPageObject bridge to
 * onAnimFinished, which posts navigation after 1500 ms. Whichever start message is handled first
 * clears the others, so navigation happens once.
 */
package com.dalsanix.cherrymusic.activitys;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.http.Server;
import com.dalsanix.cherrymusic.js.StartPageObject;
import com.dalsanix.cherrymusic.models.FirstPage;
import com.dalsanix.cherrymusic.services.FirstPageDownloadService;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.services.UploadEventService;
import com.dalsanix.cherrymusic.task.CommendMusicTask;
import com.dalsanix.cherrymusic.task.GetMusicInfoTask;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.MetaUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.utils.VersionUtil;

import java.io.File;
import java.util.ArrayList;

public class StartPageActivity3 extends BaseActivity implements StartPageObject.StartPageListener {

    private static final String TAG = StartPageActivity3.class.getSimpleName();

    private static final String DEFAULT_URL = "file:///android_asset/web/index.html";
    private static final String INDEX = "index.html";
    private static final String URL_PARAM = "?channel=%s&version=%s";
    private static final String URL_END = "&end=1";
    private static final int DELAY = 1500;
    private static final int DEFAULT_DELAY = 6000;
    private static final int INITED_DELAY = 800;

    private static final int MESSAGE_START_ACTIVITY = 0;

    private String music_id;
    private WebView webView;
    private String url_param;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_START_ACTIVITY:
                    // Clears any other pending start message, whether the 6000 ms fallback or the
                    // 1500 ms one from onAnimFinished. For example, an animation ending at 2 s
                    // navigates at 3.5 s and the 6 s message never fires.
                    removeCallbacksAndMessages(null);
                    // Setting this here means a later launch in the same process takes the short
                    // 800 ms path.
                    getApp().setmInited(true);
                    Intent intent;
                    boolean isFirstStart = SettingUtil.isFirstStart(StartPageActivity3.this);
                    if (isFirstStart) {
                        SettingUtil.setFirstStart(StartPageActivity3.this, false);
                        intent = new Intent(StartPageActivity3.this, IntroActivity.class);
                    } else {
                        intent = new Intent(StartPageActivity3.this, HomeActivity.class);
                    }
                    // If the target activity is already on top of the task, it receives the intent
                    // instead of a new instance being created.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    if (!TextUtils.isEmpty(music_id)) {
                        intent.putExtra("show_playing", true);
                    }
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page3);
        setRegisterTokenAction(false);

        LogHelper.trace("uid=" + SettingUtil.getUid(getApp()));

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                music_id = uri.getQueryParameter("mid");
                GetMusicInfoTask task = new GetMusicInfoTask(this, music_id);
                task.run();
            }
        }


        String uuid = SettingUtil.getUUID(getApplicationContext());
        if (TextUtils.isEmpty(uuid)) {
            // Without a stored UUID only the request runs; the upload check and startup event wait
            // for a later launch.
            getUUID();
        } else {
            checkUploadEvent();
            new AddEventTask(1, Build.MODEL, "Android" + Build.VERSION.RELEASE).execute();
        }


        webView = (WebView) findViewById(R.id.web_view);
        initWebView();

        String channel = MetaUtil.getMetaChannel(this);
        String vesion = VersionUtil.getNowVersionName(this);
        // For example, channel "abc" and version "1.2" give "?channel=abc&version=1.2", which goes
        // after the page URL.
        url_param = String.format(URL_PARAM, channel, vesion);

        String url = getLoadUrl();
        url += url_param;
        boolean mInited = getApp().ismInited();
        if (mInited) {
            // The extra "end=1" parameter is handed to the page, and navigation follows after 800
            // ms regardless of the page.
            webView.loadUrl(url + URL_END);
            handler.sendEmptyMessageDelayed(MESSAGE_START_ACTIVITY, INITED_DELAY);
        } else {
            webView.loadUrl(url);
            // Fallback so the splash still ends if the page never calls onAnimFinished.
            handler.sendEmptyMessageDelayed(MESSAGE_START_ACTIVITY, DEFAULT_DELAY);

            //加载完页面后 检测更新页面
            checkNewPage();

            // A recommendation loads only when no linked song was given and the music controller
            // has no current song.
            if (TextUtils.isEmpty(music_id) &&
                    getApp().getMusicController().getCurrentSong() == null) {
                CommendMusicTask task = new CommendMusicTask(this);
                task.run();
            }

            if (getApp().isLogined()) {
                startService(new Intent(this, InitService.class));
            }
        }
    }

    private String getLoadUrl() {
        FirstPage firstPage = DB.get().getShowFirstPage();
        if (firstPage != null) {
            String path = StorageUtil.getWebUnZipPath(firstPage);
            path += INDEX;
            if (new File(path).exists()) {
                return "file:///" + path;
            }
        }

        String channel = MetaUtil.getMetaChannel(this);

        return DEFAULT_URL;
    }

    @Override
    String classNameString() {
        return "StartPageActivity3";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        cancelRequest(TAG);
    }

    private void getUUID() {
        addRequest(RequestManager.uuid(
                new OnHttpResultHandler<String>() {
                    @Override
                    public void onSuccess(String o) {
                        SettingUtil.setUUID(getApplicationContext(), o);
                        Server.get().setUuid(o);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        ), TAG);
    }

    /**
     * Results are ignored once the activity is finishing, so no pages are stored after the user
     * has left the splash.
     */
    private void checkNewPage() {
        String version = VersionUtil.getNowVersionName(this);
        addRequest(RequestManager.firstPage(version,
                new OnHttpResultHandler<ArrayList<FirstPage>>() {
                    @Override
                    public void onSuccess(ArrayList<FirstPage> firstPages) {
                        if (!isFinishing()) {
                            onNewPageLoaded(firstPages);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                    }

                    @Override
                    public void onFinish() {
                    }
                }
        ), TAG);
    }

    /**
     * An empty or null list changes nothing. New pages are stored and their download is started,
     * but they are not shown now; getLoadUrl can pick one up on a later launch once its index.html
     * exists.
     */
    private void onNewPageLoaded(ArrayList<FirstPage> items) {
        if (items != null && items.size() > 0) {
            DB.get().addFirstPages(items);


            FirstPageDownloadService.start(getApp());
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new StartPageObject(this), "CherryMusic");//添加js监听 这样html就能调用客户端

        // Passing true also clears disk-cached resources, so the page is loaded fresh each time.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }


    @Override
    public void onAnimFinished() {
        // The call is only posted to the handler, so navigation runs on the main thread that
        // created it.
        gotoHome();
    }

    //动画 执行完成后跳转
    private void gotoHome() {
        handler.sendEmptyMessageDelayed(MESSAGE_START_ACTIVITY, DELAY);
    }


    /**
     * Skipped when offline. A negative stored time counts as unset and is replaced with the
     * current seconds. Otherwise the upload service starts only when more than 10800 seconds (3
     * hours) have passed.
     */
    private void checkUploadEvent() {
        if (!getApp().checkNetWorkEnable()) {
            return;
        }
        int now = SettingUtil.getEventUpdateTime(getApplicationContext());
        int time = (int) (System.currentTimeMillis() / 1000);


        if (now < 0) {
            SettingUtil.setEventUpdateTime(getApplicationContext(), time);
        } else if ((time - now) > 3 * 3600) {
            Intent intent = new Intent(this, UploadEventService.class);
            startService(intent);
        }
    }

}
