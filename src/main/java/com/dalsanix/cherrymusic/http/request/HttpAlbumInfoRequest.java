/*
 * Fetches one album's details and builds an AlbumDetail from its metadata, description and track
 * list. The album id is not read from the response. It is passed to the constructor, kept in id,
 * and used when getParseResult builds the Album.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.AlbumDetail;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpAlbumInfoRequest extends HttpGetRequest<AlbumDetail> {

    private String id;

    public HttpAlbumInfoRequest(String id, List<BasicNameValuePair> params, OnHttpResultHandler<AlbumDetail> resultHandler) {
        super(HttpURLUtil.getAlbumInfoURL(), params, resultHandler);
        this.id = id;
    }

    @Override
    protected Response<AlbumDetail> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        String album_name = dataObj.getString("album_name");
        String album_artist = dataObj.getString("artist");

        String desc = "";

        // cover_path falls back to an empty string when the key is absent, and that same value
        // becomes every song's cover below.
        String cover_path = "";

        if (dataObj.has("cover_path")) {
            cover_path = dataObj.getString("cover_path");
        }
        String date = dataObj.getString("date");

        Album album = new Album(id, album_name, cover_path, date, album_artist);

        // The empty initial value of desc never survives: either desc is read here or getString
        // throws JSONException.
        desc = dataObj.getString("desc");

        ArrayList<Song> songArrayList = new ArrayList<>();

        // A null or missing list gives an empty track list, not a failure.
        if(!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();

            for (int i = 0; i < size; i ++) {
                JSONObject object = (JSONObject) array.get(i);

                String music_id = object.getString("music_id");
                String music_name = object.getString("music_name");
                String artist_id = object.getString("artist_id");
                String artist = object.getString("artist");

                int music_type = 0;

                if(object.has("music_type")) {
                    music_type = object.getInt("music_type");
                }

                int hascopyright = 1;

                if(object.has("hascopyright")) {
                    hascopyright = object.getInt("hascopyright");
                }

                // Each song takes the album-level cover_path rather than a cover of its own.
                songArrayList.add(Song.newServerSong(music_id, music_name, artist_id, artist, cover_path, hascopyright, music_type));
            }
        }

        AlbumDetail albumDetail = new AlbumDetail(album, desc, songArrayList);

        return Response.success(albumDetail, HttpHeaderParser.parseCacheHeaders(response));
    }
}
