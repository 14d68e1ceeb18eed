/*
 * Turns crossover-list payloads into CrossoverResult objects, with one Crossover for each element
 * of a "list" array. getCrossovers handles general feeds: it hands each element to getCrossover
 * and also collects optional topics. getMyCrossovers handles the current user's own entries, which
 * are read without a uid or nick, so it fills those in from SettingUtil and from the first
 * decoration row in DB. Both methods read the optional "more" flag the same way. Every parser
 * throws JSONException when a required key is missing, so no partial result is returned.
 */
package com.dalsanix.cherrymusic.http.Json;

import android.content.Context;

import com.dalsanix.cherrymusic.database.DB;
import com.dalsanix.cherrymusic.models.Crossover;
import com.dalsanix.cherrymusic.models.CrossoverResult;
import com.dalsanix.cherrymusic.models.CrossoverTopic;
import com.dalsanix.cherrymusic.models.CrossoverUser;
import com.dalsanix.cherrymusic.utils.SettingUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Parses a general feed. crossovers is always a non-null list, empty when "list" is absent or
     * null. topics stays null unless "topic_list" is present, so callers can tell a missing topic
     * section from an empty one.
     */
    public static CrossoverResult getCrossovers(JSONObject dataObj) throws JSONException {
        ArrayList<Crossover> crossovers = new ArrayList<>();
        ArrayList<CrossoverTopic> topics = null;
        boolean more = true;
        if (!dataObj.isNull("list")) {
            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                // Each element must be a JSON object; any other type fails this cast with
                // ClassCastException rather than JSONException.
                JSONObject object = (JSONObject) array.get(i);
                crossovers.add(getCrossover(object));
            }
        }
        if (!dataObj.isNull("topic_list")) {
            topics = new ArrayList<>();
            JSONArray array = dataObj.getJSONArray("topic_list");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = (JSONObject) array.get(i);
                // All five topic fields are required; one missing key aborts the whole parse with
                // JSONException.
                String topic = object.getString("topic");
                String title = object.getString("title");
                String img = object.getString("img");
                String content = object.getString("content");
                String param = object.getString("param");
                topics.add(new CrossoverTopic(topic,title,img,content,param));
            }
        }

        // more defaults to true when the key is absent; only the integer 1 keeps it true, so 0 or
        // 2 both end paging.
        if (!dataObj.isNull("more")) {
            more = dataObj.getInt("more") == 1;
        }

        return new CrossoverResult(crossovers,topics,more);
    }



    /**
     * Parses the current user's own list. Author identity is not read from the elements: uid, nick
     * and the phone number come from SettingUtil through the application context, and the result
     * carries no topics.
     */
    public static CrossoverResult getMyCrossovers(Context context,JSONObject dataObj) throws JSONException{

        ArrayList<Crossover> crossovers = new ArrayList<>();

        boolean more = true;

        if (!dataObj.isNull("list")) {


            // Settings and DB are read once, before the loop, and only when a list is present; the
            // same author values are then shared by every entry.
            Context mContext = context.getApplicationContext();

            String uid = SettingUtil.getUid(mContext);
            String nick = SettingUtil.getPetName(mContext);
            String myNumber = SettingUtil.getPhone(mContext);


            int pos_id = 0;
            int dec_id = 0;

            // Only the first row of getPetDec is used, as pos_id then dec_id; with a null or empty
            // result both stay 0, unlike getCrossover, where pos_id defaults to 1.
            Integer[][] dec = DB.get().getPetDec(myNumber);
            if (dec != null && dec.length > 0) {
                pos_id = dec[0][0];
                dec_id = dec[0][1];
            }


            JSONArray array = dataObj.getJSONArray("list");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject object = (JSONObject) array.get(i);
                int create_time = object.getInt("create_time");
                String cover = object.getString("cover");
                String title = object.getString("title");

                int readTime = 0;

                if (!object.isNull("read_count")) {
                    readTime = object.getInt("read_count");
                }

                int version = 0;

                if (!object.isNull("cross_type")) {
                    version = object.getInt("cross_type");
                }


                int zanCount = 0;
                ArrayList<CrossoverUser> users = new ArrayList<>();
                // When "zan" is present its zan_count is required but zan_array is optional, so a
                // count of 5 with no array gives zanCount 5 and an empty liker list.
                if (!object.isNull("zan")) {
                    JSONObject zanObject = object.getJSONObject("zan");
                    zanCount = zanObject.getInt("zan_count");
                    if (!zanObject.isNull("zan_array")) {
                        JSONArray zanArray = zanObject.getJSONArray("zan_array");
                        int size1 = zanArray.length();
                        for (int i1 = 0; i1 < size1; i1++) {

                            JSONObject zanItem = (JSONObject) zanArray.get(i1);
                            String zan_uid = zanItem.getString("uid");
                            String zan_nick = zanItem.getString("nick");

                            // Each liker is tied to the entry through the owner's uid and this
                            // entry's create_time, together with the liker's own uid and nick.
                            CrossoverUser user = new CrossoverUser(uid, create_time, zan_uid, zan_nick);

                            users.add(user);

                        }
                    }


                }

                String video = null;
                if (!object.isNull("video")) {
                    video = object.getString("video");
                }

                // deleted is fixed at 0 here, since this loop never reads a deleted flag.
                Crossover crossover = new Crossover(uid, create_time, nick, pos_id, dec_id, cover, title, 0
                        , true, -1, readTime, version, video, zanCount, users);

                crossovers.add(crossover);

            }
        }

        if (!dataObj.isNull("more")) {
            more = dataObj.getInt("more") == 1;
        }

        return new CrossoverResult(crossovers, null, more);

    }


    /**
     * Maps one feed element to a Crossover. uid, create_time and nick are always required; title
     * is required only for entries that are not deleted.
     */
    public static Crossover getCrossover(JSONObject object) throws JSONException {
        String uid = object.getString("uid");
        int create_time = object.getInt("create_time");
        String nick = object.getString("nick");

        // pos_id defaults to 1 and dec_id to 0 when the element omits them.
        int pos_id = 1;

        if (!object.isNull("pos_id")) {
            pos_id = object.getInt("pos_id");
        }

        int dec_id = 0;

        if (!object.isNull("dec_id")) {
            dec_id = object.getInt("dec_id");
        }

        int deleted = 0;

        if (!object.isNull("deleted")) {
            deleted = object.getInt("deleted");
            // A deleted entry returns early with no cover, title or video, a read count of -1 and
            // an empty liker list, so its other fields are neither read nor required. Other
            // deleted values, such as 2, fall through and are passed on unchanged.
            if (deleted == 1) {
                return new Crossover(uid, create_time, nick, pos_id, dec_id, null, null, deleted, true, -1, -1, 0, null, 0, new ArrayList<CrossoverUser>());
            }
        }

        String cover = null;

        if (!object.isNull("cover")) {
            cover = object.getString("cover");
        }
        String title = object.getString("title");


        int readTime = 0;

        if (!object.isNull("read_count")) {
            readTime = object.getInt("read_count");
        }

        int version = 0;

        if (!object.isNull("cross_type")) {
            version = object.getInt("cross_type");
        }


        int zanCount = 0;
        ArrayList<CrossoverUser> users = new ArrayList<>();
        if (!object.isNull("zan")) {
            JSONObject zanObject = object.getJSONObject("zan");
            zanCount = zanObject.getInt("zan_count");
            if (!zanObject.isNull("zan_array")) {
                JSONArray zanArray = zanObject.getJSONArray("zan_array");
                int size1 = zanArray.length();
                for (int i1 = 0; i1 < size1; i1++) {
                    JSONObject zanItem = (JSONObject) zanArray.get(i1);
                    String zan_uid = zanItem.getString("uid");
                    String zan_nick = zanItem.getString("nick");

                    // Same liker mapping as getMyCrossovers: each CrossoverUser records the
                    // entry's uid and create_time with the liker's uid and nick.
                    CrossoverUser user = new CrossoverUser(uid, create_time, zan_uid, zan_nick);

                    users.add(user);

                }
            }


        }

        String video = null;
        if (!object.isNull("video")) {
            video = object.getString("video");
        }

        return new Crossover(uid, create_time, nick, pos_id, dec_id, cover, title, deleted
                , true, -1, readTime, version, video, zanCount, users);


    }

}
