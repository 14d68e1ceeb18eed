package com.dalsanix.cherrymusic.http;

/**
 * E is the result type handed to onSuccess.
 */
public interface OnHttpResultHandler<E> {
	/**
	 * http请求成功
	 * @param obj 返回的结果
	 */
	public void onSuccess(E obj);
	/**
	 * 错误处理
	 * @param ret api的错误码
	 * @param msg 错误提示信息
	 */
	public void onError(int ret, String msg);
	/**
	 * http请求完成!
	 */
	public void onFinish();
}
