/*
 * Fetches an artist's songs and maps each element of "list" to a server Song. It returns an empty
 * list when "list" is missing or null. Unlike the album request, the artist id and name come from
 * the constructor and are stamped onto every song, because the elements are read without them.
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

public class HttpArtistSongsRequest extends HttpGetRequest<ArrayList<Song>> {

    private final String artist_id;
    private final String artist;

    public HttpArtistSongsRequest(String artist_id, String artist, List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<Song>> resultHandler) {
        super(HttpURLUtil.artistSongsURL(), params, resultHandler);
        this.artist_id = artist_id;
        this.artist = artist;
    }

    @Override
    protected Response<ArrayList<Song>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Song> songArrayList = new ArrayList<>();

        if(!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();

            for (int i = 0; i < size; i ++) {
                JSONObject object = (JSONObject) array.get(i);
                String music_id = object.getString("music_id");
                String music_name = object.getString("music_name");

                // Optional song fields get defaults: an empty cover_path, music_type 0, not new,
                // and hascopyright 1.
                String cover_path = "";

                if(object.has("cover_path")) {
                    cover_path = object.getString("cover_path");
                }

                int music_type = 0;

                if(object.has("music_type")) {
                    music_type = object.getInt("music_type");
                }

                boolean isnew = false;

                // isnew is true only for the integer 1; 0 or 2 both give false.
                if(object.has("isnew")) {
                    isnew = object.getInt("isnew") == 1;
                }

                int hascopyright = 1;

                if(object.has("hascopyright")) {
                    hascopyright = object.getInt("hascopyright");
                }

                // This overload of newServerSong also takes the isnew flag, which the album info
                // request does not pass.
                songArrayList.add(Song.newServerSong(music_id, music_name, artist_id, artist, cover_path, hascopyright, music_type, isnew));
            }
        }

        return Response.success(songArrayList, HttpHeaderParser.parseCacheHeaders(response));
    }
}
