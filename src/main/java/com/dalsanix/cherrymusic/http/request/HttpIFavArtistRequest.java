/*
 * Fetches by GET from HttpURLUtil.iFavArtistListURL() and maps each object in the data object's
 * "list" array to a FavArtist holding an id, a name and a new flag.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.FavArtist;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpIFavArtistRequest extends HttpGetRequest<ArrayList<FavArtist>> {

	public HttpIFavArtistRequest(List<BasicNameValuePair> data,
			OnHttpResultHandler<ArrayList<FavArtist>> resultHandler) {
		super(HttpURLUtil.iFavArtistListURL(), data, resultHandler);
	}

	@Override
	protected Response<ArrayList<FavArtist>> getParseResult(
			NetworkResponse response, JSONObject dataObj) throws JSONException {
		ArrayList<FavArtist> favArtists = new ArrayList<FavArtist>();
		// An absent or JSON-null "list" gives an empty list.
		if (!dataObj.isNull("list")) {
			JSONArray array = dataObj.getJSONArray("list");
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject object = (JSONObject) array.get(i);
				// Unlike the song requests, artist_id is read as an int here; the name comes from
				// the "artist" key.
				int artist_id = object.getInt("artist_id");
				String name = object.getString("artist");
				// Only an isnew value of 1 sets the flag, so 0 and 2 both give false; a missing
				// isnew throws JSONException.
				boolean hasNew = object.getInt("isnew") == 1;
				FavArtist favArtist = new FavArtist(artist_id, name, hasNew);
				favArtists.add(favArtist);
			}
		}
		return Response.success(favArtists,
				HttpHeaderParser.parseCacheHeaders(response));
	}

}
