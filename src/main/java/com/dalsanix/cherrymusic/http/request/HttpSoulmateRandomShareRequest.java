/*
 * Asks the server, by GET to the random-share address, for one user and builds a Soulmate from the
 * reply's uid, nick, exp and optional dec fields. The result is returned through HttpGetRequest as
 * a Volley success response with header-based cache data.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Soulmate;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSoulmateRandomShareRequest extends HttpGetRequest<Soulmate> {

    public HttpSoulmateRandomShareRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Soulmate> resultHandler) {
        super(HttpURLUtil.soulmaterandomshareURL(), params, resultHandler);
    }

    @Override
    protected Response<Soulmate> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        // uid, nick and exp are required; a missing one throws JSONException and no Soulmate is
        // built.
        String uid = dataObj.getString("uid");
        String nick = dataObj.getString("nick");
        int exp = dataObj.getInt("exp");
        Integer[][] dec = null;
        // dec is null when absent, JSON null or empty. Otherwise each element must be an object
        // and becomes one [pos_id, dec_id] row, e.g. two elements give a table of two rows.
        if (!dataObj.isNull("dec")) {
            JSONArray decArray = dataObj.getJSONArray("dec");
            if (decArray != null && decArray.length() > 0)  {
                int size0 = decArray.length();
                dec = new Integer[size0][2];
                for (int i = 0; i < size0; i++) {
                    JSONObject decObject = (JSONObject) decArray.get(i);
                    dec[i] = new Integer[] { decObject.getInt("pos_id"), decObject.getInt("dec_id") };
                }
            }
        }

        Soulmate soulmate = new Soulmate(uid, nick, exp, dec);
        return Response.success(soulmate, HttpHeaderParser.parseCacheHeaders(response));
    }
}
