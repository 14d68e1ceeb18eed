/*
 * Sends a POST to the batch-number endpoint and returns the values under "list" as strings.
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

public class HttpBatchNumberRequest extends HttpPostRequest<ArrayList<String>> {

    public HttpBatchNumberRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<String>> resultHandler) {
        super(HttpURLUtil.batchNumberURL(), params, resultHandler);
    }

    @Override
    protected Response<ArrayList<String>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<String> numbers = new ArrayList<>();

        // An absent or null list gives an empty result.
        if(!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();

            for (int i = 0; i < size; i++) {
                // String.valueOf accepts any element type, so the number 42 becomes "42" and a
                // string is kept as it is; no element is checked or skipped.
                numbers.add(String.valueOf(array.get(i)));
            }
        }

        return Response.success(numbers, HttpHeaderParser.parseCacheHeaders(response));
    }

}
