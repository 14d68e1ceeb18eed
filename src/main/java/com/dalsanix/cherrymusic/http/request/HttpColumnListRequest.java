/*
 * Retrieves the column list from HttpURLUtil.columnListURL() and maps each entry of the data
 * object's "list" array to a BestColumn that holds only its numeric id and its cover image.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.BestColumn;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpColumnListRequest extends HttpGetRequest<ArrayList<BestColumn>>{
	
	public HttpColumnListRequest(List<BasicNameValuePair> params, 
			OnHttpResultHandler<ArrayList<BestColumn>> resultHandler) {
		super(HttpURLUtil.columnListURL(), params, resultHandler);
	}
	
	@Override
	protected Response<ArrayList<BestColumn>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		ArrayList<BestColumn> list = new ArrayList<BestColumn>();
		
		// An absent or null "list" gives an empty result rather than an error.
		if (!dataObj.isNull("list")) {
			JSONArray array = dataObj.getJSONArray("list");
			int size = array.length();
			for (int i=0;i<size;i++) {
				JSONObject object = (JSONObject)array.get(i);
				
				// Both keys are required for every element, and column_id must be an int. For
				// example, {"column_id":5,"cover_img":"a.jpg"} becomes BestColumn(5, "a.jpg").
				int id = object.getInt("column_id");
				String img = object.getString("cover_img");
				
				list.add(new BestColumn(id, img));
			}
		}
		return Response.success(list, HttpHeaderParser.parseCacheHeaders(response));
	}
}
