/*
 * Sends a GET request for a soulmate direct share and turns the data object into a Soulmate with a
 * phone number, nickname, exp value and an optional table of pos_id and dec_id pairs. phonenum,
 * nick and exp are required; exp must be an int.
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

public class HttpSoulmateDirectShareRequest extends HttpGetRequest<Soulmate> {
    public HttpSoulmateDirectShareRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Soulmate> resultHandler) {
        super(HttpURLUtil.soulmatedirectshareURL(), params, resultHandler);
    }

    @Override
    protected Response<Soulmate> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        String phonenum = dataObj.getString("phonenum");
        String nick = dataObj.getString("nick");
        int exp = dataObj.getInt("exp");


        // dec stays null when the key is missing, holds JSON null, or is an empty array; it is not
        // an empty table in those cases.
        Integer[][] dec = null;

        if (dataObj.has("dec") && !dataObj.isNull("dec")) {
            JSONArray decArray = dataObj.getJSONArray("dec");
            if (decArray != null && decArray.length() > 0) {
                // each row holds {pos_id, dec_id}
                dec = new Integer[decArray.length()][2];
                int size = decArray.length();
                // Rows keep the array's order; each entry must contain both pos_id and dec_id as
                // ints, otherwise JSONException is thrown.
                for (int i = 0; i < size; i++) {
                    JSONObject object = (JSONObject) decArray.get(i);
                    // Each row is replaced by a new two-element array, e.g. an entry with pos_id 3
                    // and dec_id 7 becomes {3, 7}.
                    dec[i] = new Integer[]{object.getInt("pos_id"), object.getInt("dec_id")};
                }
            }
        }

        Soulmate soulmate = new Soulmate(phonenum, nick, exp, dec);
        return Response.success(soulmate, HttpHeaderParser.parseCacheHeaders(response));
    }
}
