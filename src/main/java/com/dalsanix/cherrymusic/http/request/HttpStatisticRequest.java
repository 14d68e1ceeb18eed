/*
 * Sends a GET with the given parameters to the statistic address, where only the call matters and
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

public class HttpStatisticRequest extends HttpGetRequest<Void> {

    public HttpStatisticRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Void> resultHandler) {
        super(HttpURLUtil.statisticURL(), params, resultHandler);
    }

    @Override
    protected Response<Void> getParseResult(NetworkResponse response, JSONObject jsonObject) throws JSONException {
        return null;
    }
}
