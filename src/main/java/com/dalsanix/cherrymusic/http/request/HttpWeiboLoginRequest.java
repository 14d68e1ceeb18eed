/*
 * Posts the given parameters to the Weibo login address and turns the reply's token and uid into a
 * LoginResult. The result is returned as a Volley success response with header-based cache data.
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

public class HttpWeiboLoginRequest extends HttpPostRequest<LoginResult> {

    public HttpWeiboLoginRequest(List<BasicNameValuePair> params, OnHttpResultHandler<LoginResult> resultHandler) {
        super(HttpURLUtil.loginWeiboURL(), params, resultHandler);
    }

    @Override
    protected Response<LoginResult> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        // Both keys are required; if either is absent, JSONException is thrown before a
        // LoginResult exists. They are passed to the constructor in the order token, uid.
        String token = dataObj.getString("token");
        String uid = dataObj.getString("uid");

        return Response.success(new LoginResult(token, uid), HttpHeaderParser.parseCacheHeaders(response));
    }

}
