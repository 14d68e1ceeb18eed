/*
 * Sends a GET request to the song-ranking endpoint and turns the data object into a list of
 * ranking groups, each with a name, a formatted update time and its ranked songs. The constructor
 * keeps a format string that getParseResult passes to TimeUtil.getUpdateTime together with the
 * list's creation time. The parsing matches the artist-ranking request, except that each "rank"
 * entry becomes a Song.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.RankSongItem;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRankSongsRequest extends HttpGetRequest<ArrayList<RankSongItem>> {
    /**
     * Format string for TimeUtil.getUpdateTime; the one formatted time it produces is attached to
     * every group in the response.
     */
    private final String format;

    public HttpRankSongsRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<RankSongItem>> resultHandler, String format) {
        super(HttpURLUtil.rankSongsURL(), params, resultHandler);
        this.format = format;
    }

    @Override
    protected Response<ArrayList<RankSongItem>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<RankSongItem> rankSongItemArrayList=new ArrayList<>();
        // Seconds are scaled to milliseconds, e.g. 1600000000 becomes 1600000000000; the key is
        // required even when "list" is missing or null.
        long create_time=dataObj.getLong("create_time")*1000L;
        String time=TimeUtil.getUpdateTime(format,create_time);
        // A missing or JSON-null "list" yields an empty list rather than an error.
        if (!dataObj.isNull("list"))
        {
            JSONArray array=dataObj.getJSONArray("list");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                // A new song list per group, so songs from one group never appear in the next.
                ArrayList<Song> songArrayList =new ArrayList<>();
                JSONObject object= (JSONObject) array.get(i);

                String name=object.getString("name");
                // A group without a "rank" array is still added, with no songs.
                if (!object.isNull("rank"))
                {
                    JSONArray musicArray=object.getJSONArray("rank");
                    int size2=musicArray.length();
                    for (int i2=0;i2<size2;i2++)
                    {
                        JSONObject songObject= (JSONObject) musicArray.get(i2);
                        // These four keys are required; if one is missing, JSONException aborts
                        // the whole response, not just this song.
                        String music_id=songObject.getString("music_id");
                        String music_name=songObject.getString("music_name");
                        String artist_id = songObject.getString("artist_id");
                        String artist_name = songObject.getString("artist");
                        // Defaults apply only when the key is absent: cover "", music_type 0,
                        // hascopyright 1.
                        String cover = "";
                        if (songObject.has("cover_path")) {
                            cover = songObject.getString("cover_path");
                        }
                        int music_type = 0;
                        if (songObject.has("music_type")) {
                            music_type =songObject.getInt("music_type");
                        }
                        int copyright = 1;
                        if (songObject.has("hascopyright")) {
                            copyright = songObject.getInt("hascopyright");
                        }


                        songArrayList.add(Song.newServerSong(music_id,music_name,
                                artist_id,artist_name,cover,copyright,music_type));
                    }
                }

                // Groups are added in server order, each with the shared time string.
                rankSongItemArrayList.add(new RankSongItem(name, time, songArrayList, false));
            }
        }

        return Response.success(rankSongItemArrayList, HttpHeaderParser.parseCacheHeaders(response));
    }
}
