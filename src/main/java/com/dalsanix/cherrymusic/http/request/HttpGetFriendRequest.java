/*
 * Fetches by GET from HttpURLUtil.getFriendURL() and maps each object in the data object's "list"
 * array, in array order, to a Friend built from uid, phone number, nick and exp.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Friend;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetFriendRequest extends HttpGetRequest<ArrayList<Friend>> {

	public HttpGetFriendRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<ArrayList<Friend>> resultHandler) {
		super(HttpURLUtil.getFriendURL(), data, resultHandler);
	}

	@Override
	protected Response<ArrayList<Friend>> getParseResult(
			NetworkResponse response, JSONObject dataObj) throws JSONException {
		ArrayList<Friend> friends = new ArrayList<Friend>();
		// A missing or JSON-null "list" yields an empty list.
		if (!dataObj.isNull("list")) {
			JSONArray array = dataObj.getJSONArray("list");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = (JSONObject) array.get(i);
				String uid = object.getString("uid");
				String phonenum = "";
				// Only phonenum is optional: if it is absent or JSON-null, the empty string is
				// kept. A missing uid, nick or exp throws JSONException and fails the whole parse.
				if (object.has("phonenum") && !object.isNull("phonenum")) {
					phonenum = object.getString("phonenum");
				}
				String nick = object.getString("nick");
				// exp must be convertible to an int, or getInt throws JSONException.
				int exp = object.getInt("exp");
				Friend friend = new Friend(uid, phonenum, nick, exp);
				friends.add(friend);
			}
		}
		return Response.success(friends,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
