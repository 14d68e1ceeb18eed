/*
 * Fetches by GET from HttpURLUtil.iFavListURL() and maps each object in the data object's "list"
 * array to a Selection built from best_id, title, content and img.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Selection;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpIFavListRequest extends HttpGetRequest<ArrayList<Selection>> {

	public HttpIFavListRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<ArrayList<Selection>> resultHandler) {
		super(HttpURLUtil.iFavListURL(), data, resultHandler);
	}

	@Override
	protected Response<ArrayList<Selection>> getParseResult(
			NetworkResponse response, JSONObject dataObj) throws JSONException {
		ArrayList<Selection> selections = new ArrayList<Selection>();
		// An absent or JSON-null "list" returns an empty list.
		if (!dataObj.isNull("list")) {
			JSONArray array = dataObj.getJSONArray("list");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = (JSONObject) array.get(i);
				// All four keys are required in every element; one missing key throws
				// JSONException and the whole parse fails.
				int best_id = object.getInt("best_id");
				String title = object.getString("title");
				String content = object.getString("content");
				String img = object.getString("img");
				// The reply supplies nothing for the fifth Selection argument, so every entry gets
				// -1 there.
				Selection selection = new Selection(best_id, title, content,
						img, -1);
				selections.add(selection);
			}
		}
		return Response.success(selections,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
