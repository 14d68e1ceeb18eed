/*
 * Posts a JSON string built by the caller to HttpURLUtil.eventURL(), sending the raw text as the
 * request body instead of name/value pairs.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.utils.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpEventRequest extends HttpPostRequest<Void> {
	private String jsonStr;

	public HttpEventRequest(String jsonStr,
			OnHttpResultHandler<Void> resultHandler) {
		// The parent gets no pairs, because getBody supplies the whole body.
		super(HttpURLUtil.eventURL(), null, resultHandler);
		this.jsonStr = jsonStr;
		LogHelper.trace("json=" + jsonStr);
	}

	@Override
	public byte[] getBody() {
		// jsonStr must not be null, or building the body throws.
		return jsonStr.getBytes();
	}

	@Override
	protected Response<Void> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		return null;
	}

}
