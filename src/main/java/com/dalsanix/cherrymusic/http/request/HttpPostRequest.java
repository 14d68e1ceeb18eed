/*
 * Base class for POST requests. The constructor fixes the method to POST and keeps a reference to
 * the parameter list, and Volley later calls getBodyContentType and getBody to send those
 * parameters as a URL-encoded form body.
 */
package com.dalsanix.cherrymusic.http.request;

import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.utils.LogHelper;

import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * @ClassName: HttpPostRequest
 * @Description: 构建POST请求，处理参数编码和提交
 */
public abstract class HttpPostRequest<T> extends HttpDefaultRequest<T>
{
	/**
	 * 保存参数列表
	 */
	private List<BasicNameValuePair> params;

	public HttpPostRequest(String urlString, List<BasicNameValuePair> tParams,
			OnHttpResultHandler<T> resultHandler)
	{
		super(Method.POST, formatUrlString(urlString), null, resultHandler);
		params = tParams;
	}

	@Override
	public String getBodyContentType()
	{
		return "application/x-www-form-urlencoded";
	}

	@Override
	public byte[] getBody()
	{
		String paramString = "";
		// Null or empty params give an empty body. Otherwise the pairs are joined with UTF-8 form
		// encoding, so a=1 and b="x y" become "a=1&b=x+y".
		if (params != null && params.size() > 0)
		{
			paramString = URLEncodedUtils.format(params, "UTF-8");
		}
		LogHelper.trace("body=" + paramString);
		return paramString.getBytes();
	}

}
