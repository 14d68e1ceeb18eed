/*
 * Sends a GET to the URL from HttpURLUtil.getDeleteCrossoURL(), with the given pairs added to its
 * query string by HttpGetRequest, and answers every parsed reply with an empty success.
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

public class HttpDelCORequest extends HttpGetRequest<Void> {

	public HttpDelCORequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<Void> resultHandler) {
		super(HttpURLUtil.getDeleteCrossoURL(), data, resultHandler);
	}

	/**
	 * Returns a successful response with no payload, as a reply without data does.
	 */
	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		// With a null cache entry, Volley stores nothing in its cache for this reply.
		return Response.success(null, null);
	}

}
