/*
 * Requests the crossover list at HttpURLUtil.getCrossTopicListURL() with the given params. It
 * hands the whole data object to JsonUtil.getCrossovers and delivers that CrossoverResult
 * unchanged.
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

public class HttpCOTopicListRequest extends HttpGetRequest<CrossoverResult> {

	public HttpCOTopicListRequest(List<BasicNameValuePair> params, OnHttpResultHandler<CrossoverResult> resultHandler) {
		super(HttpURLUtil.getCrossTopicListURL(), params, resultHandler);
	}
	
	@Override
	protected Response<CrossoverResult> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		CrossoverResult crossovers = JsonUtil.getCrossovers(dataObj);
		// The result is wrapped with cache metadata taken from the reply's headers.
		return Response.success(crossovers, HttpHeaderParser.parseCacheHeaders(response));
	}
	
}
