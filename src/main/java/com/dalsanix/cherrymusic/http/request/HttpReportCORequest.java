/*
 * Posts the given parameters to the URL from HttpURLUtil.getReportCrossoURL; the reply is not
 * read, and getParseResult returns null instead of a Response.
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

public class HttpReportCORequest extends HttpPostRequest<Void> {
    public HttpReportCORequest(List<BasicNameValuePair> params, OnHttpResultHandler<Void> resultHandler) {
        super(HttpURLUtil.getReportCrossoURL(), params, resultHandler);
    }

    @Override
    protected Response<Void> getParseResult(NetworkResponse response, JSONObject jsonObject) throws JSONException {
        return null;
    }
}
