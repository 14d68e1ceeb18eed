/*
 * Loads one crossover's detail and reads two results from the same data object. The first is a
 * CrossoverDetail holding a deleted flag, a video, a song and an ordered list of picture/text
 * entries; the second is a Crossover from JsonUtil.getCrossover. Both are wrapped in a
 * ResultCOInfo for the handler.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.Json.JsonUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverDetail;
import com.dalsanix.cherrymusic.models.CrossoverDetailContent;
import com.dalsanix.cherrymusic.models.ResultCOInfo;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCrossoverDetailRequest extends HttpGetRequest<ResultCOInfo> {

	public HttpCrossoverDetailRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ResultCOInfo> resultHandler) {
		super(HttpURLUtil.getCrossoDetailURL(), params, resultHandler);
	}
	
	@Override
	protected Response<ResultCOInfo> getParseResult(NetworkResponse response,
			JSONObject dataObj) throws JSONException {
		
		CrossoverDetail detail;
		// These stay at their empty defaults unless the not-deleted branch fills them, so a
		// deleted crossover gives a detail with null video, song and pics.
		boolean deleted = false;
		String video = null;
		Song song = null;
		ArrayList<CrossoverDetailContent> pics = null;
		// A non-null "deleted" key means that only the flag is read. A value of 1 gives true and
		// any other integer gives false, and in both cases the media fields are skipped.
		if (!dataObj.isNull("deleted")) {
			int flag = dataObj.getInt("deleted");
			deleted = (flag==1?true:false);
		} else {
			if (!dataObj.isNull("music_info")) {
				JSONObject music = dataObj.getJSONObject("music_info");
				String music_id = music.getString("music_id");
				String music_name = music.getString("music_name");
				String artist_id = music.getString("artist_id");
				String artist = music.getString("artist");
				String cover_path = "";
				if (music.has("cover_path")) {
					cover_path = music.getString("cover_path");
				}
				int music_type = 0;
				if (music.has("music_type")) {
					music_type = music.getInt("music_type");
				}
				int copyright = 1;
				if (music.has("hascopyright")) {
					copyright = music.getInt("hascopyright");
				}
				song = Song.newServerSong(music_id, music_name, artist_id, 
						artist, cover_path, copyright, music_type);
			}
			
			if (!dataObj.isNull("video")) {
				video = dataObj.getString("video");
			}
			pics = new ArrayList<CrossoverDetailContent>();
			// When both cover and title are present they become the first entry, ahead of every
			// item from "pics".
			if (!dataObj.isNull("cover") && !dataObj.isNull("title")) {
				String cover = dataObj.getString("cover");
				String title = dataObj.getString("title");
				pics.add(new CrossoverDetailContent(cover, title));
			}
			
			if (!dataObj.isNull("pics")) {
				JSONArray array = dataObj.getJSONArray("pics");
				int size = array.length();
				for (int i=0;i<size;i++) {
					// Each pics element must be an object with both pic and pic_text.
					JSONObject object = (JSONObject)array.get(i);
					
					String pic = object.getString("pic");
					String picText = object.getString("pic_text");
					
					pics.add(new CrossoverDetailContent(pic, picText));
				}
			}
		}
		detail = new CrossoverDetail(deleted, video, song, pics);
		
		// This runs whether or not the crossover is deleted, so getCrossover always receives the
		// full data object.
		Crossover crossover = JsonUtil.getCrossover(dataObj);
		
		return Response.success(new ResultCOInfo(detail, crossover), HttpHeaderParser.parseCacheHeaders(response));
	}
}
