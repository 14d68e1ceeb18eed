/*
 * Collects free text from the user and sends it as a suggestion with the stored uid, or "0" when
 * none is stored. Sending shows a cancellable progress dialog. Success shows a toast and closes
 * the screen, an error shows a toast with the code and message, and any close slides the screen
 * down.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.utils.SettingUtil;

public class BugReportActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = BugReportActivity.class.getSimpleName();

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_report);

		editText = (EditText) findViewById(R.id.edit_text);

		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelRequest(TAG);
	}

	@Override
	String classNameString() {
		return "BugReportActivity";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_send:
			onSendClicked();
			break;
		default:
			break;
		}
	}

	/**
	 * Empty text is rejected with a toast before any request is made.
	 */
	private void onSendClicked() {
		String text = editText.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			String uid = SettingUtil.getUid(getApp());
			if (TextUtils.isEmpty(uid)) {
				uid = "0";
			}
			sendReport(uid, text);
		} else {
			Toast.makeText(this, R.string.report_bug_text_null, Toast.LENGTH_SHORT).show();
		}
	}

	private ProgressDialog dlg;

	/**
	 * The request is built first so that the dialog's cancel listener can cancel it. Cancelling
	 * does not close the screen, so the user can edit and send again.
	 */
	private void sendReport(String uid, String text) {
		final Request<Void> request = RequestManager.suggestion(uid, text, new OnHttpResultHandler<Void>() {

			// The isFinishing checks keep a late result from showing toasts for a screen that is
			// already closing.
			@Override
			public void onSuccess(Void result) {
				if (!isFinishing()) {
					Toast.makeText(BugReportActivity.this, R.string.bug_report_success, Toast.LENGTH_SHORT).show();
					finish();
				}
			}

			@Override
			public void onError(int errorCode, String msg) {
				if (!isFinishing()) {
					onHttpError(errorCode, msg);
				}
			}

			@Override
			public void onFinish() {
				if (dlg != null && dlg.isShowing()) {
					dlg.dismiss();
				}
			}
		});
		dlg = ProgressDialog.show(this, null, getString(R.string.please_wait), true, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (request != null && !request.isCanceled()) {
							request.cancel();
						}
					}
				});
		addRequest(request, TAG);
	}

	/**
	 * Falls back to a generic message when the server sends none, then formats the code and
	 * message into one string.
	 */
	@Override
	protected void onHttpError(int errorCode, String msg) {
		if (TextUtils.isEmpty(msg)) {
			msg = getString(R.string.request_fail);
		}
		String text = getString(R.string.http_fail, errorCode, msg);
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every close plays the slide-down exit animation, including the close button and a successful
	 * send.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, R.anim.slide_out_down);
	}

}
