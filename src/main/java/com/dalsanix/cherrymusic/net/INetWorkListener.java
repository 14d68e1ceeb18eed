/*
 * No-argument callback that NetWorkStateListener calls on each added listener when its state value
 * changes.
 */
package com.dalsanix.cherrymusic.net;

public interface INetWorkListener {
	void onNetWorkChanged();
}
