/*
 * Shows one crossover video full screen. It waits for the video container's first layout pass to
 * size a 3:5 detail view, then reads the Crossover from the launching intent, fills in the artist
 * name and favorite state, and loads a blurred cover as the backdrop on a background task. The
 * favorite button sends a toggle request behind a cancellable progress dialog, and on success
 * copies the new state into the local DB and the button. mCrossover stays null until the pre-draw
 * callback runs, so the click handlers check it first.
 */
package com.dalsanix.cherrymusic.activitys;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsanix.cherrymusic.R;
import com.dalsanix.cherrymusic.crossover.CrossoverUtil;
import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.http.RequestManager;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.utils.AnimUtil;
import com.dalsanix.cherrymusic.utils.DisplayUtils;
import com.dalsanix.cherrymusic.utils.ImageProc;
import com.dalsanix.cherrymusic.utils.SettingUtil;
import com.dalsanix.cherrymusic.views.CrossoverVideoDetail;

public class CrossoverShowVideoActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton mFavBtn;
	private ImageView mBackgroundIv;
	private RelativeLayout mVideLayout;
	private TextView mVideoArtistName;
	/**
	 * Size of the video detail view, set once in the pre-draw callback before the detail view is
	 * built.
	 */
	private int mViewWidth;
	private int mViewHeight;
	private Crossover mCrossover;
	private static final String TAG = CrossoverShowVideoActivity.class
			.getSimpleName();

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crossover_show_video);
		findViewById(R.id.back).setOnClickListener(this);
		mFavBtn = (ImageButton) findViewById(R.id.like);
		mFavBtn.setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		mBackgroundIv = (ImageView) findViewById(R.id.image_bg);

		mVideLayout = (RelativeLayout) findViewById(R.id.video_layout);
		mVideoArtistName = (TextView) findViewById(R.id.video_artist_name);

		initLayoutParams();
	}

	private void initLayoutParams() {

		// Before layout, getHeight and getWidth return zero, so sizing waits for the first
		// pre-draw. The listener removes itself, so getIntentData runs only once.
		mVideLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {

						// 设置宽度和高度
						mViewHeight = mVideLayout.getHeight();

						// Width is 3/5 of the container height. For example, a height of 1000px
						// gives a width of 600px.
						mViewWidth = mViewHeight * 3 / 5;

						int maxWidth = mVideLayout.getWidth()
								- DisplayUtils.dip2px(
										CrossoverShowVideoActivity.this, 64);
						// This clamps the width to the container width minus a 64dp margin and
						// rebuilds the height at 5:3. For example, a 500px width at density 2
						// gives a maxWidth of 372 and a height of 620.
						if (mViewWidth > maxWidth) {
							mViewWidth = maxWidth;
							mViewHeight = mViewWidth * 5 / 3;
						}
						getIntentData();
						mVideLayout.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						// Returning false cancels this drawing pass, so the frame without the
						// newly added detail view is not drawn.
						return false;
					}
				});

	}

	private void getIntentData() {

		// The "crossover" extra must be present, because mCrossover is dereferenced right below.
		mCrossover = getIntent().getParcelableExtra("crossover");

		mVideoArtistName.setText(mCrossover.getNick());
		updateFavButton();
		initVideoDetail();
		new SmoothBitmapTask().execute(mCrossover.getCover());
			}

	private void initVideoDetail() {
		// The detail view gets the computed width, so initLayoutParams must have run first.
		CrossoverVideoDetail videoDetail = new CrossoverVideoDetail(this,
				mViewWidth, mCrossover.isPublished(), mCrossover.getVideo());
		videoDetail
				.setContent(mCrossover.getCover(), mCrossover.getTitle());
		mVideLayout.addView(videoDetail);
	}

	@Override
	String classNameString() {
		return "CrossoverShowVideoActivity";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
				break;
		case R.id.share:
			if (mCrossover != null) {
				CrossoverUtil.shareCrossover(this, mCrossover);
			}
				break;
		case R.id.like:
			onFavClick();
				break;
		}
		}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		finish();
		overridePendingTransition(0, R.anim.slide_out_down);
	}

	private void onFavClick() {
		if (!getApp().isLogined()) {
			Toast.makeText(this, R.string.login_first, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (this.mCrossover != null) {
				// The target state is the inverse of what the local DB holds. It is sent as 1 or 0
				// and captured so that the success callback applies the same value.
				final boolean favorite = !DB.get().isMyFavCrossover(
						mCrossover.getUid(), mCrossover.getCreate_time());
				final Request<Void> request = RequestManager.favCross(mCrossover
						.getUid(), mCrossover.getCreate_time(),
						favorite ? 1 : 0, new OnHttpResultHandler<Void>() {
							@Override
							public void onSuccess(Void result) {
								// The callbacks can arrive after finish(), so views and the DB are
								// only touched while the activity is still alive.
								if (!isFinishing()) {
									onFavCompleate(favorite);
								}
							}

							@Override
							public void onError(int code, String errorString) {
								if (!isFinishing()) {
									onHttpError(code, errorString);
								}
							}

							@Override
							public void onFinish() {
								if (!isFinishing() && mProgressDialog != null
										&& mProgressDialog.isShowing()) {
									mProgressDialog.dismiss();
								}
							}
						});

				// The dialog is cancelable, so dismissing it cancels the request built above.
				mProgressDialog = ProgressDialog.show(this, null,
						getString(R.string.please_wait), false, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (request != null) {
									request.cancel();
								}
							}
						});
				addRequest(request, TAG);
			}
		}
	}

	private void updateFavButton() {
		String myUid = SettingUtil.getUid(getApp());
		// The user's own crossover cannot be favorited, so the button is hidden.
		if (mCrossover.getUid().equals(myUid)) {// mine
			mFavBtn.setVisibility(View.GONE);
		} else {
			boolean isFav = DB.get().isMyFavCrossover(mCrossover.getUid(),
					mCrossover.getCreate_time());
			mFavBtn.setSelected(isFav);
		}
	}

	/**
	 * The local DB changes only after the server confirms, so it follows the server's state.
	 */
	private void onFavCompleate(boolean favorite) {
		if (favorite) {
			DB.get().addMyFavCrossover(mCrossover);
		} else {
			DB.get().deleteMyFavCrossover(mCrossover.getUid(),
					mCrossover.getCreate_time());
		}
		mFavBtn.setSelected(favorite);
		if (favorite) {
			AnimUtil.showScaleAnim(mFavBtn);
		}
	}

	private class SmoothBitmapTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... arg0) {
			Bitmap smooth = null;
			// A null or empty cover skips loading and returns null, which shows the default
			// background.
			if (!isCancelled() && arg0[0] != null
					&& !TextUtils.isEmpty(arg0[0])) {
				String cover = arg0[0];
				// Only published crossovers pass the cover through HttpURLUtil.getFullURL. Others
				// use the string as is.
				if (mCrossover.isPublished()) {
					cover = HttpURLUtil.getFullURL(cover);
				}

				Bitmap cache;
				try {
					// get() blocks this worker thread until Glide delivers a 100x100 bitmap,
					// cached on disk. Any failure returns null.
					cache = Glide.with(CrossoverShowVideoActivity.this)
							.load(cover).asBitmap()
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(100, 100).get();
				} catch (Exception e1) {
					e1.printStackTrace();
					return smooth;
				}
				if (cache != null) {
					smooth = ImageProc.SmoothBitmap(cache, 18);
				}
			}
			return smooth;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// When the task was cancelled, the bitmap is recycled instead of shown.
			if (isCancelled()) {
				if (result != null) {
					result.recycle();
				}
			} else {
				onSmoothBitmapCompleted(result);
			}
		}

	}

	private void onSmoothBitmapCompleted(Bitmap result) {
		if (result != null) {
			setBackgroundImage(result);
		} else {
			setBackgroundImage(null);
		}
	}

	private void setBackgroundImage(Bitmap result) {
		setmSmoothBitmap(result);
	}

	public void setmSmoothBitmap(Bitmap smoothBitmap) {
		// Null falls back to the bg_playing drawable.
		if (smoothBitmap == null) {
			mBackgroundIv.setImageResource(R.drawable.bg_playing);
		} else {
			mBackgroundIv.setImageBitmap(smoothBitmap);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This cancels every request added under TAG, such as a pending favorite toggle.
		cancelRequest(TAG);
	}
}
