package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET request with no parsed payload; the query pairs in data are appended to the delete-friend
 * URL.
 */
public class HttpDelFriendRequest extends HttpGetRequest<Void> {

	public HttpDelFriendRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<Void> resultHandler) {
		super(HttpURLUtil.delFriendURL(), data, resultHandler);
	}

	/**
	 * Returns a successful response with no payload, so nothing beyond the shared reply handling reaches the result handler.
	 */
	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		return Response.success(null, null);
	}

}
