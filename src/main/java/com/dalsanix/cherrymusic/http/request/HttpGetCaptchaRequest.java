/*
 * Sends a GET to HttpURLUtil.getCaptchaURL() with the given pairs as query parameters;
 * getParseResult returns null without reading the reply's data object.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetCaptchaRequest extends HttpGetRequest<Void> {

	public HttpGetCaptchaRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<Void> resultHandler) {
		// Null or empty data leaves the URL with no added parameters.
		super(HttpURLUtil.getCaptchaURL(), data, resultHandler);
	}

	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		return null;
	}

}
