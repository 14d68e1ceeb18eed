/*
 * Parses the best-list page into one BestList, made of an optional ad block and a list of
 * selections. The ad block holds top banners and two image columns. getParseResult fills the
 * BestList through setters, and getColumnList is shared by the left and right columns.
 */
package com.dalsanix.cherrymusic.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalsanix.cherrymusic.http.HttpURLUtil;
import com.dalsanix.cherrymusic.http.OnHttpResultHandler;
import com.dalsanix.cherrymusic.models.BestColumn;
import com.dalsanix.cherrymusic.models.BestList;
import com.dalsanix.cherrymusic.models.BestTop;
import com.dalsanix.cherrymusic.models.Selection;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpBestListRequest extends HttpGetRequest<BestList> {

    public HttpBestListRequest(List<BasicNameValuePair> params, OnHttpResultHandler<BestList> resultHandler) {
        super(HttpURLUtil.bestListURL(), params, resultHandler);
    }

    @Override
    protected Response<BestList> getParseResult(NetworkResponse response, JSONObject dataObj) throws JSONException {
        BestList bestList = new BestList();

        // The whole ad block is optional; when "ad_ext" is absent, tops and both columns are never
        // set and only the selections are filled.
        if (dataObj.has("ad_ext")) {
            JSONObject adObject = dataObj.getJSONObject("ad_ext");

            ArrayList<BestTop> tops = new ArrayList<>();

            // tops is set even when "top" is missing or null, so a present ad block always gives a
            // non-null, possibly empty, top list.
            if (!adObject.isNull("top")) {
                JSONArray topArray = adObject.getJSONArray("top");

                int size = topArray.length();

                for (int i = 0; i < size; i ++) {
                    JSONObject topObject = (JSONObject) topArray.get(i);

                    // Each banner needs ad_id, type, img and param; one missing key fails the
                    // entire page.
                    int ad_id = topObject.getInt("ad_id");
                    int type = topObject.getInt("type");
                    String img = topObject.getString("img");
                    String param = topObject.getString("param");

                    tops.add(new BestTop(ad_id, type, img, param));
                }
            }

            bestList.setTopList(tops);

            //column list1

            JSONObject leftObject = adObject.getJSONObject("left");
            // Once ad_ext exists, "left" and its img are required, but its list is optional;
            // without the list, setColumnList1 is not called.
            String imgColumn1 = leftObject.getString("img");
            bestList.setImgColumn1(imgColumn1);
            if (!leftObject.isNull("list")) {
                JSONArray columnArray1 = leftObject.getJSONArray("list");
                bestList.setColumnList1(getColumnList(columnArray1));
            }

            //column list2

            JSONObject rightObject = adObject.getJSONObject("right");
            // The right column follows the same rules as the left one and fills the second set of
            // column fields.
            String imgColumn2 = rightObject.getString("img");
            bestList.setImgColumn2(imgColumn2);
            if (!rightObject.isNull("list")) {
                JSONArray columnArray2 = rightObject.getJSONArray("list");
                bestList.setColumnList2(getColumnList(columnArray2));
            }

        }

        //selections

        ArrayList<Selection> selectionArrayList = new ArrayList<>();

        // Selections are always set, as an empty list when "list" is missing or null.
        if(!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();

            for (int i = 0; i < size; i ++) {
                JSONObject object = (JSONObject) array.get(i);

                int best_id = object.getInt("best_id");
                String title = object.getString("title");
                String content = object.getString("content");
                String img = object.getString("img");
                // listen_count must be an integer value, and every selection field is required.
                int listen_count = object.getInt("listen_count");

                selectionArrayList.add(new Selection(best_id, title, content, img, listen_count));
            }
        }

        bestList.setSelectionArrayList(selectionArrayList);

        return Response.success(bestList, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Maps column entries to BestColumn objects using column_id and cover_img, in array order; an
     * empty array gives an empty list.
     */
    private ArrayList<BestColumn> getColumnList(JSONArray columnArray) throws JSONException {
        ArrayList<BestColumn> list = new ArrayList<>();
        int size = columnArray.length();

        for (int i = 0; i < size; i ++) {
            JSONObject columnObject = (JSONObject) columnArray.get(i);

            int id = columnObject.getInt("column_id");
            String img = columnObject.getString("cover_img");
            list.add(new BestColumn(id, img));
        }

        return list;
    }

}
