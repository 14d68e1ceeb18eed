/*
 * Passes a page's JavaScript signal that its start animation has finished on to a Java listener,
 * and ignores it when no listener was given.
 */
package com.dalsanix.cherrymusic.js;

import android.webkit.JavascriptInterface;

public class StartPageObject {

	private StartPageListener listener;

	public interface StartPageListener {
		void onAnimFinished();
	}

	public StartPageObject(StartPageListener listener) {
		this.listener = listener;
	}

	@JavascriptInterface
	public void onAnimFinished() {
		if (listener != null) {
			listener.onAnimFinished();
		}
	}
}
