/*
 * Builds the GET request for the add-friend endpoint and turns its data object into a Friend.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Friend;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpAddFriendRequest extends HttpGetRequest<Friend> {

    public HttpAddFriendRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Friend> resultHandler) {
        super(HttpURLUtil.addFriendURL(), params, resultHandler);
    }

    /**
     * uid, phonenum, nick and the integer exp are all required; a missing key throws JSONException
     * instead of producing a partial Friend. Volley's HttpHeaderParser derives the cache entry
     * from the raw response headers.
     */
    @Override
    protected Response<Friend> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        String uid = dataObj.getString("uid");
        String phonenum = dataObj.getString("phonenum");
        String nick = dataObj.getString("nick");
        int exp = dataObj.getInt("exp");

        Friend friend = new Friend(uid, phonenum, nick, exp);

        return Response.success(friend, HttpHeaderParser.parseCacheHeaders(response));
    }

}
