/*
 * Serializes a list of events into one JSON string for upload, wrapping them with device and app
 * fields, and converts a theme number into an event p1 value.
 */
package com.dalsanix.cherrymusic.event;

import android.content.Context;
import android.text.TextUtils;

import com.dalsanix.cherrymusic.models.Event;
import com.dalsanix.cherrymusic.utils.MetaUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUtil {

    public static String getUploadString(Context context, String uuid,
            String version, ArrayList<Event> values) {
        // Stays null if any JSON put throws, so callers receive null rather than a partial string.
        String postStr = null;
        try {
            JSONObject parentObject = new JSONObject();
            parentObject.put("uuid", uuid);
            parentObject.put("version", version);
            parentObject.put("phone_type", 1);
            parentObject.put("market", MetaUtil.getMetaChannel(context));
            JSONArray jsonArray = new JSONArray();
            // A null list throws here; an empty list produces an empty events array.
            for (Event event : values) {
                JSONObject currObj = new JSONObject();
                currObj.put("uid", event.getPhone());
                currObj.put("event_id", event.getEvent_id());
                // Null and empty p1 or p2 values are both left out, so the receiver must accept
                // events missing these keys.
                if (!TextUtils.isEmpty(event.getP1())) {
                    currObj.put("p1", event.getP1());
                }
                if (!TextUtils.isEmpty(event.getP2())) {
                    currObj.put("p2", event.getP2());
                }
                currObj.put("event_times", event.getEvent_times());
                jsonArray.put(currObj);
            }
            parentObject.put("events", jsonArray);
            postStr = parentObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postStr;
    }

    /**
     * Themes 1 to 4 map to theme plus one, so theme 3 gives 4. Any other value, including 0 or
     * negatives, keeps the default of 1.
     */
    public static int getEventP1ByTheme(int theme) {
        int p1 = 1;
        switch (theme) {
        case 1:
            p1 = 2;
            break;
        case 2:
            p1 = 3;
            break;
        case 3:
            p1 = 4;
            break;
        case 4:
            p1 = 5;
            break;
        }
        return p1;
    }
}
