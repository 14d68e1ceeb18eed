/*
 * Loads the task list by GET and maps each object in the reply's "list" array onto a ServerTask,
 * passing nine fields in constructor order. The list is returned as a Volley success response with
 * header-derived cache data.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.ServerTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTaskListRequest extends HttpGetRequest<ArrayList<ServerTask>> {

    public HttpTaskListRequest(List<BasicNameValuePair> params, OnHttpResultHandler<ArrayList<ServerTask>> resultHandler) {
        super(HttpURLUtil.getTaskListURL(), params, resultHandler);
    }

    @Override
    protected Response<ArrayList<ServerTask>> getParseResult(NetworkResponse response, JSONObject dataObj)
            throws JSONException {
        ArrayList<ServerTask> tasks = new ArrayList<ServerTask>();
        // An absent, JSON-null or empty list gives an empty result rather than null.
        if (!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                // Every field here is required. One missing key in any element throws
                // JSONException and drops the whole list, and a non-object element throws
                // ClassCastException.
                JSONObject object = (JSONObject) array.get(i);
                int id = object.getInt("id");
                String name = object.getString("name");
                String desc = object.getString("desc");
                int bonus = object.getInt("bonus");
                String img = object.getString("img");
                // expireat is kept as the server's string and not parsed into a time value.
                String expireat = object.getString("expireat");
                int jump = object.getInt("jump");
                // progress is read as a double, so a value like 0.5 keeps its fraction; jump and
                // times are read as integers.
                double progress = object.getDouble("progress");
                int times = object.getInt("times");

                tasks.add(new ServerTask(id, name, desc, bonus, img, expireat, jump, progress, times));
            }
        }

        return Response.success(tasks, HttpHeaderParser.parseCacheHeaders(response));
    }
}
