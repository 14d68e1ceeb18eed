/*
 * Fetches one song's details by GET from HttpURLUtil.getMusicInfoURL() and builds a single Song
 * from the data object itself, not from a list.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Song;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetMusicInfoRequest extends HttpGetRequest<Song> {

	public HttpGetMusicInfoRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<Song> resultHandler) {
		super(HttpURLUtil.getMusicInfoURL(), data, resultHandler);
	}

	@Override
	protected Response<Song> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		// These four keys are required; a missing one throws JSONException.
		String music_id = dataObj.getString("music_id");
		String music_name = dataObj.getString("music_name");
		String artist_id = dataObj.getString("artist_id");
		String artist = dataObj.getString("artist");
		String cover_path = "";
		if (dataObj.has("cover_path")) {
			cover_path = dataObj.getString("cover_path");
		}
		// Absent optional keys fall back to defaults: an empty cover_path, music_type 0 and
		// hascopyright 1. For example, a reply with only the four required keys gives a Song of
		// type 0 with hascopyright 1.
		int music_type = 0;
		if (dataObj.has("music_type")) {
			music_type = dataObj.getInt("music_type");
		}
		int hascopyright = 1;
		if (dataObj.has("hascopyright")) {
			hascopyright = dataObj.getInt("hascopyright");
		}
		// hascopyright is passed before music_type in this call.
		Song song = Song.newServerSong(music_id, music_name, artist_id, artist,
				cover_path, hascopyright, music_type);
		return Response.success(song,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
