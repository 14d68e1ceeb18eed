/*
 * Fetches songs by GET from HttpURLUtil.iLikeListURL() and turns each object of the data object's
 * "list" array into a Song through Song.newServerSong, in array order, using the same per-song
 * rules as HttpGetReCommendRequest.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpILikeListRequest extends HttpGetRequest<ArrayList<Song>> {

	public HttpILikeListRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		super(HttpURLUtil.iLikeListURL(), data, resultHandler);
	}

	@Override
	protected Response<ArrayList<Song>> getParseResult(
			NetworkResponse response, JSONObject dataObj) throws JSONException {
		ArrayList<Song> songArrayList = new ArrayList<Song>();
		// An absent or JSON-null "list" yields an empty list.
		if (!dataObj.isNull("list")) {
			JSONArray array = dataObj.getJSONArray("list");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = (JSONObject) array.get(i);
				// Every element needs music_id, music_name, artist_id and artist; if one is
				// missing, JSONException is thrown and no partial list is returned.
				String music_id = object.getString("music_id");
				String music_name = object.getString("music_name");
				String artist_id = object.getString("artist_id");
				String artist = object.getString("artist");
				// Optional keys fall back for each song: an empty cover_path, music_type 0 and
				// hascopyright 1. For example, an element holding only the four required keys
				// gives type 0 with hascopyright 1.
				String cover_path = "";
				if (object.has("cover_path")) {
					cover_path = object.getString("cover_path");
				}
				int music_type = 0;
				if (object.has("music_type")) {
					music_type = object.getInt("music_type");
				}
				int hascopyright = 1;
				if (object.has("hascopyright")) {
					hascopyright = object.getInt("hascopyright");
				}
				// hascopyright is passed before music_type.
				Song song = Song.newServerSong(music_id, music_name, artist_id,
						artist, cover_path, hascopyright, music_type);
				songArrayList.add(song);
			}
		}
		return Response.success(songArrayList,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
