// Backend stand-in (stubs/server): one user of the stand-in and what the run keeps for it.
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Account {
    final String uid;
    /** Phone number of a phone account; null for a Weibo or WeChat account. */
    final String phone;
    /** "weibo:uid" or "weixin:uid" for a third-party account. */
    final String thirdParty;
    /** The MD5 hex of the password, as the app sends it. */
    String passwd;
    String token;
    /** The pet's name, shown as the user's nick. */
    String nick;
    int exp;
    /** Worn decorations as {pos_id, dec_id}. */
    final List<int[]> decs = new ArrayList<int[]>();
    /** Special decorations owned, as "pos_id_dec_id". */
    final Set<String> specials = new HashSet<String>();
    /** Liked songs by music id, newest last, each as the song object the like sent. */
    final Map<String, JSONObject> likes = new LinkedHashMap<String, JSONObject>();
    final Set<Integer> favBests = new LinkedHashSet<Integer>();
    final Set<String> favArtists = new LinkedHashSet<String>();
    final Set<String> friends = new LinkedHashSet<String>();
    final Set<Integer> claimedTasks = new HashSet<Integer>();
    int listenSeconds;
    int barragesPosted;
    int decChanges;
    int sharesSent;

    Account(String uid, String phone, String thirdParty, String passwd, String nick) {
        this.uid = uid;
        this.phone = phone;
        this.thirdParty = thirdParty;
        this.passwd = passwd;
        this.nick = nick;
    }
}
