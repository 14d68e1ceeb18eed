/*
 * Sends a GET to HttpURLUtil.counterListenURL() with the caller's params. Only the call itself
 * matters here, because nothing from the reply is turned into a result.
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

public class HttpCounterListenRequest extends HttpGetRequest<Void> {

	public HttpCounterListenRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Void> resultHandler) {
		super(HttpURLUtil.counterListenURL(), params, resultHandler);
	}

	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject jsonObject) throws JSONException {
		// The data object is ignored and no Response is built from it.
		return null;
	}
}
