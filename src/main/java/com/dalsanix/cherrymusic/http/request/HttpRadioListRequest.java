/*
 * Fetches the radio station list with a GET request. Each object in the reply's "list" array
 * becomes a RadioItem with an id, name, optional nick, type, image and listen count, in array
 * order. A missing or null "list" gives an empty list, returned with Volley cache metadata from
 * the reply headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.RadioItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRadioListRequest extends HttpGetRequest<ArrayList<RadioItem>>
{

	public HttpRadioListRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<ArrayList<RadioItem>> resultHandler)
	{
		super(HttpURLUtil.radioListURL(), tParams, resultHandler);
	}

	@Override
	protected Response<ArrayList<RadioItem>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException
	{
		ArrayList<RadioItem> radioList = new ArrayList<RadioItem>();
		if (!dataObj.isNull("list"))
		{
			JSONArray listArray = dataObj.getJSONArray("list");
			int size = listArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject object = (JSONObject) listArray.get(i);
				// 解析数据
				int radio_id = object.getInt("radio_id");
				String radio_name = object.getString("radio_name");
				String nick = null;
				// has is true even when "nick" holds a JSON null, so nick stays null only when the
				// key is absent.
				if (object.has("nick"))
				{
					nick = object.getString("nick");
				}
				// radio_id, radio_name, radio_type, img and listen_count are required. Any missing
				// one throws JSONException and discards the whole list.
				int radio_type = object.getInt("radio_type");
				String img = object.getString("img");
				int listen_count = object.getInt("listen_count");
				radioList.add(new RadioItem(radio_id, radio_name, nick, radio_type, img,
						listen_count));
			}
		}
		return Response.success(radioList, HttpHeaderParser.parseCacheHeaders(response));
	}

}
