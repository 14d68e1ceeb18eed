package com.dalsanix.cherrymusic.http;

import com.dalsanix.cherrymusic.models.Song;

/**
 * Download callback: either onFinished with the song or onError.
 */
public interface OnHttpDownloadHandler {
	/**
	 * 下载完成
	 */
	
	public void onFinished(Song song);
	/**
	 * 错误处理
	 * @param action 动作
	 * @param errMsg 错误信息
	 */
	public void onError(String action, String errMsg);
}
