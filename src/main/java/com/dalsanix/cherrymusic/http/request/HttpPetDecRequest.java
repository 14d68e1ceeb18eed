/*
 * Fetches the pet's decoration slots with a GET request and returns them as an n-by-2 Integer
 * table. There is one row per entry of the reply's "dec" array, with column 0 holding pos_id and
 * column 1 holding dec_id.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPetDecRequest extends HttpGetRequest<Integer[][]>
{

	public HttpPetDecRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<Integer[][]> resultHandler)
	{
		super(HttpURLUtil.petDecURL(), tParams, resultHandler);
	}

	@Override
	protected Response<Integer[][]> getParseResult(NetworkResponse response, JSONObject dataObj)
			throws JSONException
	{
		// Unlike the list requests, a missing or null "dec" gives a null table rather than an
		// empty one.
		Integer[][] decIdArray = null;
		if (!dataObj.isNull("dec"))
		{
			JSONArray decArray = dataObj.getJSONArray("dec");
			// Array.newInstance with dimensions {n, 2} creates an Integer[n][2], so the cast
			// holds. For example, dec [{pos_id:2, dec_id:7}] gives {{2, 7}}.
			decIdArray = (Integer[][]) Array.newInstance(Integer.class,
					new int[]
					{ decArray.length(), 2 });
			int size = decArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject object = (JSONObject) decArray.get(i);
				// 解析数据
				int pos_id = object.getInt("pos_id");
				int dec_id = object.getInt("dec_id");
				decIdArray[i][0] = pos_id;
				decIdArray[i][1] = dec_id;
			}
		}
		return Response.success(decIdArray, HttpHeaderParser.parseCacheHeaders(response));
	}

}
