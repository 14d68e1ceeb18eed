/*
 * Fetches a song list with a GET to HttpURLUtil.bestListSongURL() using the caller's params, and
 * turns the "music" array of the response's data object into Song objects, one per element in
 * array order. The handler receives the resulting list.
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

public class HttpBestListSongRequest extends HttpGetRequest<ArrayList<Song>> {

	public HttpBestListSongRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<Song>> resultHandler) {
		super(HttpURLUtil.bestListSongURL(), params, resultHandler);
	}
	
	@Override
	protected Response<ArrayList<Song>> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		ArrayList<Song> songArrayList = new ArrayList<Song>();
		
		// A missing or null "music" key is not an error; the result is then an empty list.
		if (!dataObj.isNull("music")) {
			JSONArray array = dataObj.getJSONArray("music");
			int size = array.length();
			for (int i=0;i<size;i++) {
				// Each element must be a JSON object.
				JSONObject object = (JSONObject)array.get(i);
				
				// These four keys are required; if one is missing, JSONException is thrown out of
				// the parse and no list is produced.
				String music_id = object.getString("music_id");
				String music_name = object.getString("music_name");
				String artist_id = object.getString("artist_id");
				String artist = object.getString("artist");
				String cover_path = "";
				if (object.has("cover_path")) {
					cover_path = object.getString("cover_path");
				}
				int music_type = 0;
				if (object.has("music_type")) {
					music_type = object.getInt("music_type");
				}
				int copyright = 1;
				if (object.has("hascopyright")) {
					copyright = object.getInt("hascopyright");
				}
				songArrayList.add(Song.newServerSong(music_id, music_name, artist_id, 
						artist, cover_path, copyright, music_type));
			}
		}
		return Response.success(songArrayList, HttpHeaderParser.parseCacheHeaders(response));
	}
}
