/*
 * Runs the settings screen: switches for Wi-Fi-only, night mode and desktop lyrics, cache
 * cleaning, about, bug report, logout and a sleep timer. The root view is built once and reused.
 * Switch changes are stored through SettingUtil and may start or stop services. The timer bar
 * sends reset or stop intents to AutoStopService and shows TIMER_UPDATE broadcasts, which are
 * received only between onResume and onPause. The login receiver is registered when the view is
 * first built and unregistered in onDestroy. It keeps the logout item and header icon current.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.floatview.FloatService;
import com.dalsanix.cherrymusic.services.AutoStopService;
import com.dalsanix.cherrymusic.services.InitService;
import com.dalsanix.cherrymusic.utils.DrawableUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.AdsorptionProgressBar;
import com.dalsanix.cherrymusic.views.PetHeaderButton;

public class SettingFragment extends BaseFragment implements View.OnClickListener, AdsorptionProgressBar.onAdsorptionChangedListener {

    /**
     * Each bar point is 15 minutes, and the percent formula treats 4 points (3600 s) as a full
     * bar. Point 2 is 30 minutes, which is 1800 seconds.
     */
    public static final int MINUTES_PRE_POINT = 15;

    private PetHeaderButton btnPet;
    private TextView textSwitch;
    private TextView textTimer;
    private AdsorptionProgressBar progressBar;

    private View logoutItem;
    private SwitchCompat mSwitchDesktopLrc;

    private ProgressDialog dlg;
    private View rootView;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    public SettingFragment() {
    }

    @Override
    String classNameString() {
        return "SettingFragment";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and wired only once, so listeners and the login receiver are not
        // registered again on later onCreateView calls.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_setting, container, false);

            btnPet = (PetHeaderButton) rootView.findViewById(R.id.btn_pet);
            textSwitch = (TextView) rootView.findViewById(R.id.text_timer_switch);
            textTimer = (TextView) rootView.findViewById(R.id.text_timer);
            progressBar = (AdsorptionProgressBar) rootView.findViewById(R.id.timer_progress_bar);
            progressBar.setOnAdsorptionListener(this);
            logoutItem = rootView.findViewById(R.id.btn_logout);

            rootView.findViewById(R.id.btn_toggle_wifi_only).setOnClickListener(this);

            rootView.findViewById(R.id.btn_clean_cache).setOnClickListener(this);
            rootView.findViewById(R.id.btn_about).setOnClickListener(this);
            rootView.findViewById(R.id.btn_report).setOnClickListener(this);
            logoutItem.setOnClickListener(this);

            final SwitchCompat checkWifiOnly = (SwitchCompat) rootView.findViewById(R.id.check_wifi);
            // The stored value is applied before the listener is attached, so restoring the state
            // does not store it again or start InitService.
            checkWifiOnly.setChecked(SettingUtil.getWifiOnly(getApp()));
            checkWifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingUtil.setWifiOnly(getApp(), isChecked);
                    // InitService is started only when Wi-Fi-only is turned off, getState()
                    // returns 1 and a token is present. Turning the switch on only stores the
                    // value.
                    if (!isChecked) {
                        if (getApp().getState() == 1 && !TextUtils.isEmpty(getToken())) {
                            getActivity().startService(new Intent(getActivity(), InitService.class));
                        }
                    }
                }
            });

            SwitchCompat switchNightMode = (SwitchCompat) rootView.findViewById(R.id.switch_night_mode);
            // Theme 1 shows as checked. As with the Wi-Fi switch, the state is set before the
            // listener so the initial value does not restart the activity.
            switchNightMode.setChecked(SettingUtil.getTheme(getApp()) == 1);
            switchNightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        updateTheme(1);
                    } else {
                        updateTheme(0);
                    }
                }
            });

            // This switch's state is set in onResume, after this listener exists. If the stored
            // value differs from the current state, the listener fires, stores the same value and
            // starts or stops FloatService to match.
            mSwitchDesktopLrc = (SwitchCompat) rootView.findViewById(R.id.check_desktop_lrc);
            mSwitchDesktopLrc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingUtil.setDesktopLrc(getApp(), isChecked);
                    if (isChecked) {
                        getActivity().startService(new Intent(getActivity(), FloatService.class));
                    } else {
                        getActivity().stopService(new Intent(getActivity(), FloatService.class));
                    }
                }
            });

            updateLogoutShow();
            btnPet.updateHeaderIcon();
            registerLoginReceiver();
        }

        // A reused view may still be attached to the container of a previous call. A View can have
        // only one parent, so it is detached before being returned.
        ViewGroup parentView = (ViewGroup) rootView.getParent();
        if (parentView != null) {
            parentView.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored desktop-lyrics flag is read again on every resume.
        mSwitchDesktopLrc.setChecked(SettingUtil.getDesktopLrc(getApp()));

        // The timer display shows the stopped state until the next TIMER_UPDATE arrives. Updates
        // are received only while the fragment is resumed.
        onTimerBroadcast(0);
        registerTimerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterTimerReceiver();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLoginReceiver();
    }

    private void registerTimerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.action.TIMER_UPDATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(timerBroadcastReceiver, intentFilter);
    }

    private void unregisterTimerReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(timerBroadcastReceiver);
    }

    private void registerLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalsanix.cherrymusic.ACTION_LOGIN");
        intentFilter.addAction("com.dalsanix.cherrymusic.ACTION_LOGOUT");
        intentFilter.addAction("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginBroadcastReceiver, intentFilter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginBroadcastReceiver);
    }

    private void updateLogoutShow() {
        if (getApp().isLogined()) {
            logoutItem.setVisibility(View.VISIBLE);
        } else {
            logoutItem.setVisibility(View.GONE);
        }
    }

    /**
     * The time is in seconds. For example, 1830 s shows "30：30" and a progress of 183000 / 3600 =
     * 50 (integer division). Zero or a negative value shows the stopped state with empty text and
     * an empty bar.
     */
    private void onTimerBroadcast(int time) {
        if (time > 0) {
            textSwitch.setText(R.string.start_timer);
            textTimer.setTextColor(DrawableUtil.getColor(getActivity(), R.attr.color_r));
            textTimer.setText(getShowTime(time / 60, time % 60));

            int percent = (time * 100) / (60 * MINUTES_PRE_POINT * 4);
            progressBar.setProgress(percent);
        } else {
            textSwitch.setText(R.string.stop_timer);
            textTimer.setTextColor(DrawableUtil.getColor(getActivity(), R.attr.color_b));
            textTimer.setText(null);
            progressBar.setProgress(0);
        }
    }

    /**
     * Reads the "time" extra (default 0) from TIMER_UPDATE broadcasts, so a missing extra shows
     * the timer as stopped.
     */
    private final BroadcastReceiver timerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.action.TIMER_UPDATE")) {
                int time = intent.getIntExtra("time", 0);
                onTimerBroadcast(time);
            }
        }
    };

    /**
     * Refreshes the logout item's visibility and the header icon after login, logout or token
     * expiry.
     */
    private final BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE")
                    || action.equals("com.dalsanix.cherrymusic.ACTION_LOGIN")
                    || action.equals("com.dalsanix.cherrymusic.ACTION_LOGOUT")) {

                updateLogoutShow();
                btnPet.updateHeaderIcon();
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The theme cases call updateTheme only when the stored theme differs, which avoids a
        // needless activity restart. Logout is delegated to the host only when it is a
        // HomeActivity.
        switch (v.getId()) {
            case R.id.btn_theme_pink:
                if (SettingUtil.getTheme(getActivity().getApplicationContext()) != 0) {
                    updateTheme(0);
                }
                break;
            case R.id.btn_theme_blue:
                if (SettingUtil.getTheme(getActivity().getApplicationContext()) != 1) {
                    updateTheme(1);
                }
                break;
            case R.id.btn_clean_cache:
                cleanCache();
                break;
            case R.id.btn_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.btn_report:
                showBugReport();
                break;
            case R.id.btn_logout:
                if (getActivity() instanceof HomeActivity) {
                    HomeActivity hostActivity = (HomeActivity) getActivity();
                    hostActivity.logout();
                }
                break;
        }
    }

    private void showBugReport() {
        startActivity(new Intent(getActivity(), BugReportActivity.class));
    }

    /**
     * change theme
     *
     * @param theme
     */
    public void updateTheme(int theme) {
        // The theme is stored first. Only a HomeActivity host is restarted to apply it; under any
        // other host the value is just saved.
        SettingUtil.setTheme(getActivity(), theme);
        if (getActivity() instanceof HomeActivity) {
            HomeActivity hostActivity = (HomeActivity) getActivity();
            hostActivity.restartActivity();
        }
    }

    /**
     * The WebView cache and the request-queue cache are cleared synchronously. The Glide disk
     * cache is then cleared in CleanCacheTask, because Glide requires clearDiskCache to run off
     * the main thread. The dialog is not cancelable, so it stays until onCleanCacheDone.
     */
    private void cleanCache() {
        WebView webView = new WebView(getApp());
        webView.clearCache(true);
        webView.removeAllViews();
        webView.destroy();
        getApp().getRequestQueue().getCache().clear();

        dlg = ProgressDialog.show(getActivity(), getString(R.string.please_wait), getString(R.string.cleaning_cache), false, false);
        new CleanCacheTask().execute();
    }

    private class CleanCacheTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            long count = 0;
            try {
                Glide.get(getApp()).clearDiskCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return count;
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // The task can finish after the fragment has left its activity. When isFragmentDetach
            // reports true, the dialog and toast are skipped.
            if (!isFragmentDetach()) {
                onCleanCacheDone(result);
            }
        }
    }

    private void onCleanCacheDone(long count) {
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
        }

        String sizeString = "";
        // Sizes are in bytes: 3145728 gives "3M", and 2048 gives m = 0 and so "2K".
        long m = count / 1024 / 1024;
        if (m > 0) {
            sizeString = "" + m + "M";
        }
        long k = count / 1024;
        if (k >= 0 && TextUtils.isEmpty(sizeString)) {
            sizeString = "" + k + "K";
        }

        String text = getString(R.string.clean_cache_complete);
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Touching the bar stops any running timer in AutoStopService straight away. A new time is
     * sent only when the touch ends.
     */
    @Override
    public void onStartTrackingTouch(int percent) {
        stopTimer();
    }

    /**
     * Point 3 shows "45：00" and sends 2700 s with RESET_TIMER. Point 0 clears the text and stops
     * AutoStopService.
     */
    @Override
    public void onStopTrackingTouch(int percent, int point) {
        if (point > 0) {
            textSwitch.setText(R.string.start_timer);
            textTimer.setTextColor(DrawableUtil.getColor(getActivity(), R.attr.color_r));
        } else {
            textSwitch.setText(R.string.stop_timer);
            textTimer.setTextColor(getResources().getColor(android.R.color.black));
        }
        textTimer.setText(getShowTimerByPoint(point));
        resetTimer(getSecondByPoint(point));
    }

    /**
     * While dragging, only the label follows the bar. The service is not contacted until the touch
     * ends.
     */
    @Override
    public void onProgressChanged(int percent, int point) {
        textTimer.setText(getShowTimerByPoint(point));
    }

    private void resetTimer(int time) {
        if (time > 0) {
            getActivity().startService(new Intent(getActivity(), AutoStopService.class).setAction("com.dalsanix.cherrymusic.action.RESET_TIMER").putExtra("time", time));
        } else {
            getActivity().stopService(new Intent(getActivity(), AutoStopService.class));
        }
    }

    private void stopTimer() {
        getActivity().startService(new Intent(getActivity(), AutoStopService.class).setAction("com.dalsanix.cherrymusic.action.STOP_TIMER"));
    }

    private String getShowTimerByPoint(int point) {
        // A point of zero or less returns null, which clears the label.
        return point <= 0 ? null : getShowTime(point * MINUTES_PRE_POINT, 0);
    }

    private int getSecondByPoint(int point) {
        return point * MINUTES_PRE_POINT * 60;
    }

    private String getShowTime(int minutes, int second) {
        // Uses a full-width colon, and minutes are padded to two digits without a cap, so 75
        // minutes shows "75：00".
        return String.format("%02d\uff1a%02d", minutes, second);
    }

}
