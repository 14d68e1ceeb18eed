/*
 * Base for the GET requests: it puts every parameter in the URL and passes no body data to
 * HttpDefaultRequest.
 */
package com.dalsanix.cherrymusic.http.request;

import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class HttpGetRequest<T> extends HttpDefaultRequest<T> {

	public HttpGetRequest(String url, List<BasicNameValuePair> data,
			OnHttpResultHandler<T> resultHandler) {
		// Pairs are URL-encoded as UTF-8 and appended after "&"; for example, uid=5 and p=2 add
		// "&uid=5&p=2". Null or empty data adds nothing.
		super(Method.GET, formatUrlString(url)
				+ (data != null && data.size() > 0 ? "&"
						+ URLEncodedUtils.format(data, "UTF-8") : ""), null,
				resultHandler);
	}
}
