/*
 * Sends a GET request to the search endpoint and splits the data object into songs, artists,
 * albums and a list of corrected query strings, all returned together in one SearchResult. Each of
 * the three sections is an object with its own "list" array. A null list gives an empty result for
 * that section, but a missing section object or a missing required key fails the whole parse. The
 * sections are read in a fixed order: music, artist, album, corrected.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Album;
import com.dalsanix.cherrymusic.models.SearchResult;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSearchSongRequest extends HttpGetRequest<SearchResult> {

    public HttpSearchSongRequest(List<BasicNameValuePair> params, OnHttpResultHandler<SearchResult> resultHandler) {
        super(HttpURLUtil.searchURL(), params, resultHandler);
    }

    @Override
    protected Response<SearchResult> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Song> songArrayList=new ArrayList<>();
        ArrayList<Singer> artistArrayList=new ArrayList<>();
        ArrayList<Album> albumArrayList=new ArrayList<>();
        ArrayList<String> correctList = new ArrayList<>();

        // getJSONObject throws if "music" is missing or not an object, so a response without it
        // fails before any section is parsed.
        JSONObject musicObj=dataObj.getJSONObject("music");
        if (!musicObj.isNull("list"))
        {
            JSONArray musicArray=musicObj.getJSONArray("list");
            int size=musicArray.length();
            // A missing or JSON-null "list" under "music" leaves the song list empty.
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) musicArray.get(i);

                // These four keys are required for every song.
                String music_id=object.getString("music_id");
                String music_name=object.getString("music_name");
                String artist_id = object.getString("artist_id");
                String artist_name = object.getString("artist");
                // Defaults are used only when the key is absent: cover "", music_type 0,
                // hascopyright 1.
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

                songArrayList.add(Song.newServerSong(music_id,music_name,
                        artist_id,artist_name,cover,copyright,music_type));
            }
        }

        // "artist" must be present as an object, just like "music".
        JSONObject artistObj=dataObj.getJSONObject("artist");
        if (!artistObj.isNull("list"))
        {
            JSONArray artistArray=artistObj.getJSONArray("list");
            int size=artistArray.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) artistArray.get(i);

                String artist_id=object.getString("artist_id");
                String artist = object.getString("artist");

                artistArrayList.add(new Singer(artist_id, artist));
            }
        }

        // "album" is required in the same way.
        JSONObject albumObj=dataObj.getJSONObject("album");
        if (!albumObj.isNull("list"))
        {
            JSONArray albumArray=albumObj.getJSONArray("list");
            int size=albumArray.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) albumArray.get(i);

                String albumId=object.getString("album_id");
                String albumName=object.getString("album_name");
                // Unlike songs, albums need cover_path; if it is missing, JSONException is thrown.
                String cover=object.getString("cover_path");
                String date=object.getString("date");
                // The "artist" value is passed into the Album argument named company.
                String company=object.getString("artist");

                albumArrayList.add(new Album(albumId,albumName,cover,date,company));
            }
        }

        // "corrected" is optional; a missing or null value leaves correctList empty.
        if (!dataObj.isNull("corrected")) {
            JSONArray correctArray = dataObj.getJSONArray("corrected");
            int size = correctArray.length();
            for (int i=0;i<size;i++) {
                // Each element is converted with toString, so a number such as 12 is stored as
                // "12".
                String correct = correctArray.get(i).toString();
                correctList.add(correct);
            }
        }

        // SearchResult takes songs, artists, albums, then corrections.
        SearchResult searchResult=new SearchResult(songArrayList,artistArrayList,albumArrayList,correctList);


        return Response.success(searchResult,HttpHeaderParser.parseCacheHeaders(response));
    }
}
