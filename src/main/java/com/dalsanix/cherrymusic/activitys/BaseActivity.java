/*
 * Shared base for the app's activities. It applies the theme before creation, registers the
 * activity's name with the application on create and removes it on destroy, and counts started
 * activities in onStart and onStop. While resumed, it listens for a local token-expired broadcast
 * and shows a dialog that leads to LoginActivity. Back presses go first through a recursive walk
 * of visible fragments, and only fall back to the default when nothing consumes them. Network
 * requests are tagged and queued through the application so they can later be cancelled by tag.
 */
package com.dalsanix.cherrymusic.activitys;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.avos.avoscloud.AVAnalytics;
import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.utils.DialogUtil;
import com.dalsanix.cherrymusic.utils.ThemeUtil;

import java.util.List;

@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Name handed to the application's activity registry in onCreate and onDestroy; subclasses
	 * return a fixed string.
	 */
	abstract String classNameString();

	/**
	 * When false, onResume and onPause skip the token-expiry receiver; change it only while paused
	 * so each registration is matched by an unregistration.
	 */
	private boolean registerTokenAction = true;
	protected void setRegisterTokenAction(boolean register) {
		registerTokenAction = register;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme has to run before super.onCreate so that views inflated afterwards pick up the
		// chosen theme.
		setTheme(ThemeUtil.getMyTheme(this));
		super.onCreate(savedInstanceState);
		try {
			// The flag value is read by reflection; where the field does not exist,
			// NoSuchFieldException is swallowed and no flag is added.
			int flag = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
			this.getWindow().addFlags(flag);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		getApp().addActivity(classNameString());
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

	protected CherryMusicApp getApp() {
		return (CherryMusicApp)getApplication();
	}

	protected String getToken() {
		return getApp().getToken();
	}

	protected void addRequest(Request request, String tag) {
		// The tag is set before queuing so that a later cancelRequest with the same string can
		// target this request through the application.
		request.setTag(tag);
		getApp().addRequest(request);
	}

	protected void cancelRequest(String tag) {
		getApp().cancelRequest(tag);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	protected boolean showMenu() { return true; }

	/**
	 * Returns true once something consumes the press. For each visible fragment it first recurses
	 * into the child manager, so the deepest level wins, then asks BaseFragment.handleBackPress,
	 * then pops the child stack; only after that does it pop this manager's own stack. With a
	 * visible fragment whose child manager holds one back-stack entry, the recursive call pops
	 * that entry and returns true, leaving the activity's stack untouched.
	 */
	protected boolean onBackPressed(FragmentManager fm) {
		if (fm == null) {
			return false;
		}
		List<Fragment> fragList = fm.getFragments();
		if (fragList != null && fragList.size() > 0) {
			for (Fragment frag : fragList) {
				if (frag != null && frag.isVisible()) {
					FragmentManager childFM = frag.getChildFragmentManager();
					if (onBackPressed(childFM)) {
						return true;
					}
					if (frag instanceof BaseFragment) {
						boolean handler = ((BaseFragment) frag).handleBackPress();
						if (handler) {
							return true;
						}
					}
					if (childFM.getBackStackEntryCount() > 0) {
						childFM.popBackStack();
						return true;
					}
				}
			}
		}
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// The default behaviour, such as finishing the activity, runs only when no fragment level
		// consumed the press.
		if (!onBackPressed(fm)) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		getApp().removeActivity(classNameString());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
        AVAnalytics.onResume(this);
        // Registering in onResume and unregistering in onPause means only the foreground activity
        // shows the token-expired dialog.
        if (registerTokenAction) {
			registerLoginReceiver();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        AVAnalytics.onPause(this);
        if (registerTokenAction) {
			unregisterLoginReceiver();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each increment here is paired with the decrement in onStop.
		getApp().addActivityCount();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getApp().removeActivityCount();
	}

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(loginBroadcastReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginBroadcastReceiver);
    }


	private final BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dalsanix.cherrymusic.ACTION_TOKEN_OUT_OF_DATE")) {
				showTokenOutOfDateDlg();
			}
		}
	};

	private void showTokenOutOfDateDlg() {
		DialogUtil.showDialog(this, getString(R.string.token_out_of_date), new DialogUtil.DialogListener() {
			@Override
			public void onOK() {
				// Choosing OK opens the login screen on top; this activity is not finished.
				startActivity(new Intent(BaseActivity.this, LoginActivity.class));
			}

			@Override
			public void onCancel() {
			}
		});
	}

    public void showFragment(Fragment fragment) {
        showFragment(fragment, null);
    }

	/**
	 * Replaces the fragment in R.id.container and adds the change to the back stack under tag
	 * (null from the one-argument form), so a back press returns to the previous fragment through
	 * the walk above.
	 */
	public void showFragment(Fragment fragment, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment);
		ft.addToBackStack(tag);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss does not throw when called after the state has been saved, but
        // the transaction can then be lost on restore.
        ft.commitAllowingStateLoss();
	}

	/**
	 * 可以根据错误码或错误名字来处理不同的错误
	 * @param status_code 错误码
	 * @param error_name 错误名字
     */
	protected void onHttpError(int status_code, String error_name) {
		// An empty name or the literal "NULL" is replaced by the generic request_fail text before
		// it is formatted with the status code into http_fail.
		if (TextUtils.isEmpty(error_name) || error_name.equals("NULL")) {
			error_name = getString(R.string.request_fail);
		}
        String toast = getString(R.string.http_fail, status_code, error_name);
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

}
