/*
 * Fetches a list of feed entries with a GET to the soulmate feed address and turns the reply's
 * "list" array into SoulmateFeed objects. The constructor hands the address, the query parameters
 * and the result handler to HttpGetRequest. getParseResult then receives the reply's JSON object
 * and builds each entry from its fields, including a nested table of pos_id/dec_id pairs and a
 * nested song list built through Song.newServerSong. The parsed list is wrapped in a Volley
 * success response together with a cache entry taken from the reply headers.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Song;
import com.dalsanix.cherrymusic.models.SoulmateFeed;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSoulmateFeedListRequest extends HttpGetRequest<ArrayList<SoulmateFeed>> {

    /**
     * params are passed on with the fixed feed address; nothing here reads or checks them.
     */
    public HttpSoulmateFeedListRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<SoulmateFeed>> resultHandler) {
        super(HttpURLUtil.soulmatefeedURL(), params, resultHandler);
    }

    @Override
    protected Response<ArrayList<SoulmateFeed>> getParseResult(NetworkResponse response, JSONObject dataObj)
            throws JSONException {
        ArrayList<SoulmateFeed> feeds = new ArrayList<SoulmateFeed>();
        // A missing or JSON-null "list" gives an empty list rather than null, so callers can
        // iterate the result without a null check.
        if (!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                // Each element must be a JSON object, or the cast throws ClassCastException. A
                // missing from_uid, to_uid, other_nick, other_exp, is_random or create_time throws
                // JSONException, which aborts the whole list rather than skipping one entry.
                JSONObject object = (JSONObject) array.get(i);
                String from_phonenum = object.getString("from_uid");
                String to_phonenum = object.getString("to_uid");
                String other_nick = object.getString("other_nick");
                int other_exp = object.getInt("other_exp");
                boolean is_random = false;
                // Only the value 1 marks the entry as random; 0, 2 or any other number leaves it
                // false.
                if (object.getInt("is_random") == 1) {
                    is_random = true;
                }

                // dec stays null, not an empty array, when other_dec is absent, JSON null or
                // empty. For [{"pos_id":3,"dec_id":7}] it becomes {{3, 7}}, one [pos_id, dec_id]
                // row per element.
                Integer[][] dec = null;
                if (!object.isNull("other_dec")) {
                    JSONArray decArray = object.getJSONArray("other_dec");
                    if (decArray != null && decArray.length() > 0)  {
                        int size0 = decArray.length();
                        dec = new Integer[size0][2];
                        for (int ii = 0; ii < size0; ii++) {
                            JSONObject decObject = (JSONObject) decArray.get(ii);
                            dec[ii] = new Integer[] { decObject.getInt("pos_id"), decObject.getInt("dec_id") };
                        }
                    }
                }

                int time = object.getInt("create_time");

                String message = null;
                // message is optional: when the key is absent it stays null.
                if (object.has("message")) {
                    message = object.getString("message");
                }

                // songs is never null; an absent or JSON-null music_list leaves it empty.
                ArrayList<Song> songs = new ArrayList<Song>();
                if (!object.isNull("music_list")) {
                    JSONArray songArray = object.getJSONArray("music_list");
                    if (songArray != null) {
                        int ss = songArray.length();
                        for (int ii = 0; ii < ss; ii++) {
                            JSONObject song = (JSONObject) songArray.get(ii);
                            String music_id = song.getString("music_id");
                            String music_name = song.getString("music_name");
                            String artist_id = song.getString("artist_id");
                            String artist = song.getString("artist");
                            // Only music_id, music_name, artist_id and artist are required per
                            // song. When their keys are absent, cover_path defaults to an empty
                            // string, music_type to 0 and hascopyright to 1.
                            String cover_path = "";
                            if (song.has("cover_path")) {
                                cover_path = song.getString("cover_path");
                            }

                            int music_type = 0;
                            if (song.has("music_type")) {
                                music_type = song.getInt("music_type");
                            }

                            int copyright = 1;
                            if (song.has("hascopyright")) {
                                copyright = song.getInt("hascopyright");
                            }

                            songs.add(Song.newServerSong(music_id, music_name, artist_id, artist, cover_path, copyright, music_type));
                        }
                    }
                }

                // The first constructor argument is a fixed -1, not a value from the reply.
                feeds.add(new SoulmateFeed(-1, from_phonenum, to_phonenum, other_nick, other_exp, is_random, dec, time, message, songs));
            }
        }

        // parseCacheHeaders builds the Volley cache entry from the reply headers, so the success
        // response carries the server's caching rules.
        return Response.success(feeds, HttpHeaderParser.parseCacheHeaders(response));
    }
}
