/*
 * Fetches a user's crossovers from HttpURLUtil.getUserCrossURL() and parses them in one of two
 * ways. When the requested uid equals the uid stored by SettingUtil, JsonUtil.getMyCrossovers is
 * used together with the Context; for any other uid the plain JsonUtil.getCrossovers is used.
 */
package com.dalsanix.cherrymusic.http.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.Json.JsonUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.CrossoverResult;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCOUserInfoRequest extends HttpGetRequest<CrossoverResult> {
	
	/**
	 * Needed only during parsing, both to read the stored uid and for getMyCrossovers.
	 */
	private Context context;
	private String uid;
	
	public HttpCOUserInfoRequest(Context context, String uid, List<BasicNameValuePair> params, 
			OnHttpResultHandler<CrossoverResult> resultHandler) {
		super(HttpURLUtil.getUserCrossURL(), params, resultHandler);
		this.context = context;
		this.uid = uid;
	}
	
	@Override
	protected Response<CrossoverResult> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		String myUid = SettingUtil.getUid(context.getApplicationContext());
		CrossoverResult crossovers;
		// uid must be non-null, because equals is called on it; a null stored uid just takes the
		// else branch.
		if (uid.equals(myUid)) {
			crossovers = JsonUtil.getMyCrossovers(context, dataObj);
		} else {
			crossovers = JsonUtil.getCrossovers(dataObj);
		}
		// Releases the Context after its last use, so parsing can work only once per request
		// object.
		context = null;
		return Response.success(crossovers, HttpHeaderParser.parseCacheHeaders(response));
	}
	
}
