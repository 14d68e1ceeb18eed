/*
 * Sends a GET request to the main ranking endpoint and parses two independent arrays from the data
 * object: "musics" into songs and "artists" into singers. Both lists go into a single RankMain. A
 * missing or JSON-null array leaves its list empty, while a missing required field inside any
 * entry throws JSONException and fails the whole parse.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.RankMain;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRankMainRequest extends HttpGetRequest<RankMain> {
    public HttpRankMainRequest(List<BasicNameValuePair> params, OnHttpResultHandler<RankMain> resultHandler) {
        super(HttpURLUtil.rankMainURL(), params, resultHandler);
    }
    @Override
    protected Response<RankMain> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Song> songs=new ArrayList<>();
        ArrayList<Singer> singers=new ArrayList<>();
        if (!dataObj.isNull("musics"))
        {
            JSONArray array=dataObj.getJSONArray("musics");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) array.get(i);

                // music_id, music_name, artist_id and artist are required; a missing one throws
                // JSONException.
                String music_id=object.getString("music_id");
                String music_name=object.getString("music_name");
                String artist_id = object.getString("artist_id");
                String artist_name = object.getString("artist");
                // Optional fields take defaults only when their key is absent: cover "",
                // music_type 0, hascopyright 1.
                String cover = "";
                if (object.has("cover_path")) {
                    cover = object.getString("cover_path");
                }
                int music_type = 0;
                if (object.has("music_type")) {
                    music_type =object.getInt("music_type");
                }
                int copyright = 1;
                if (object.has("hascopyright")) {
                    copyright = object.getInt("hascopyright");
                }

                songs.add(Song.newServerSong(music_id,music_name,
                        artist_id,artist_name,cover,copyright,music_type));
            }
        }

        if (!dataObj.isNull("artists"))
        {
            JSONArray array=dataObj.getJSONArray("artists");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) array.get(i);

                // Each artist entry needs both "artist" and "artist_id".
                String artist_name=object.getString("artist");

                String artist_id=object.getString("artist_id");

                singers.add(new Singer(artist_id, artist_name));

            }
        }


        // RankMain takes singers first and songs second, which is the reverse of the order in
        // which they are parsed.
        return Response.success(new RankMain(singers,songs), HttpHeaderParser.parseCacheHeaders(response));
    }

}
