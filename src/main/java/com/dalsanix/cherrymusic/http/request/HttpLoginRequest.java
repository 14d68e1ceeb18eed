/*
 * Sends the given pairs by POST, through HttpPostRequest, to HttpURLUtil.loginURL() and turns the
 * reply's data object into a LoginResult holding token and uid, parsed the same way as in
 * HttpForgotRequest.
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

public class HttpLoginRequest extends HttpPostRequest<LoginResult> {

	public HttpLoginRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<LoginResult> resultHandler) {
		super(HttpURLUtil.loginURL(), data, resultHandler);
	}

	@Override
	protected Response<LoginResult> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		// token and uid are both required; a missing one makes getString throw JSONException
		// before any LoginResult exists.
		String token = dataObj.getString("token");
		String uid = dataObj.getString("uid");
		LoginResult loginResult = new LoginResult(token, uid);
		return Response.success(loginResult,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
