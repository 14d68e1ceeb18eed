/*
 * Fetches the top content page by GET and builds one TopContent from seven required text fields
 * and an optional song list. Each song is created through Song.newServerSong with the same
 * required keys and defaults as the soulmate feed parser. The result is returned as a Volley
 * success response with cache data from the reply headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.TopContent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTopContentRequest  extends HttpGetRequest<TopContent> {

    public HttpTopContentRequest(List<BasicNameValuePair> params, OnHttpResultHandler<TopContent> resultHandler) {
        super(HttpURLUtil.topContentURL(), params, resultHandler);
    }

    @Override
    protected Response<TopContent> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        // All seven text fields are required; if any is missing, getString throws JSONException
        // and no TopContent is produced.
        String top_img = dataObj.getString("top_img");
        String title = dataObj.getString("title");
        String subtitle = dataObj.getString("subtitle");
        String mid_img = dataObj.getString("mid_img");
        String desc1 = dataObj.getString("desc1");
        String desc1_sub = dataObj.getString("desc1_sub");
        String desc2 = dataObj.getString("desc2");

        ArrayList<Song> songArrayList = new ArrayList<Song>();
        // A missing or JSON-null music_list leaves songArrayList empty, so TopContent receives a
        // list, never null.
        if (!dataObj.isNull("music_list")) {
            JSONArray array = dataObj.getJSONArray("music_list");
            int size = array.length();
            for (int i=0; i<size; i++) {
                // Each song element must be a JSON object, else ClassCastException. music_id,
                // music_name, artist_id and artist must be present, or JSONException is thrown.
                JSONObject object = (JSONObject) array.get(i);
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

                songArrayList.add(Song.newServerSong(music_id, music_name, artist_id, artist, cover_path, copyright, music_type));
            }
        }

        TopContent topContent = new TopContent(top_img, title, subtitle, mid_img, desc1, desc1_sub, desc2, songArrayList);

        return Response.success(topContent, HttpHeaderParser.parseCacheHeaders(response));
    }
}
