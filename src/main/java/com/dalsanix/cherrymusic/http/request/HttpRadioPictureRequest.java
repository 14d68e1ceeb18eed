/*
 * Fetches radio pictures with a GET request and turns each object in the reply's "picture" array
 * into a RadioPicture holding an id and a URL, in array order. The list is wrapped in a Volley
 * success response with cache metadata from the reply headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.RadioPicture;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRadioPictureRequest extends HttpGetRequest<ArrayList<RadioPicture>>
{

	public HttpRadioPictureRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<ArrayList<RadioPicture>> resultHandler)
	{
		super(HttpURLUtil.radioPictureURL(), tParams, resultHandler);
	}

	@Override
	protected Response<ArrayList<RadioPicture>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException
	{
		ArrayList<RadioPicture> picArrayList = new ArrayList<RadioPicture>();
		// A missing or null "picture" key leaves the list empty rather than null.
		if (!dataObj.isNull("picture"))
		{
			JSONArray picArray = dataObj.getJSONArray("picture");
			if (picArray != null)
			{
				int size = picArray.length();
				for (int i = 0; i < size; i++)
				{
					JSONObject object = (JSONObject) picArray.get(i);

					// Both pic_id and url are required, and getString throws JSONException for a
					// missing key, which abandons the whole list.
					String pic_id = object.getString("pic_id");
					String url = object.getString("url");

					picArrayList.add(new RadioPicture(pic_id, url));
				}
			}
		}
		return Response.success(picArrayList, HttpHeaderParser.parseCacheHeaders(response));
	}

}
