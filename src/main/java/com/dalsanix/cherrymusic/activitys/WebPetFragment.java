/*
 * Hosts a web page in a WebView and connects it to native code through a JavaScript bridge named
 * "CherryMusic". The page loads from the url argument, and a loading gif stays up until the page
 * calls onPageLoaded. That call can describe image buttons and functions, which are built natively
 * and either call back into the page or run location or city requests. The share button asks the
 * page for a screenshot; the base64 answer comes back through onScreenCaptured, is written as a
 * PNG on a worker thread, and is then shared. Bridge methods run off the UI thread, so view work
 * is posted to the shared Handler, and onDestroy clears those posts.
 */
package com.dalsanix.cherrymusic.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.utils.BitmapUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.LogHelper;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.utils.StorageUtil;
import com.dalsanix.cherrymusic.utils.UAUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class WebPetFragment extends BaseChildFragment implements View.OnClickListener {
    private static final String ARG_URL = "url";
    private static final String ARG_DEC_ID = "dec_id";
    /**
     * Local asset page that replaces any page whose load reports an error.
     */
    private static final String DEFAULT_ERROR_URL = "file:///android_asset/web_error/index.html";
    /**
     * Query added to the error page only when no app object is available or the network check
     * reports it enabled.
     */
    private static final String ERROR_PARAM = "?error=-2";
    private WebView mWebView;
    private String url;
    private int dec_id;
    private View rootView;
    private View layoutTop;
    private GifImageView gifImageView;
    private ImageButton btnShare;
    private LinearLayout layoutBtn;
    /**
     * Created with the fragment, so it runs posts on that thread's looper; bridge callbacks use it
     * to reach the views and the WebView.
     */
    private Handler handler = new Handler();
    /**
     * Progress dialog shown while a screenshot is being saved; cancelling it interrupts the save
     * thread, and onSaveBitmapCompleted dismisses it.
     */
    private ProgressDialog dlg;

    /**
     * Packs the page address and dec_id into the arguments; onCreate reads them back, and dec_id
     * is later sent with the share event.
     */
    public static WebPetFragment newInstance(String url, int dec_id) {
        WebPetFragment fragment = new WebPetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putInt(ARG_DEC_ID, dec_id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String classNameString() {
        return "WebPetFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            dec_id = getArguments().getInt(ARG_DEC_ID);
        }
        // A missing or empty url finishes the host activity and shows a short toast.
        if (TextUtils.isEmpty(url)) {
            getActivity().finish();
            Toast.makeText(getActivity(), "url null", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so a recreated view keeps the same WebView and its loaded
        // page instead of reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_web_pet, container, false);
            mWebView = (WebView) rootView.findViewById(R.id.web_view);
            layoutBtn = (LinearLayout) rootView.findViewById(R.id.layout_btn);
            initWebView();
            layoutTop = rootView.findViewById(R.id.layout_top);
            gifImageView = (GifImageView) rootView.findViewById(R.id.gif_view);
            gifImageView.setImageResource(R.drawable.gif_pet_loading);
            rootView.findViewById(R.id.btn_back).setOnClickListener(this);
            btnShare = (ImageButton) rootView.findViewById(R.id.btn_share);
            btnShare.setOnClickListener(this);
        }
        // A view can have only one parent, so the cached root is detached from its old container
        // before being returned for reattachment.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(this, "CherryMusic");
        mWebView.getSettings().setUserAgentString(UAUtil.getWebUA(getActivity()));
        if (Build.VERSION.SDK_INT > 11) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        };
        mWebView.setWebChromeClient(chromeClient);
        // On a load error, the gif is hidden with failure styling and the local error page is
        // loaded in place of the failed one.
        mWebView.setWebViewClient(new SameSiteWebViewClient(url) {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingDlg(true);
                String url = DEFAULT_ERROR_URL;
                if (getApp() == null || getApp().checkNetWorkEnable()) {
                    url += ERROR_PARAM;
                }
                view.loadUrl(url);
            }
        });
        // The loading gif is shown before the load starts; only onPageLoaded or a load error hides
        // it again.
        showLoadingDlg();
        mWebView.loadUrl(url);
    }

    /**
     * Posted to the handler so it can run from any thread; the isShown check skips restyling when
     * the gif is already visible.
     */
    private void showLoadingDlg() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!gifImageView.isShown()) {
                    layoutTop.setBackgroundColor(getResources().getColor(R.color.text_gray));
                    gifImageView.setVisibility(View.VISIBLE);
                    btnShare.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * When fail is true, the gray top bar stays and sharing stays hidden. When it is false, the
     * bar becomes transparent (color 0) and the share button appears, so sharing is offered only
     * after the page reports it loaded.
     */
    private void hideLoadingDlg(final boolean fail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gifImageView.isShown()) {
                    gifImageView.setVisibility(View.GONE);
                }
                if (fail) {
                    layoutTop.setBackgroundColor(getResources().getColor(R.color.text_gray));
                    btnShare.setVisibility(View.GONE);
                } else {
                    layoutTop.setBackgroundColor(0);
                    btnShare.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean handleBackPress() {
        boolean ret;
        if (mWebView != null && mWebView.canGoBack()) {
            ret = true;
            mWebView.goBack();
        } else {
            ret = super.handleBackPress();
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every pending posted runnable first, so none of them reach the WebView after it is
        // destroyed and nulled.
        handler.removeCallbacksAndMessages(null);
        if (mWebView != null) {
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        // The location client exists only after a requestLocation call; it is stopped and the
        // shared listener is unregistered, and any exception is only printed.
        if (mLocationClient != null) {
            try {
                if (mLocationClient.isStarted()) {
                    mLocationClient.stop();
                }
                mLocationClient.unRegisterLocationListener(myListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Pops this fragment when the back stack has entries; otherwise the whole host
                // activity is finished.
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.btn_share:
                getBitmapFromWeb();
                break;
        }
    }

    /**
     * Set when a screenshot is requested and cleared only when the page answers through
     * onScreenCaptured; until then, further share clicks are ignored.
     */
    private boolean isLoadingBitmap = false;

    private void getBitmapFromWeb() {
        if (!isLoadingBitmap) {
            Toast.makeText(getActivity(), R.string.please_wait, Toast.LENGTH_SHORT).show();
            isLoadingBitmap = true;
            // Asks the page script for a screenshot; its answer arrives through onScreenCaptured.
            mWebView.loadUrl("javascript:window.getScreenShot();");
        }
    }

    private void loadSwitch(boolean on) {
        // The boolean becomes literal script text, so true produces
        // javascript:window.lockSwitch(true);.
        mWebView.loadUrl("javascript:window.lockSwitch(" + on + ");");
    }

    @Override
    public void onChildHide() {
    }

    @Override
    public void onChildShow() {
    }

    /**
     * Runs the decode and write on a new thread, and each outcome posts onSaveBitmapCompleted back
     * to the handler with a file path or null.
     */
    private void saveBitmap(final String data) {
        final Thread saveThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // Empty data and undecodable base64 both report failure right away, without
                // checking for cancellation.
                if (TextUtils.isEmpty(data)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSaveBitmapCompleted(null);
                        }
                    });
                    return;
                }
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapUtil.base64ToBitmap(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSaveBitmapCompleted(null);
                        }
                    });
                    return;
                }
                String path = StorageUtil.getShareDir() + StorageUtil.createShareImageName();
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(new File(path));
                    // PNG is lossless, so Android ignores the 75 quality hint here.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, fileOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write clears the path, so completion shows the failure toast
                    // instead of sharing a partial file.
                    path = null;
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The pixels are freed once written; only the file path is used after this point.
                bitmap.recycle();
                final String bitmapPath = path;
                // A detached fragment or a cancelled dialog (which interrupts this thread)
                // suppresses the success result, so no share sheet opens.
                if (!isFragmentDetach() && !isInterrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSaveBitmapCompleted(bitmapPath);
                        }
                    });
                }
            }
        };
        // The dialog is posted because saveBitmap is reached from the bridge thread. It is
        // indeterminate and cancelable, and the cancel action interrupts the save thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dlg = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R
                        .string.processing_bitmap), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        saveThread.interrupt();
                    }
                });
            }
        });
        saveThread.start();
    }

    /**
     * Runs on the handler thread; it closes the progress dialog, then shares when a path exists or
     * shows a failure toast when it is empty or null.
     */
    private void onSaveBitmapCompleted(String path) {
        if (!isFragmentDetach()) {
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
            if (!TextUtils.isEmpty(path)) {
                sharePhoto(path);
            } else {
                Toast.makeText(getActivity(), R.string.process_bitmap_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the one-key share sheet with the saved image and a title and no text, then records a
     * share event that carries dec_id.
     */
    private void sharePhoto(String photoUri) {
        ShareSDK.initSDK(getActivity());
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(getString(R.string.share_pet_title));
        oks.setText("");
        oks.setImagePath(photoUri);
        oks.show(getActivity());
        new AddEventTask(9, "7", String.valueOf(dec_id)).execute();
    }

    //region js interface
    @JavascriptInterface
    public void onScreenCaptured(String data) {
        // The flag is cleared before saving, so the share button works again even if this save
        // fails.
        isLoadingBitmap = false;
        saveBitmap(data);
    }

    /**
     * Stores a page-supplied name/value pair through SettingUtil so the page can read it back
     * later with getValue.
     */
    @JavascriptInterface
    public void setValue(String name, String value) {
        SettingUtil.setWebValue(getApp(), name, value);
    }

    @JavascriptInterface
    public void getValue(final String name) {
        // The stored value is read on the bridge thread, but the reply URL is loaded through the
        // handler because WebView calls belong on the UI thread.
        final String value = SettingUtil.getWebValue(getApp(), name);
        handler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(HttpURLUtil.getUrlWebConfig(name, value));
            }
        });
    }

    @JavascriptInterface
    public void onPageLoaded(String param) {
        // The gif is hidden before parsing, so malformed JSON still clears the loading state. Any
        // parse error skips the rest of the handling, including "func" when "button" fails.
        hideLoadingDlg(false);
        LogHelper.trace("onPageLoaded " + param);
        try {
            JSONObject object = new JSONObject(param);
            // Each item in "button" needs a name, and sys defaults to 0. For example,
            // {"button":[{"name":"selectCity","sys":1}]} builds one button that runs selectCity
            // natively.
            if (!object.isNull("button")) {
                final ArrayList<WebButton> buttons = new ArrayList<>();
                JSONArray array = object.getJSONArray("button");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject item = (JSONObject) array.get(i);
                    String name = item.getString("name");
                    int sys = 0;
                    if (!item.isNull("sys")) {
                        sys = item.getInt("sys");
                    }
                    buttons.add(new WebButton(name, sys));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initWebButton(buttons);
                    }
                });
            }
            // Each name in "func" runs once as soon as the page loads. For example,
            // {"func":[{"name":"requestLocation"}]} starts a location request right away.
            if (!object.isNull("func")) {
                final ArrayList<String> funcs = new ArrayList<>();
                JSONArray array = object.getJSONArray("func");
                int size = array.length();
                for (int i = 0; i < size; i++) {
                    JSONObject item = (JSONObject) array.get(i);
                    String name = item.getString("name");
                    funcs.add(name);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initFunc(funcs);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void requestLocation() {
        if (!isFragmentDetach()) {
            if (mLocationClient == null) {
                mLocationClient = new LocationClient(getApp());
                LocationClientOption option = new LocationClientOption();
                option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving); // 设置定位模式
                option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度，默认值gcj02
                option.setScanSpan(5000);
                option.setIsNeedAddress(true);
                option.setNeedDeviceDirect(false);
                mLocationClient.setLocOption(option);
            }
            //注册监听函数; each result unregisters it, so every request registers it again
            mLocationClient.registerLocationListener(myListener);
            mLocationClient.start();
        }
    }

    @JavascriptInterface
    public void selectCity() {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("cityCode", "1");
            callBackToWeb("selectCity", dataObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    class WebButton {
        /**
         * The name serves as the image key, as the native function name when sys is 1, and
         * otherwise as the page callback name.
         */
        String name;
        int sys;

        public WebButton(String name, int sys) {
            this.name = name;
            this.sys = sys;
        }

        public String getImageUrl() {
            return HttpURLUtil.getUrlWebButtonImage(name);
        }
    }

    /**
     * Clears earlier buttons first, so a repeated onPageLoaded replaces the bar instead of adding
     * to it; an empty or null list leaves the bar empty.
     */
    private void initWebButton(ArrayList<WebButton> buttons) {
        if (!isFragmentDetach()) {
            layoutBtn.removeAllViews();
            if (buttons == null || buttons.size() == 0) {
                return;
            }
            // Each button is a square of the web_button_WH dimension with 10 dp padding and a
            // transparent background, and its image is loaded by Glide with full disk caching.
            final int wh = (int) getResources().getDimension(R.dimen.web_button_WH);
            for (final WebButton button : buttons) {
                ImageButton imageButton = new ImageButton(getActivity());
                imageButton.setLayoutParams(new LinearLayout.LayoutParams(wh, wh));
                imageButton.setBackgroundColor(0);
                imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int padding = DisplayUtils.dip2px(getActivity(), 10.0F);
                imageButton.setPadding(padding, padding, padding, padding);
                Glide.with(this)
                        .load(Uri.parse(button.getImageUrl()))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageButton);
                imageButton.setClickable(true);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handlerButtonClicked(button);
                    }
                });
                layoutBtn.addView(imageButton);
            }
        }
    }

    /**
     * Buttons with sys equal to 1 run a native function by name; every other value notifies the
     * page through the touch callback URL.
     */
    private void handlerButtonClicked(WebButton button) {
        if (button != null) {
            if (button.sys == 1) {
                handlerFunc(button.name);
            } else {
                mWebView.loadUrl(HttpURLUtil.getUrlWebTouchCallback(button.name));
            }
        }
    }

    /**
     * Runs each named function in the order the page listed them.
     */
    private void initFunc(ArrayList<String> funcs) {
        if (funcs != null && funcs.size() != 0) {
            for (String func : funcs) {
                handlerFunc(func);
            }
        }
    }

    /**
     * Only "requestLocation" and "selectCity" are recognized; any other name does nothing.
     */
    private void handlerFunc(String func) {
        switch (func) {
            case "requestLocation":
                requestLocation();
                break;
            case "selectCity":
                selectCity();
                break;
        }
    }

    /**
     * Builds the callback URL for the given name and JSON text and loads it on the handler thread,
     * so callers on the bridge thread can use it.
     */
    private void callBackToWeb(final String name, final String param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String url = HttpURLUtil.getUrlWebCallback(name, param);
                mWebView.loadUrl(url);
            }
        });
    }

    // 定位SDK
    public LocationClient mLocationClient = null;
    /**
     * A single listener instance, so the unregister calls in the listener and in onDestroy remove
     * the same object that requestLocation registered.
     */
    public BDLocationListener myListener = new MyLocationListener();

    /**
     * The first non-null fix stops the client and unregisters this listener, so each
     * requestLocation produces one answer. Its details are logged, and province, city and district
     * are forwarded.
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null && mLocationClient != null) {
                if (mLocationClient.isStarted()) {
                    mLocationClient.stop();
                }
                mLocationClient.unRegisterLocationListener(this);
                StringBuilder sb = new StringBuilder(256);
                sb.append("time : ");
                sb.append(location.getTime());
                sb.append("\nerror code : ");
                sb.append(location.getLocType());
                sb.append("\nlatitude : ");
                sb.append(location.getLatitude());
                sb.append("\nlontitude : ");
                sb.append(location.getLongitude());
                sb.append("\nradius : ");
                sb.append(location.getRadius());
                // GPS fixes add speed and satellite count to the log, and network fixes add the
                // address string.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    sb.append("\nspeed : ");
                    sb.append(location.getSpeed());
                    sb.append("\nsatellite : ");
                    sb.append(location.getSatelliteNumber());
                } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                    sb.append("\naddr : ");
                    sb.append(location.getAddrStr());
                }
                LogHelper.trace("location " + sb.toString());
                onLocationLoaded(location.getProvince(), location.getCity(), location.getDistrict());
            }
        }
    }

    /**
     * Produces
     * {"status":"OK","result":{"addressComponent":{"province":..,"city":..,"district":..}}};
     * org.json drops any key whose value is null. A JSON error sends no answer, and the posted
     * load checks mWebView because the fragment may already be destroyed.
     */
    private void onLocationLoaded(String province, String city, String district) {
        boolean success = true;
        final JSONObject jsonObject = new JSONObject();
        try {
            JSONObject componentObject = new JSONObject();
            componentObject.put("province", province);
            componentObject.put("city", city);
            componentObject.put("district", district);
            JSONObject resultObject = new JSONObject();
            resultObject.put("addressComponent", componentObject);
            jsonObject.put("status", "OK");
            jsonObject.put("result", resultObject);
            LogHelper.trace("location=" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            success = false;
        }
        if (success) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebView != null) {
                        mWebView.loadUrl(HttpURLUtil.getUrlWebCallback("requestLocation", jsonObject
                                .toString()));
                    }
                }
            });
        }
    }
}
