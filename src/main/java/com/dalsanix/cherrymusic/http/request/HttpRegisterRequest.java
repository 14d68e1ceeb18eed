/*
 * Sends a POST request to the registration endpoint with the given parameters and, on success,
 * reads a token and a uid from the data object into a LoginResult.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.LoginResult;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRegisterRequest extends HttpPostRequest<LoginResult> {
    public HttpRegisterRequest(List<BasicNameValuePair> params, OnHttpResultHandler<LoginResult> resultHandler) {
        super(HttpURLUtil.registerURL(), params, resultHandler);
    }

    @Override
    protected Response<LoginResult> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {

        // Both keys are required; if either is missing, JSONException is thrown and no LoginResult
        // is built.
        String token = dataObj.getString("token");
        String uid = dataObj.getString("uid");

        return Response.success(new LoginResult(token,uid), HttpHeaderParser.parseCacheHeaders(response));
    }
}
