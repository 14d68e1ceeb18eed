/*
 * Three callbacks: a float percentage, a shown event and a hidden event.
 */
package com.dalsanix.cherrymusic.views;

public interface IHeaderListener {
	void onHeaderShowPercent(float percent);
	
	void onHeaderShow();
	
	void onHeaderHide();
}
