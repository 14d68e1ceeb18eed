/*
 * Sends the given parameters as a POST to the suggestion address, where only the call matters and
 * no reply value is produced.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSuggestionRequest extends HttpPostRequest<Void> {

    public HttpSuggestionRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Void> resultHandler) {
        super(HttpURLUtil.getSuggestionURL(), params, resultHandler);
    }

    @Override
    protected Response<Void> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        return null;
    }
}
