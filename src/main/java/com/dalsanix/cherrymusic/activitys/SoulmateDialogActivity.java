/*
 * Runs a soulmate share request while showing the user's pet decoration and an animated circle.
 * With the "random" extra it requests a random share; otherwise it needs a "number" extra, shares
 * directly with that number, and labels it with "name" or PhoneUtil.getEncryPhone(number). On
 * success it waits three seconds, builds a SoulmateFeed, sends the local FEED_UPDATE broadcast,
 * gives the feed to the app's manager and finishes with RESULT_OK. Errors only change the text,
 * and the stop button finishes with RESULT_CANCELED.
 */
package com.dalsanix.cherrymusic.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.PetDecLevel;
import com.dalsanix.cherrymusic.models.Soulmate;
import com.dalsanix.cherrymusic.models.SoulmateFeed;
import com.dalsanix.cherrymusic.utils.PhoneUtil;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.CircleAnimView;

import pl.droidsonroids.gif.GifImageView;

public class SoulmateDialogActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = SoulmateDialogActivity.class
			.getSimpleName();
	/**
	 * Milliseconds the dialog stays up after a successful share before the feed is saved and the
	 * activity closes.
	 */
	private static final int DIALOG_TIME_DELAY = 3000;

	private GifImageView gifView;
	private CircleAnimView circleView;
	private TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soulmate_dialog);
		circleView = (CircleAnimView) findViewById(R.id.circle_view);
		gifView = (GifImageView) findViewById(R.id.image_face);
		textView = (TextView) findViewById(R.id.text);
		findViewById(R.id.btn_stop).setOnClickListener(this);
		updatePetHead();
		boolean isRandom = getIntent().getBooleanExtra("random", false);
		if (!isRandom) {
			String number = getIntent().getStringExtra("number");
			// A direct share cannot run without a number, so the activity shows a toast and
			// closes, and the return skips the listener setup below.
			if (TextUtils.isEmpty(number)) {
				Toast.makeText(this, "number null", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			String name = getIntent().getStringExtra("name");
			if (TextUtils.isEmpty(name)) {
				name = PhoneUtil.getEncryPhone(number);
			}
			invite(name, number);
		} else {
			random();
		}

		gifView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						int startX = gifView.getLeft() + gifView.getWidth() / 2;
						int startY = gifView.getTop() + gifView.getHeight()
								/ 2;
						circleView.setXY(startX, startY);
						gifView.getViewTreeObserver().removeOnPreDrawListener(
								this);
						return false;
					}
				});
	}

	@Override
	String classNameString() {
		return "SoulmateDialogActivity";
	}

	private void updatePetHead() {
		String myNumber = SettingUtil.getPhone(getApplicationContext());
		// The first row's second column is used as the decoration id, and the image loads only
		// when getPetDec is non-null and the level has an image.
		Integer[][] decs = DB.get().getPetDec(myNumber);
		if (decs != null) {
			final PetDecLevel level = DB.get().getPetDecLevelByDecID(decs[0][1]); // 获取装饰等级配置
			if (level != null) {
				if (!TextUtils.isEmpty(level.getImg())) {
					Glide.with(this).
							load(Uri.parse(HttpURLUtil.getFullURL(level.getImg())))
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.placeholder(R.drawable.ic_default_head)
							.error(R.drawable.ic_default_head)
							.into(gifView);
				}
			}
		}
	}

	private void random() {
		textView.setText(R.string.random_soulmate);
		// Requests are tagged with TAG so that onDestroy can cancel them with cancelRequest(TAG).
		addRequest(
				RequestManager
						.soulmateRandomShare(new OnHttpResultHandler<Soulmate>() {

							@Override
							public void onSuccess(Soulmate result) {
								// Results that arrive after finish are ignored, so a closing
								// screen starts no toast and no delayed save.
								if (!isFinishing()) {
									onShareSuccess(result, true);
								}
							}

							@Override
							public void onFinish() {
							}

							@Override
							public void onError(int code, String errorMsg) {
								if (!isFinishing()) {
									onShareError(code, errorMsg);
								}
							}
						}), TAG);
	}

	private void invite(final String name, String number) {
		textView.setText(getString(R.string.direct_soulmate, name));
		addRequest(
				RequestManager.soulmateDirectShare(number,
						new OnHttpResultHandler<Soulmate>() {

							@Override
							public void onSuccess(Soulmate result) {
								if (!isFinishing()) {
									onShareSuccess(result, false);
								}
							}

							@Override
							public void onFinish() {
							}

							@Override
							public void onError(int code, String errorMsg) {
								if (!isFinishing()) {
									onShareError(code, errorMsg);
								}
							}
						}), TAG);
	}

	private void onShareSuccess(final Soulmate soulmate, final boolean isRandom) {
		// A null result shows a toast and leaves the dialog open without saving anything.
		if (soulmate == null) {
			Toast.makeText(this, R.string.soulmate_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// After the delay, the feed is built from the user's own number in SettingUtil and an
		// empty last argument. onSaveFeedSuccess checks isFinishing again because the user may
		// press stop during the wait.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				String myNumber = SettingUtil.getPhone(SoulmateDialogActivity.this);
				SoulmateFeed soulmateFeed = DB.get().getSoulmateFeed(soulmate, isRandom,
						myNumber, soulmate.getNumber(), "");
				onSaveFeedSuccess(soulmateFeed);
			}
		}, DIALOG_TIME_DELAY);
	}

	private void onShareError(int statusCode, String errorMsg) {
		// An empty message or the literal "NULL" is replaced by the generic request_fail text,
		// then formatted with the status code; the dialog stays open.
		if (TextUtils.isEmpty(errorMsg) || errorMsg.equals("NULL")) {
			errorMsg = getString(R.string.request_fail);
		}
		String error = getString(R.string.http_fail, statusCode, errorMsg);
		textView.setText(error);
	}

	private void sendUpdateBroadcast() {
		Intent broadcast = new Intent("com.dalsanix.cherrymusic.FEED_UPDATE");
		LocalBroadcastManager.getInstance(SoulmateDialogActivity.this)
				.sendBroadcast(broadcast);
	}

	private void onSaveFeedSuccess(SoulmateFeed soulmateFeed) {
		if (!isFinishing()) {
			sendUpdateBroadcast();
			// 把连接偶遇的对象存到缓存库
			getApp().getSmManager().setSoulmateFeed(soulmateFeed);

			// RESULT_OK tells the caller a feed was stored, as opposed to RESULT_CANCELED from the
			// stop button.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the circle animation before the base teardown, then cancels any request still
		// pending under TAG.
		circleView.destroy();
		super.onDestroy();
		cancelRequest(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_stop:
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
}
