/*
 * Requests the barrage count and returns the integer under "count" as the result.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpBarrageCountRequest extends HttpGetRequest<Integer> {

    public HttpBarrageCountRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Integer> resultHandler) {
        super(HttpURLUtil.barrageCountURL(), params, resultHandler);
    }

    /**
     * count is required; if it is missing or cannot be read as an int, getInt throws
     * JSONException. The int is boxed to Integer for the response.
     */
    @Override
    protected Response<Integer> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        int count = dataObj.getInt("count");

        return Response.success(count, HttpHeaderParser.parseCacheHeaders(response));
    }
}
