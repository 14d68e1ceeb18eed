/*
 * Loads one column's content from HttpURLUtil.columnContentURL(). The result has two parts: header
 * fields (titles, artist, image, issue id and description) and a list of songs as DescSong items,
 * each of which carries a per-song description. Both parts are combined into one ColumnContent for
 * the handler.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.ColumnContent;
import com.dalsanix.cherrymusic.models.DescSong;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpColumnContentRequest extends HttpGetRequest<ColumnContent> {

	public HttpColumnContentRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ColumnContent> resultHandler) {
		super(HttpURLUtil.columnContentURL(), params, resultHandler);
	}
	
	@Override
	protected Response<ColumnContent> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		
		// These seven header fields are mandatory; a missing one, or an issue_id that is not an
		// integer, throws JSONException and no ColumnContent is built.
		String title = dataObj.getString("title");
		String subtitle = dataObj.getString("subtitle");
		String artist_name = dataObj.getString("artist_name");
		String artist_sub = dataObj.getString("artist_sub");
		String img = dataObj.getString("img");
		int issue_id = dataObj.getInt("issue_id");
		String colum_desc = dataObj.getString("colum_desc");
		
		ArrayList<DescSong> songArrayList = new ArrayList<DescSong>();
		// Without a "music_list", or with it null, the column still parses and has an empty song
		// list.
		if (!dataObj.isNull("music_list")) {
			JSONArray array = dataObj.getJSONArray("music_list");
			int size = array.length();
			for (int i=0;i<size;i++) {
				// Songs are read in array order, one DescSong per element. Each element must be a
				// JSON object carrying music_id, music_name, artist_id and artist.
				JSONObject object = (JSONObject)array.get(i);
				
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
				String music_desc = "";
				if (object.has("music_desc")) {
					music_desc = object.getString("music_desc");
				}
				int copyright = 1;
				if (object.has("hascopyright")) {
					copyright = object.getInt("hascopyright");
				}
				songArrayList.add(DescSong.newServerSong(music_id, music_name, artist_id, 
						artist, cover_path, copyright, music_type, music_desc));
			}
		}
		ColumnContent columnContent = new ColumnContent(title, subtitle, artist_name, artist_sub, img, issue_id, colum_desc, songArrayList);
		
		return Response.success(columnContent, HttpHeaderParser.parseCacheHeaders(response));
	}
	
}
