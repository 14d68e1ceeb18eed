/*
 * Loads the zan Crossover entries with a GET request and turns each element of the reply's "list"
 * array into a MyZanCrossover holding an id string and a creation time. The list keeps the array's
 * order and is returned in a Volley success response with cache headers parsed from the reply.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.MyZanCrossover;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMyZanCORequest extends HttpGetRequest<ArrayList<MyZanCrossover>>
{

	public HttpMyZanCORequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<ArrayList<MyZanCrossover>> resultHandler)
	{
		super(HttpURLUtil.getMyZanCrossURL(), tParams, resultHandler);
	}

	@Override
	protected Response<ArrayList<MyZanCrossover>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException
	{
		// isNull is true both for a missing key and for a JSON null, so either case gives an empty
		// list rather than null.
		ArrayList<MyZanCrossover> zanCoList = new ArrayList<MyZanCrossover>();
		if (!dataObj.isNull("list"))
		{
			JSONArray coArray = dataObj.getJSONArray("list");
			int size = coArray.length();
			for (int i = 0; i < size; i++)
			{
				// Each array element must be a JSON object, because any other value makes this
				// cast throw ClassCastException.
				JSONObject object = (JSONObject) coArray.get(i);
				// 解析数据
				String timeline_id = object.getString("uid");
				int create_time = object.getInt("create_time");
				zanCoList.add(new MyZanCrossover(timeline_id, create_time));
			}
		}
		return Response.success(zanCoList,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
