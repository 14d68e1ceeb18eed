/*
 * Fetches barrage messages and turns each element of "list" into a Barrage, keeping the server's
 * order.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Barrage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpBarrageListRequest extends HttpGetRequest<ArrayList<Barrage>> {

    public HttpBarrageListRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<Barrage>> resultHandler) {
        super(HttpURLUtil.getBarrageListURL(), params, resultHandler);
    }

    @Override
    protected Response<ArrayList<Barrage>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Barrage> barrages = new ArrayList<>();

        // A missing or null list gives an empty result rather than an error.
        if (!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");

            int size = array.length();

            for (int i = 0; i < size; i ++) {
                JSONObject object = (JSONObject) array.get(i);

                // timeoffset, nick and message are all required in each element; any missing key
                // fails the whole response with JSONException.
                int timeOffset = object.getInt("timeoffset");
                String nick = object.getString("nick");
                String message = object.getString("message");

                barrages.add(new Barrage(timeOffset, nick, message));
            }
        }

        return Response.success(barrages, HttpHeaderParser.parseCacheHeaders(response));
    }
}
