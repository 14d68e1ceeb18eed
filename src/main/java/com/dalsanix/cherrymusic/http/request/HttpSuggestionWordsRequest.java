/*
 * Requests suggestion words by GET and returns them as a list of strings taken from the reply's
 * "list" array. The list is wrapped in a Volley success response with header-based cache data.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSuggestionWordsRequest extends HttpGetRequest<ArrayList<String>> {

    public HttpSuggestionWordsRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<String>> resultHandler) {
        super(HttpURLUtil.getSuggestionWordURL(), params, resultHandler);
    }

    @Override
    protected Response<ArrayList<String>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        // An absent or JSON-null "list" yields an empty list, never null.
        if (!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                // String.valueOf accepts any element type: a number 42 becomes "42", a nested
                // object becomes its JSON text, and a JSON null element becomes the string "null".
                String word = String.valueOf(array.get(i));
                list.add(word);
            }
        }

        return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
    }
}
