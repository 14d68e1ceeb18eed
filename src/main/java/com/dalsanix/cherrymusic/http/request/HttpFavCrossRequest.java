/*
 * Sends a GET to HttpURLUtil.getFavCrossURL() with the given pairs as query parameters;
 * getParseResult builds no result object and returns null.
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

public class HttpFavCrossRequest extends HttpGetRequest<Void> {

	public HttpFavCrossRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<Void> resultHandler) {
		// data may be null or empty, in which case HttpGetRequest adds no parameters to the URL.
		super(HttpURLUtil.getFavCrossURL(), data, resultHandler);
	}

	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		return null;
	}

}
