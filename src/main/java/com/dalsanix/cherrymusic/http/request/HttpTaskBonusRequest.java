/*
 * Sends a GET to the task bonus address and turns the reply's integer "finished" into a Boolean
 * for the handler.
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

public class HttpTaskBonusRequest extends HttpGetRequest<Boolean> {

    public HttpTaskBonusRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Boolean> resultHandler) {
        super(HttpURLUtil.taskBonusURL(), params, resultHandler);
    }

    @Override
    protected Response<Boolean> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        // Only finished == 2 yields true; 0, 1 or any other value yields false. A missing key
        // throws JSONException instead.
        boolean allFinished = false;
        int finished = dataObj.getInt("finished");
        if (finished == 2) {
            allFinished = true;
        }

        return Response.success(allFinished, HttpHeaderParser.parseCacheHeaders(response));
    }
}
