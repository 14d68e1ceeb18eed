/*
 * Fetches the pet with a GET request and builds a Pet from the reply's "name" string and "exp"
 * integer. The result is wrapped in a Volley success response with cache metadata parsed from the
 * reply headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Pet;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPetRequest extends HttpGetRequest<Pet>
{

	public HttpPetRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<Pet> resultHandler)
	{
		super(HttpURLUtil.petURL(), tParams, resultHandler);
	}

	@Override
	protected Response<Pet> getParseResult(NetworkResponse response, JSONObject dataObj)
			throws JSONException
	{
		// Both keys are required, and a missing or mistyped one throws JSONException before any
		// Pet is created.
		String name = dataObj.getString("name");
		int exp = dataObj.getInt("exp");
		Pet pet = new Pet(name, exp);
		return Response.success(pet, HttpHeaderParser.parseCacheHeaders(response));
	}

}
