/*
 * Sends a GET request to the artist-ranking endpoint and turns the returned data object into a
 * list of ranking groups, each with a name, a formatted update time and the artists ranked in it.
 * The constructor keeps a format string that getParseResult later passes, with the list's creation
 * time, to TimeUtil.getUpdateTime. Groups and their artists keep the order in which the server
 * lists them.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.RankArtistItem;
import com.dalsanix.cherrymusic.models.Singer;
import com.dalsanix.cherrymusic.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRankArtistsRequest extends HttpGetRequest<ArrayList<RankArtistItem>> {
    /**
     * Format string for TimeUtil.getUpdateTime; one formatted time is computed per response and
     * shared by every group.
     */
    private final String format;

    public HttpRankArtistsRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<RankArtistItem>> resultHandler, String format) {
        super(HttpURLUtil.rankArtistsURL(), params, resultHandler);
        this.format = format;
    }


    @Override
    protected Response<ArrayList<RankArtistItem>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<RankArtistItem> rankItemArrayList =new ArrayList<>();
        // create_time is read as seconds and scaled to milliseconds, e.g. 1500000000 becomes
        // 1500000000000; if the key is missing, JSONException fails the whole parse even when
        // "list" is absent.
        long create_time=dataObj.getLong("create_time")*1000L;
        String time=TimeUtil.getUpdateTime(format,create_time);
        // A missing or JSON-null "list" gives an empty result instead of an error.
        if (!dataObj.isNull("list"))
        {
            JSONArray array=dataObj.getJSONArray("list");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                // A new list per group keeps each group's artists separate.
                ArrayList<Singer> singers=new ArrayList<>();
                JSONObject object= (JSONObject) array.get(i);

                String name=object.getString("name");
                // A group with no "rank" array is still added, with an empty artist list.
                if (!object.isNull("rank"))
                {
                    JSONArray musicArray=object.getJSONArray("rank");
                    int size2=musicArray.length();
                    for (int i2=0;i2<size2;i2++)
                    {
                        JSONObject songObject= (JSONObject) musicArray.get(i2);

                        String artist=songObject.getString("artist");

                        String artist_id=songObject.getString("artist_id");
                        singers.add(new Singer(artist_id,artist));
                    }
                }

                rankItemArrayList.add(new RankArtistItem(name, time, singers, false));
            }
        }
        return Response.success(rankItemArrayList, HttpHeaderParser.parseCacheHeaders(response));
    }
}
