/*
 * Fetches by GET from HttpURLUtil.getFirstPageURL() and turns the reply's data object into a list
 * of FirstPage entries, one for each element of its "list" array, each built from url, start, end
 * and size.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.FirstPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFirstPagesRequest extends
		HttpGetRequest<ArrayList<FirstPage>> {

	public HttpFirstPagesRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<ArrayList<FirstPage>> resultHandler) {
		super(HttpURLUtil.getFirstPageURL(), data, resultHandler);
	}

	@Override
	protected Response<ArrayList<FirstPage>> getParseResult(
			NetworkResponse response, JSONObject dataObj) throws JSONException {
		ArrayList<FirstPage> firstPages = new ArrayList<FirstPage>();
		// An absent or JSON-null "list" gives an empty list, not an error.
		if (!dataObj.isNull("list")) {
			JSONArray array = dataObj.getJSONArray("list");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				// Every element must be an object holding all four keys; a non-object throws
				// ClassCastException and a missing key throws JSONException, which fails the whole
				// parse.
				JSONObject object = (JSONObject) array.get(i);
				String url = object.getString("url");
				int start = object.getInt("start");
				int end = object.getInt("end");
				int size1 = object.getInt("size");
				FirstPage firstPage = new FirstPage(url, start, end, size1);
				firstPages.add(firstPage);
			}
		}
		return Response.success(firstPages,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
