/*
 * Sends a GET to HttpURLUtil.counterMusicURL() with the caller's params. The reply's content is
 * not used to build any value.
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

public class HttpCounterMusicRequest extends HttpGetRequest<Void> {

	public HttpCounterMusicRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Void> resultHandler) {
		super(HttpURLUtil.counterMusicURL(), params, resultHandler);
	}

	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject jsonObject) throws JSONException {
		// No parsing takes place: the data object is dropped and null is returned.
		return null;
	}
}
