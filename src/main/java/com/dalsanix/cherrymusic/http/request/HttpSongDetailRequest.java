/*
 * Sends a GET request for a single song's detail and combines the server's paths, language, listen
 * time and two cr fields with a music_id supplied by the caller into a SongDetail. The response is
 * never asked for the id, so the caller must pass the id that matches the request parameters.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.SongDetail;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSongDetailRequest extends HttpGetRequest<SongDetail> {

    /**
     * Taken from the constructor and copied into the result unchanged.
     */
    private final String music_id;

    public HttpSongDetailRequest(String music_id, List<BasicNameValuePair> params, OnHttpResultHandler<SongDetail> resultHandler) {
        super(HttpURLUtil.getURL(), params, resultHandler);
        this.music_id = music_id;
    }

    @Override
    protected Response<SongDetail> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        // All keys except listen_time are required; a missing one throws JSONException.
        String file_path=dataObj.getString("file_path");
        String lrc_path=dataObj.getString("lrc_path");
        String cover_path=dataObj.getString("cover_path");
        int lang_id=dataObj.getInt("lang_id");
        String trans_path=dataObj.getString("trans_path");
        // listen_time becomes 0 when the key is missing or holds JSON null, since isNull covers
        // both cases.
        int listen_time = 0;
        if (!dataObj.isNull("listen_time")) {
            listen_time = dataObj.getInt("listen_time");
        }
        String crFrom = dataObj.getString("cr_from");
        String crJump = dataObj.getString("cr_jump");

        SongDetail songDetail=new SongDetail(music_id,file_path,lrc_path,cover_path,trans_path,lang_id, listen_time, crFrom, crJump);

        return Response.success(songDetail, HttpHeaderParser.parseCacheHeaders(response));
    }
}
