/*
 * Sends a GET request to the lyric search endpoint and turns each entry of the data object's
 * "list" array into a Lyric, keeping the server order. A missing or JSON-null "list" gives an
 * empty list. A missing required key in any entry throws JSONException and fails the whole parse.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.Lyric;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSearchLrcRequest extends HttpGetRequest<ArrayList<Lyric>> {
    public HttpSearchLrcRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<Lyric>> resultHandler) {
        super(HttpURLUtil.lyric(), params, resultHandler);
    }

    @Override
    protected Response<ArrayList<Lyric>> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        ArrayList<Lyric> lrcArrayList=new ArrayList<>();
        if (!dataObj.isNull("list"))
        {
            JSONArray array=dataObj.getJSONArray("list");
            int size=array.length();
            for (int i=0;i<size;i++)
            {
                JSONObject object= (JSONObject) array.get(i);

                // title, artist and lrc are required; the "lrc" value is stored as the Lyric's
                // path argument.
                String title=object.getString("title");
                String artist=object.getString("artist");
                String path=object.getString("lrc");
                // Cover falls back to "" only when the key is absent.
                String cover = "";
                if (object.has("cover_path")) {
                    cover = object.getString("cover_path");
                }
                lrcArrayList.add(new Lyric(title,artist,path,cover));
            }
        }
        return Response.success(lrcArrayList, HttpHeaderParser.parseCacheHeaders(response));
    }
}
