/*
 * Builds a radio play list from a GET reply that has two optional song arrays. "top" songs are
 * parsed in order straight into the result. "random" songs go into a separate list, which is
 * passed through ListUtil.randomList and appended after them. loadArray does the per-song parsing
 * for both arrays and treats a null array as empty.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRadioMusicRequest extends HttpGetRequest<ArrayList<Song>>
{

	public HttpRadioMusicRequest(List<BasicNameValuePair> tParams,
			OnHttpResultHandler<ArrayList<Song>> resultHandler)
	{
		super(HttpURLUtil.radioMusicURL(), tParams, resultHandler);
	}

	@Override
	protected Response<ArrayList<Song>> getParseResult(NetworkResponse response, JSONObject dataObj)
			throws JSONException
	{
		ArrayList<Song> songArrayList = new ArrayList<Song>();
		ArrayList<Song> latter = new ArrayList<Song>();

		JSONArray topArray = null, randomArray = null;
		// Both has and isNull are checked, and an absent or null array leaves the reference null,
		// which loadArray skips.
		if (dataObj.has("top") && !dataObj.isNull("top"))
		{
			topArray = dataObj.getJSONArray("top");
		}
		if (dataObj.has("random") && !dataObj.isNull("random"))
		{
			randomArray = dataObj.getJSONArray("random");
		}
		this.loadArray(topArray, songArrayList);
		this.loadArray(randomArray, latter);

		// 往songArrayList里面添加随机歌曲列表
		if (latter.size() > 0)
		{
			// 加入一首作为分割视图
			if (songArrayList.size() > 0)
			{
				songArrayList.add(new Song("-1", null, null, null, null, 1, -1, -1, false));
			}

			latter = ListUtil.randomList(latter);
			songArrayList.addAll(latter);
		}
		return Response.success(songArrayList, HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * Appends one server song per array object. music_id, music_name, artist_id and artist are
	 * required, while cover_path defaults to an empty string, music_type to 0 and hascopyright to
	 * 1 when absent.
	 */
	private void loadArray(JSONArray array, ArrayList<Song> targetList) throws JSONException
	{
		if (array != null)
		{
			int size = array.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject object = (JSONObject) array.get(i);

				String music_id = object.getString("music_id");
				String music_name = object.getString("music_name");
				String artist_id = object.getString("artist_id");
				String artist = object.getString("artist");
				String cover_path = "";
				if (object.has("cover_path"))
				{
					cover_path = object.getString("cover_path");
				}

				int music_type = 0;
				if (object.has("music_type"))
				{
					music_type = object.getInt("music_type");
				}

				int copyright = 1;
				if (object.has("hascopyright"))
				{
					copyright = object.getInt("hascopyright");
				}
				targetList.add(Song.newServerSong(music_id, music_name, artist_id, artist,
						cover_path, copyright, music_type));
			}
		}
	}

}
