package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.ArtistInfo;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches artist summary: name, description and song and album counts, all required.
 */
public class HttpArtistInfoRequest extends HttpGetRequest<ArtistInfo> {

    public HttpArtistInfoRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArtistInfo> resultHandler) {
        super(HttpURLUtil.getArtistInfoURL(), params, resultHandler);
    }

    @Override
    protected Response<ArtistInfo> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        String name = dataObj.getString("name");
        String desc = dataObj.getString("desc");
        int songs = dataObj.getInt("songs");
        int albums = dataObj.getInt("albums");

        ArtistInfo artistInfo = new ArtistInfo(name, desc, songs, albums);

        return Response.success(artistInfo, HttpHeaderParser.parseCacheHeaders(response));
    }
}
