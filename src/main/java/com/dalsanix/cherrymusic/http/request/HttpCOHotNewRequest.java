/*
 * Issues a GET to HttpURLUtil.getCrossHotNewURL() with the caller's params. All parsing of the
 * data object is left to JsonUtil.getCrossovers, and the CrossoverResult it returns goes to the
 * handler.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.Json.JsonUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.CrossoverResult;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCOHotNewRequest extends HttpGetRequest<CrossoverResult> {

	public HttpCOHotNewRequest(List<BasicNameValuePair> params, OnHttpResultHandler<CrossoverResult> resultHandler) {
		super(HttpURLUtil.getCrossHotNewURL(), params, resultHandler);
	}
	
	@Override
	protected Response<CrossoverResult> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		CrossoverResult crossovers = JsonUtil.getCrossovers(dataObj);
		// The cache entry is built from the response headers by Volley's HttpHeaderParser, so
		// caching follows what the server sends.
		return Response.success(crossovers, HttpHeaderParser.parseCacheHeaders(response));
	}
	
}
