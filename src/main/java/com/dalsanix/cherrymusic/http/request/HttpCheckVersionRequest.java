/*
 * Asks HttpURLUtil.checkVersionURL() for version information and builds a single Version from the
 * version, update, url and desc fields of the data object.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Version;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCheckVersionRequest extends HttpGetRequest<Version> {

	public HttpCheckVersionRequest(List<BasicNameValuePair> params, OnHttpResultHandler<Version> resultHandler) {
		super(HttpURLUtil.checkVersionURL(), params, resultHandler);
	}

	@Override
	protected Response<Version> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		// All four keys are required and update must be an integer. A missing or mistyped field
		// throws JSONException rather than producing a partial Version.
		String version = dataObj.getString("version");	
		int update = dataObj.getInt("update");
        String url = dataObj.getString("url");
        String desc = dataObj.getString("desc");
        Version versionInfo = new Version(version, update, url, desc);
        return Response.success(versionInfo, HttpHeaderParser.parseCacheHeaders(response));
	}
	
}
