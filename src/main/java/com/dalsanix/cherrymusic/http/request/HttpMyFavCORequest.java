/*
 * Fetches the Crossover list for the fav endpoint with a GET request built by HttpGetRequest.
 * getParseResult passes the data object to JsonUtil, takes the list from the holder it returns,
 * and wraps that list in a Volley success response whose cache entry is parsed from the reply
 * headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.Json.JsonUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Crossover;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMyFavCORequest extends HttpGetRequest<ArrayList<Crossover>>
{

	public HttpMyFavCORequest(List<BasicNameValuePair> tParams, OnHttpResultHandler<ArrayList<Crossover>> resultHandler)
	{
		// The endpoint comes from HttpURLUtil, and tParams and the handler go to HttpGetRequest
		// unchanged.
		super(HttpURLUtil.getMyFavCrossURL(), tParams, resultHandler);
	}

	@Override
	protected Response<ArrayList<Crossover>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException
	{
		ArrayList<Crossover> crossovers = JsonUtil.getCrossovers(dataObj).getCrossovers();
		return Response.success(crossovers,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
