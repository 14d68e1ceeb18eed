/*
 * Base for the app's fragments. It reaches the application through the host activity, reports
 * fragment start and end to AVAnalytics using classNameString, queues and cancels tagged requests
 * through the application, and shows a toast for HTTP errors. On re-creation it drops the saved
 * child-fragment state so that child fragments are not restored. handleBackPress is consulted by
 * the back-press walk in BaseActivity.
 */
package com.dalsanix.cherrymusic.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.avos.avoscloud.AVAnalytics;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public abstract class BaseFragment extends Fragment {

    abstract String classNameString();

    protected CherryMusicApp getApp() {
        // Returns null while the fragment has no host activity; addRequest and cancelRequest check
        // for that before use.
        return getActivity() != null ? (CherryMusicApp)getActivity().getApplication() : null;
    }

    protected String getToken() {
        return ((CherryMusicApp)getActivity().getApplication()).getToken();
    }

	protected String getMyNumber() {
		return SettingUtil.getPhone(getApp());
	}

    /**
     * 可以根据错误码或错误名字来处理不同的错误
     * @param status_code 错误码
     * @param error_name 错误名字
     */
    protected void onHttpError(int status_code, String error_name) {
        if (TextUtils.isEmpty(error_name) || error_name.equals("NULL")) {
            error_name = getString(R.string.request_fail);
        }
        String toast = getString(R.string.http_fail, status_code, error_name);
        Toast.makeText(getActivity(), toast, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 丢弃保存的子fragment状态，不再恢复
        if (savedInstanceState != null) {
            // This is the key under which the support library saves fragment state; removing it
            // before super.onCreate leaves nothing to restore.
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        AVAnalytics.onFragmentEnd(classNameString());
    }

    @Override
    public void onResume() {
        super.onResume();
        AVAnalytics.onFragmentStart(classNameString());
    }

    protected void addRequest(Request request, String tag) {
        request.setTag(tag);
        if (getApp() != null) {
            getApp().addRequest(request);
        }
    }

    protected void cancelRequest(String tag) {
        if (getApp() != null) {
            getApp().cancelRequest(tag);
        }
    }

	protected RequestQueue getRequestQueue() {
		return getApp().getRequestQueue();
	}

    /**
     * Return true to consume the back press, which stops the walk in BaseActivity; the default
     * lets it continue.
     */
    public boolean handleBackPress() {
        return false;
    }

	protected boolean isFragmentDetach() {
		// True when there is no host, the host is finishing, or the fragment is detached, so async
		// callbacks can skip UI work.
		return getActivity() == null || getActivity().isFinishing() || isDetached();
	}
}
