/*
 * Loads the pet's decoration level catalogue with a GET request and flattens it into one list.
 * getParseResult reads an optional URL prefix, then parses each entry of "dic" through
 * getPetDecLevel and each entry of "dic_special" through getSpecialLevel. Normal entries are
 * appended before special ones. Both helpers share the same prefix and one query timestamp taken
 * per response, and they put the prefix in front of the icon, img and gifzip paths.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.PetDecLevel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPetDecLevelRequest extends HttpGetRequest<ArrayList<PetDecLevel>>
{

	public HttpPetDecLevelRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<ArrayList<PetDecLevel>> resultHandler)
	{
		super(HttpURLUtil.petDecLevelURL(), tParams, resultHandler);
	}

	@Override
	protected Response<ArrayList<PetDecLevel>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException
	{
		ArrayList<PetDecLevel> levelList = new ArrayList<PetDecLevel>();
		// This is seconds since the epoch, read once so that every level built from this response
		// carries the same value.
		int query_time = (int) (System.currentTimeMillis() / 1000);
		// 1.全局前缀加载
		String url_path = "";
		if (!dataObj.isNull("url_path"))
		{
			url_path = dataObj.getString("url_path");
		}

		// 2.普通饰品加载
		JSONArray decArray;
		// A missing or null "dic" just skips the normal entries, so the list may end up empty but
		// is never null.
		if (!dataObj.isNull("dic"))
		{
			decArray = dataObj.getJSONArray("dic");
			int size = decArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject object = (JSONObject) decArray.get(i);
				PetDecLevel level = this.getPetDecLevel(url_path, query_time, object);
				levelList.add(level);
			}
		}

		// 3.特殊饰品加载
		JSONArray specialArray;
		// Special entries are appended after all normal ones, so the list order is dic and then
		// dic_special, each in array order.
		if (!dataObj.isNull("dic_special"))
		{
			specialArray = dataObj.getJSONArray("dic_special");
			int size = specialArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject object = (JSONObject) specialArray.get(i);
				PetDecLevel specialLevel = this.getSpecialLevel(url_path, query_time, object);
				levelList.add(specialLevel);
			}
		}

		return Response.success(levelList, HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * Builds a normal level. pos_id, dec_id, order_id, name, desc, icon, img and exp are required,
	 * and a missing one throws JSONException.
	 */
	private PetDecLevel getPetDecLevel(String url_path, int query_time, JSONObject object)
			throws JSONException
	{
		// 解析普通饰品数据
		int pos_id = object.getInt("pos_id");
		int dec_id = object.getInt("dec_id");
		int order_id = object.getInt("order_id");
		String name = object.getString("name");
		String desc = object.getString("desc");
		String icon = url_path + object.getString("icon");
		String img = url_path + object.getString("img");
		int exp = object.getInt("exp");
		// gifzip and module stay null when they are absent or JSON null. Only gifzip gets the
		// prefix; module is kept as sent.
		String gifzip = null;
		if (!object.isNull("gifzip"))
		{
			gifzip = url_path + object.getString("gifzip");
		}
		String module = null;
		if (!object.isNull("module"))
		{
			module = object.getString("module");
		}
		return PetDecLevel.newLevelType(query_time, pos_id, dec_id, order_id, name,
				desc, icon, img, exp, module, gifzip, true);
	}

	/**
	 * Builds a special level from the same required fields as getPetDecLevel, except that exp is
	 * replaced by an optional expiry.
	 */
	private PetDecLevel getSpecialLevel(String url_path, int query_time, JSONObject object)
			throws JSONException
	{
		// 解析特殊饰品数据
		int pos_id = object.getInt("pos_id");
		int dec_id = object.getInt("dec_id");
		int order_id = object.getInt("order_id");
		String name = object.getString("name");
		String desc = object.getString("desc");
		String icon = url_path + object.getString("icon");
		String img = url_path + object.getString("img");
		// expire defaults to -1 when the key is absent. valid is 0 only for an expire of exactly
		// 0, so 0 gives valid 0, while -1 or any other value gives valid 1.
		int expire = -1;
		if (object.has("expire"))
		{
			expire = object.getInt("expire");
		}
		int valid = expire == 0 ? 0 : 1;
		String gifzip = null;
		if (!object.isNull("gifzip"))
		{
			gifzip = url_path + object.getString("gifzip");
		}
		String module = null;
		if (!object.isNull("module"))
		{
			module = object.getString("module");
		}
		return PetDecLevel.newSpecialType(query_time, pos_id, dec_id, order_id, name,
				desc, icon, img, expire, valid, module, gifzip, true);
	}

}
