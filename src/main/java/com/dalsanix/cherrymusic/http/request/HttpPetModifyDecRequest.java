/*
 * Sends the given parameters as a form-encoded POST to the decoration modify URL through
 * HttpPostRequest. getParseResult ignores both the reply and its JSON object and returns null, so
 * no parsed value is built here.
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

public class HttpPetModifyDecRequest extends HttpPostRequest<Void>
{

	public HttpPetModifyDecRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<Void> resultHandler)
	{
		super(HttpURLUtil.petModifyDecURL(), tParams, resultHandler);
	}


	@Override
	protected Response<Void> getParseResult(NetworkResponse tResponse, JSONObject tJSONObject)
			throws JSONException
	{
		return null;
	}

}
