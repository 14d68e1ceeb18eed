/*
 * Sends a GET request for extra data shown with a song and parses two independent arrays from the
 * data object: "songs" into Song objects and "bests" into Selection objects. Both lists are
 * wrapped in a SongExtra. A missing or JSON-null array leaves its list empty, while a missing
 * required key in any entry fails the whole parse.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Selection;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SongExtra;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSongExtraRequest extends HttpGetRequest<SongExtra> {
    public HttpSongExtraRequest(List<BasicNameValuePair> params, OnHttpResultHandler<SongExtra> resultHandler) {
        super(HttpURLUtil.getSongExtraURL(), params, resultHandler);
    }

    @Override
    protected Response<SongExtra> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Song> songs=new ArrayList<>();
        ArrayList<Selection> selections=new ArrayList<>();

        if (!dataObj.isNull("songs"))
        {
            JSONArray array=dataObj.getJSONArray("songs");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) array.get(i);

                // These four keys are required in every song entry.
                String music_id=object.getString("music_id");
                String music_name=object.getString("music_name");
                String artist_id = object.getString("artist_id");
                String artist_name = object.getString("artist");
                // Only an absent key triggers a default: cover "", music_type 0, hascopyright 1.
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

        // A missing or null "bests" gives an empty selection list.
        if (!dataObj.isNull("bests"))
        {

            JSONArray array=dataObj.getJSONArray("bests");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) array.get(i);

                // Every field is required here; best_id and listen_count are read as ints, so a
                // non-numeric value throws JSONException.
                int best_id=object.getInt("best_id");
                String title=object.getString("title");
                String content=object.getString("content");
                String img=object.getString("img");
                int listen_count=object.getInt("listen_count");

                selections.add(new Selection(best_id,title,content,img,listen_count));
            }
        }

        // SongExtra takes songs first, then selections.
        SongExtra songExtra=new SongExtra(songs,selections);

        return Response.success(songExtra, HttpHeaderParser.parseCacheHeaders(response));
    }
}
