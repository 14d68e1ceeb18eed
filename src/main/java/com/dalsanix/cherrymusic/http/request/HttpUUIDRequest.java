/*
 * Requests a uuid string by GET and returns the reply's "uuid" field as a Volley success response
 * with header-based cache data.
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

public class HttpUUIDRequest extends HttpGetRequest<String> {

    public HttpUUIDRequest(List<BasicNameValuePair> params, OnHttpResultHandler<String> resultHandler) {
        super(HttpURLUtil.uuidURL(), params, resultHandler);
    }

    @Override
    protected Response<String> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        // The key is required: if it is missing, getString throws JSONException and no response is
        // built.
        String uuid = dataObj.getString("uuid");

        return Response.success(uuid, HttpHeaderParser.parseCacheHeaders(response));
    }
}
