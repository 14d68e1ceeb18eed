/*
 * Hosts a WebView that loads the url given to newInstance, with JavaScript on, a custom user agent
 * and a JavaScriptObject bound as CherryMusic. newInstance puts the url and ad id in the
 * arguments, onCreate reads them, and onCreateView builds the view and calls initWebView once.
 * Load progress drives the progress bar, the page title fills the title bar, and the WebViewClient
 * is a SameSiteWebViewClient given the start url. Share outcomes arrive through onSuccess or
 * onFailOrCancel and are posted to the handler. From there they are handed to the page by loading
 * a callback url. onDestroy drops pending posts and tears down the WebView and the bridge object.
 */
package com.dalsanix.cherrymusic.activitys;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.js.JavaScriptObject;
import com.dalsanix.cherrymusic.utils.UAUtil;

/**
 * Shows a web page of an ad. The page reaches the app through the "CherryMusic" object
 * (JavaScriptObject): it can play a song, open a selection, singer or album in the host (which
 * implements ParentInterface) and ask for a share, whose outcome is handed back to the page.
 */
public class WebViewFragment extends BaseFragment implements View.OnClickListener, JavaScriptObject.onShareListener {
    /**
     * These argument keys are shared by newInstance and onCreate.
     */
    private static final String ARG_URL = "url";
    private static final String ARG_AD_ID = "ad_id";

    private View rootView;
    private WebView mWebView;
    private ProgressBar progressBar;
    private TextView textTitle;
    private JavaScriptObject javaScriptObject;
    private String url;
    /**
     * The ad id is handed to JavaScriptObject. It stays 0 when the fragment was created without
     * arguments.
     */
    private int ad_id;
    /**
     * The handler is bound to the looper of the thread that constructs the fragment, and
     * callBackToWeb relies on that being the main thread.
     */
    private final Handler handler = new Handler();

    public static WebViewFragment newInstance(String url, int ad_id) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_AD_ID, ad_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "WebViewFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            ad_id = getArguments().getInt(ARG_AD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view, and with it the loaded page, is kept while another fragment covers this one.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
            mWebView = (WebView) rootView.findViewById(R.id.web_view);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
            textTitle = (TextView) rootView.findViewById(R.id.text_title);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
            initWebView();
        }
        // A view that still has a parent cannot be added to a new container, so the kept view is
        // detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString(UAUtil.getWebUA(getActivity()));
        // The activity is given as the context, so the page's clicks reach its ParentInterface.
        javaScriptObject = new JavaScriptObject(getActivity(), ad_id, this);
        // The page reaches javaScriptObject as window.CherryMusic. It is added before loadUrl so
        // the first page load already sees it.
        mWebView.addJavascriptInterface(javaScriptObject, "CherryMusic");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // The bar hides once loading reaches 100 and shows again whenever a new load
                // reports less.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                textTitle.setText(title);
            }
        });
        // loadUrl comes last, so both clients and the bridge are in place for the first load.
        mWebView.setWebViewClient(new SameSiteWebViewClient(url));
        mWebView.loadUrl(url);
    }

    /**
     * Back goes through the page history first.
     */
    @Override
    public boolean handleBackPress() {
        // mWebView is null before the view is first built and after onDestroy. In those cases, and
        // when the page has no history, the default back handling runs.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.handleBackPress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // When this fragment sits on the back stack, it is popped. When the back stack is
                // empty, the whole activity finishes instead.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This drops page callbacks that callBackToWeb queued but that have not run yet.
        handler.removeCallbacksAndMessages(null);
        if (mWebView != null) {
            // Child views are removed before destroy. The field is then nulled, so handleBackPress
            // and callBackToWeb see that the WebView is gone.
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        if (javaScriptObject != null) {
            javaScriptObject.destory();
            javaScriptObject = null;
        }
    }

    @Override
    public void onSuccess() {
        // The page receives requestShare with "1" on success and "0" on failure or cancel.
        callBackToWeb("requestShare", "1");
    }

    @Override
    public void onFailOrCancel() {
        callBackToWeb("requestShare", "0");
    }

    /**
     * Share results may arrive on any thread, so the page is called from the main thread.
     */
    private void callBackToWeb(final String name, final String param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) {
                    // The url built by HttpURLUtil from the name and param is loaded into the
                    // current page. The null check skips it once onDestroy has run.
                    mWebView.loadUrl(HttpURLUtil.getUrlWebCallback(name, param));
                }
            }
        });
    }
}
