/*
 * Fetches an artist's album list and maps each element of "list" to an Album. It returns an empty
 * list when "list" is missing or null. The artist id and name given to the constructor are kept on
 * the request, but the albums are built only from response fields.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Album;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpArtistAlbumsRequest extends HttpGetRequest<ArrayList<Album>> {

    private final String artist_id;
    private final String artist;

    public HttpArtistAlbumsRequest(String artist_id, String artist, List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<Album>> resultHandler) {
        super(HttpURLUtil.artistAlbumsURL(), params, resultHandler);
        this.artist_id = artist_id;
        this.artist = artist;
    }

    @Override
    protected Response<ArrayList<Album>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Album> albumArrayList = new ArrayList<>();

        if(!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();

            for (int i = 0; i < size; i ++) {
                JSONObject object = (JSONObject) array.get(i);
                // album_id, album_name, cover_path, date and artist are all required in every
                // element; one missing key fails the whole list.
                String album_id = object.getString("album_id");
                String name = object.getString("album_name");
                String cover = object.getString("cover_path");
                String date = object.getString("date");
                // This local shadows the artist field, so each Album carries the artist string
                // from its own response element.
                String artist = object.getString("artist");

                albumArrayList.add(new Album(album_id, name, cover, date, artist));
            }
        }

        return Response.success(albumArrayList, HttpHeaderParser.parseCacheHeaders(response));
    }
}
