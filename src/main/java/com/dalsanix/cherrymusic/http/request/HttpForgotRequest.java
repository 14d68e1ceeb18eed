/*
 * Sends the given pairs by POST, through HttpPostRequest, to HttpURLUtil.forgotURL() and turns the
 * reply's data object into a LoginResult of token and uid, parsed the same way as in
 * HttpLoginRequest.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.LoginResult;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpForgotRequest extends HttpPostRequest<LoginResult> {

	public HttpForgotRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<LoginResult> resultHandler) {
		super(HttpURLUtil.forgotURL(), data, resultHandler);
	}

	@Override
	protected Response<LoginResult> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		// Both keys are required; if either is missing, getString throws JSONException and parsing
		// stops before any LoginResult is built.
		String token = dataObj.getString("token");
		String uid = dataObj.getString("uid");
		LoginResult loginResult = new LoginResult(token, uid);
		return Response.success(loginResult,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
