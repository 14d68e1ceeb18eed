/*
 * Exposes methods to a WebView page's JavaScript so that clicks on the page can play a song, open
 * detail fragments or start a share. Each method reads the host Context through a weak reference
 * and skips its UI work once that Context is gone. Navigation also needs the Context to implement
 * ParentInterface. Share results go back to the owner through onShareListener, and destory drops
 * every held reference.
 */
package com.dalsanix.cherrymusic.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.dalsanix.cherrymusic.CherryMusicApp;
import com.dalsanix.cherrymusic.activitys.AlbumDetailFragment;
import com.dalsanix.cherrymusic.activitys.NowPlayingActivity;
import com.dalsanix.cherrymusic.activitys.SelectionDetailFragment;
import com.dalsanix.cherrymusic.activitys.SingerDetailFragment;
import com.dalsanix.cherrymusic.activitys.listener.ParentInterface;
import com.dalsanix.cherrymusic.event.AddEventTask;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.player.MusicController;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;

public class JavaScriptObject {

	private MusicController musicController;
	/**
	 * Weak so that a page kept alive by the WebView does not keep the Activity alive; every use
	 * checks get() for null again.
	 */
	protected WeakReference<Context> context;
	private onShareListener listener;
	/**
	 * Identifier sent along with the share event that requestShare records.
	 */
	private int ad_id;

	public interface onShareListener {
		void onSuccess();

		void onFailOrCancel();
	};

	/**
	 * Gets the MusicController through the application context, so the given Context must belong
	 * to an app whose Application is CherryMusicApp, or the cast throws.
	 */
	public JavaScriptObject(Context context, int ad_id,
			onShareListener listener) {
		this.context = new WeakReference<Context>(context);
		musicController = ((CherryMusicApp) context.getApplicationContext())
				.getMusicController();
		this.listener = listener;
		this.ad_id = ad_id;
	}

	@JavascriptInterface
	public void playSong(String music_id, String name, String singer_id,
			String singer, String cover, int copyright) {
		Song song = Song.newServerSong(music_id, name, singer_id, singer,
				cover, copyright, 0);
		// Playback starts before the screen opens, so the song plays even when the Context has
		// been collected and no activity is launched.
		musicController.playSong(song);
		if (context != null && context.get() != null) {
			context.get().startActivity(
					new Intent(context.get(), NowPlayingActivity.class));
		}
	}

	@JavascriptInterface
	public void selectionClicked(int best_id, String title, String content,
			String img, int listen_count) {
		Selection selection = new Selection(best_id, title, content, img,
				listen_count);
		// Only a host that implements ParentInterface can swap in the fragment; any other Context
		// ignores the click without notice.
		if (context != null && context.get() != null
				&& context.get() instanceof ParentInterface) {
			((ParentInterface) context.get())
					.replaceFragment(SelectionDetailFragment
							.newInstance(selection));
		}
	}

	@JavascriptInterface
	public void singerClicked(String singer_id) {
		if (context != null && context.get() != null
				&& context.get() instanceof ParentInterface) {
			((ParentInterface) context.get())
					.replaceFragment(SingerDetailFragment
							.newInstance(singer_id));
		}
	}

	@JavascriptInterface
	public void albumClicked(String album_id) {
		if (context != null && context.get() != null
				&& context.get() instanceof ParentInterface) {
			((ParentInterface) context.get())
			.replaceFragment(AlbumDetailFragment.newInstance(album_id));
		}
		
	}

	/**
	 * url and img arrive URL-encoded and are decoded as UTF-8; title and text are used as given.
	 */
	@JavascriptInterface
	public void requestShare(String title, String text, String img,
			final String url) {
		if (context != null && context.get() != null) {
			ShareSDK.initSDK(context.get());
			OnekeyShare oks = new OnekeyShare();
			oks.setTitle(title);
			oks.setText(text);
			try {
				oks.setUrl(URLDecoder.decode(url, "UTF-8"));
				oks.setImageUrl(URLDecoder.decode(img, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Falls back to a fixed site address if decoding fails.
				oks.setUrl("http://www.musicapp.example/");
			}

			// Turns the platform's outcome into the owner's callbacks: completion maps to
			// onSuccess, while errors and cancellations both map to onFailOrCancel.
			final PlatformActionListener platformActionListener = new PlatformActionListener() {

				@Override
				public void onComplete(Platform platform, int action,
						HashMap<String, Object> result) {

					if (listener != null)
						listener.onSuccess();

				}

				@Override
				public void onError(Platform platform, int action, Throwable throwable) {

					Log.d("error", "" + action);
					if (listener != null)
						listener.onFailOrCancel();
				}

				@Override
				public void onCancel(Platform platform, int action) {

					Log.d("cancel", "" + action);
					if (listener != null)
						listener.onFailOrCancel();
				}
			};

			oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {

				@Override
				public void onShare(Platform platform,
						Platform.ShareParams paramsToShare) {
					// The outcome listener is attached to each platform here, once the user has
					// picked it, because the platform object is only available inside this
					// callback.
					platform.setPlatformActionListener(platformActionListener);
					// Sina Weibo shares get the decoded url appended straight onto the text, with
					// no separator.
					if (platform.getName().equals(SinaWeibo.NAME)) {
						String text = paramsToShare.getText();
						try {
							text += URLDecoder.decode(url, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						paramsToShare.setText(text);
					}

				}
			});

			Log.d("share", oks.getText());

			oks.show(context.get());

			// The event is recorded as soon as the share sheet opens, whether or not the share
			// later succeeds.
			new AddEventTask(9, "2", String.valueOf(ad_id)).execute();
		}
	}

	/**
	 * Releases the controller, context and listener; after this the share and navigation methods
	 * do nothing, because context is null.
	 */
	public void destory() {
		musicController = null;
		context.clear();
		context = null;
		listener = null;
	}

}
