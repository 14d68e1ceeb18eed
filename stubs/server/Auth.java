// Backend stand-in (stubs/server): accounts and what belongs to a user — sign-in (a plain
// stand-in: captcha, register, password login, Weibo/WeChat login), likes and favourites, the pet
// and its decorations, friends, notifications, tasks and soulmate shares.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Auth {
    private final Backend backend;
    private final Catalog catalog;

    private Auth(Backend backend) {
        this.backend = backend;
        this.catalog = backend.catalog;
    }

    static void register(Backend backend) {
        final Auth auth = new Auth(backend);
        backend.routes.put("auth /uuid", c -> {
            String uuid = auth.backend.hex(16);
            auth.backend.uuids.add(uuid);
            return new JSONObject().put("uuid", uuid);
        });
        backend.routes.put("auth /getcaptcha", auth::captcha);
        backend.routes.put("auth /register", auth::register);
        backend.routes.put("auth /forgot", auth::forgot);
        backend.routes.put("auth /login/mobile", auth::login);
        backend.routes.put("auth /login/weibo", c -> auth.thirdPartyLogin(c, "weibo"));
        backend.routes.put("auth /login/weixin", c -> auth.thirdPartyLogin(c, "weixin"));
        backend.routes.put("auth /logout", auth::logout);
        backend.routes.put("auth /ilike", auth::like);
        backend.routes.put("api /ilikelist", auth::likeList);
        backend.routes.put("auth /ifav", auth::fav);
        backend.routes.put("auth /ifav/bests", auth::favBests);
        backend.routes.put("auth /ifav/artists", auth::favArtists);
        backend.routes.put("auth /pet", c -> {
            Account me = auth.backend.me(c);
            return new JSONObject().put("name", me.nick).put("exp", me.exp);
        });
        backend.routes.put("auth /petmodify", c -> {
            auth.backend.me(c).nick = c.need("name");
            return null;
        });
        backend.routes.put("auth /petdec", auth::petDec);
        backend.routes.put("auth /petmodifydec", auth::modifyDec);
        backend.routes.put("api /pet/emotions", auth::emotions);
        backend.routes.put("auth /myfriends", auth::friends);
        backend.routes.put("auth /addfriend", auth::addFriend);
        backend.routes.put("auth /delfriend", auth::delFriend);
        backend.routes.put("api /inviteaddress", c -> {
            auth.backend.me(c);
            auth.backend.invites.add(c.need("phone"));
            return null;
        });
        backend.routes.put("api /batchphonenum", auth::batchNumbers);
        backend.routes.put("auth /notification", auth::notification);
        backend.routes.put("api /tasklist", auth::taskList);
        backend.routes.put("api /taskbonus", auth::taskBonus);
        backend.routes.put("api /soulmatefeed", auth::feedList);
        backend.routes.put("api /soulmaterandomshare", auth::randomShare);
        backend.routes.put("api /soulmatedirectshare", auth::directShare);
        backend.routes.put("api /soulmateshare", auth::shareSongs);
        backend.routes.put("api /soulmatereadfeed", auth::readFeed);
        backend.routes.put("api /soulmateclearfeed", c -> {
            Account me = auth.backend.me(c);
            for (Feed feed : auth.backend.feeds) {
                if (feed.from.equals(me.uid) || feed.to.equals(me.uid)) {
                    feed.clearedBy.add(me.uid);
                }
            }
            return null;
        });
    }

    /** The name other users see: the pet's name, else the masked phone number. */
    static String displayName(Account account) {
        if (account.nick != null && !account.nick.isEmpty()) {
            return account.nick;
        }
        if (account.phone != null && account.phone.length() >= 7) {
            return account.phone.substring(0, 3) + "****" + account.phone.substring(account.phone.length() - 4);
        }
        return "樱桃用户" + account.uid;
    }

    static JSONArray decJson(Account account) throws JSONException {
        JSONArray array = new JSONArray();
        for (int[] dec : account.decs) {
            array.put(new JSONObject().put("pos_id", dec[0]).put("dec_id", dec[1]));
        }
        return array;
    }

    /** The number the app keeps a soulmate by: the phone number, else the uid. */
    private static String number(Account account) {
        return account.phone != null ? account.phone : account.uid;
    }

    // ---- sign-in ----

    private Account byPhone(String phone) {
        for (Account account : backend.accounts.values()) {
            if (phone.equals(account.phone)) {
                return account;
            }
        }
        return null;
    }

    /** Stores a random 4 to 6 digit code for the phone; tests read it with Backend.captcha. */
    private JSONObject captcha(Call c) {
        String phone = c.need("phonenum");
        if (!phone.matches("\\d{5,15}")) {
            throw new Fail(400, "手机号格式不正确");
        }
        int length = 4 + backend.random.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(backend.random.nextInt(10));
        }
        backend.captchas.put(phone, code.toString());
        return null;
    }

    private void checkCaptcha(String phone, String captcha) {
        if (!captcha.equals(backend.captchas.get(phone))) {
            throw new Fail(403, "验证码错误");
        }
        backend.captchas.remove(phone);
    }

    private static JSONObject loginResult(Account account, String token) throws JSONException {
        return new JSONObject().put("token", token).put("uid", account.uid);
    }

    private JSONObject register(Call c) throws JSONException {
        String phone = c.need("phonenum");
        String passwd = c.need("passwd");
        if (byPhone(phone) != null) {
            throw new Fail(409, "该手机号已注册");
        }
        checkCaptcha(phone, c.need("captcha"));
        Account account = backend.create(phone, null, passwd, "");
        return loginResult(account, backend.signIn(account));
    }

    private JSONObject forgot(Call c) throws JSONException {
        String phone = c.need("phonenum");
        String passwd = c.need("passwd");
        Account account = byPhone(phone);
        if (account == null) {
            throw new Fail(404, "该手机号还没有注册");
        }
        checkCaptcha(phone, c.need("captcha"));
        account.passwd = passwd;
        return loginResult(account, backend.signIn(account));
    }

    private JSONObject login(Call c) throws JSONException {
        Account account = byPhone(c.need("phonenum"));
        if (account == null || !account.passwd.equals(c.need("passwd"))) {
            throw new Fail(403, "手机号或密码错误");
        }
        return loginResult(account, backend.signIn(account));
    }

    /**
     * Weibo or WeChat login. _h must be the MD5 hex of "token=..&uid=..&nickname=.." as
     * RequestManager.loginWeibo signs it; the account for the platform's uid is made on first use.
     */
    private JSONObject thirdPartyLogin(Call c, String platform) throws JSONException {
        String uid = c.need("uid");
        String token = c.need("token");
        String nickname = c.param("nickname");
        String signed = "token=" + token + "&uid=" + uid + "&nickname=" + nickname;
        if (!Backend.md5(signed).equals(c.param("_h"))) {
            throw new Fail(403, "签名错误");
        }
        String key = platform + ":" + uid;
        Account account = null;
        for (Account a : backend.accounts.values()) {
            if (key.equals(a.thirdParty)) {
                account = a;
            }
        }
        if (account == null) {
            account = backend.create(null, key, null, nickname == null ? "" : nickname);
        }
        return loginResult(account, backend.signIn(account));
    }

    private JSONObject logout(Call c) {
        String token = c.query("token");
        String uid = token == null ? null : backend.tokens.remove(token);
        if (uid != null) {
            backend.accounts.get(uid).token = null;
        }
        return null;
    }

    // ---- likes and favourites ----

    private JSONObject like(Call c) throws JSONException {
        Account me = backend.me(c);
        String musicId = c.need("music_id");
        if (c.intParam("act", 1) == 1) {
            JSONObject song = catalog.songs.get(musicId);
            me.likes.remove(musicId);
            me.likes.put(musicId, song != null ? catalog.songJson(song) : new JSONObject()
                    .put("music_id", musicId).put("music_name", c.need("music"))
                    .put("artist_id", c.need("artist_id")).put("artist", c.need("artist")));
        } else {
            me.likes.remove(musicId);
        }
        return null;
    }

    /** Liked songs, the latest first. */
    private JSONObject likeList(Call c) throws JSONException {
        List<JSONObject> likes = new ArrayList<JSONObject>(backend.me(c).likes.values());
        Collections.reverse(likes);
        return Backend.list("list", new JSONArray(likes));
    }

    private JSONObject fav(Call c) {
        Account me = backend.me(c);
        boolean add = c.intParam("act", 1) == 1;
        if (c.param("best_id") != null) {
            int bestId = c.intParam("best_id", -1);
            catalog.best(bestId);
            if (add) {
                me.favBests.add(bestId);
            } else {
                me.favBests.remove(bestId);
            }
        } else {
            String artistId = c.need("artist_id");
            catalog.artist(artistId);
            if (add) {
                me.favArtists.add(artistId);
            } else {
                me.favArtists.remove(artistId);
            }
        }
        return null;
    }

    private JSONObject favBests(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (int bestId : backend.me(c).favBests) {
            list.put(catalog.bestJson(catalog.best(bestId), 0));
        }
        return Backend.list("list", list);
    }

    /** Favourite artists; isnew is 1 when the artist has a song marked new. */
    private JSONObject favArtists(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (String artistId : backend.me(c).favArtists) {
            int isnew = 0;
            for (JSONObject song : catalog.songsOfArtist(artistId)) {
                isnew = Math.max(isnew, song.optInt("isnew", 0));
            }
            list.put(new JSONObject().put("artist_id", Integer.parseInt(artistId))
                    .put("artist", catalog.artistName(artistId)).put("isnew", isnew));
        }
        return Backend.list("list", list);
    }

    // ---- pet ----

    /** Level decorations open at their exp; special ones only to owners, until they expire. */
    private boolean unlocked(Account me, int pos, int dec) throws JSONException {
        JSONObject pet = catalog.root.getJSONObject("pet");
        JSONArray dic = pet.getJSONArray("dic");
        for (int i = 0; i < dic.length(); i++) {
            JSONObject d = dic.getJSONObject(i);
            if (d.getInt("pos_id") == pos && d.getInt("dec_id") == dec) {
                return me.exp >= d.getInt("exp");
            }
        }
        JSONArray special = pet.getJSONArray("dic_special");
        for (int i = 0; i < special.length(); i++) {
            JSONObject d = special.getJSONObject(i);
            if (d.getInt("pos_id") == pos && d.getInt("dec_id") == dec) {
                return me.specials.contains(pos + "_" + dec) && d.getInt("expire") >= backend.now();
            }
        }
        return false;
    }

    /** What the pet wears; a special decoration that has expired is no longer listed. */
    private JSONObject petDec(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONArray array = new JSONArray();
        for (int[] dec : me.decs) {
            if (unlocked(me, dec[0], dec[1])) {
                array.put(new JSONObject().put("pos_id", dec[0]).put("dec_id", dec[1]));
            }
        }
        return new JSONObject().put("dec", array);
    }

    /** Dresses the pet; each pos[] value names a decoration as "pos_id" and "dec_id" numbers. */
    private JSONObject modifyDec(Call c) throws JSONException {
        Account me = backend.me(c);
        List<int[]> decs = new ArrayList<int[]>();
        for (String key : c.params("pos[]")) {
            String[] parts = key.trim().split("\\D+");
            if (parts.length != 2) {
                throw new Fail(400, "参数错误 pos[]");
            }
            int[] dec = {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
            if (!unlocked(me, dec[0], dec[1])) {
                throw new Fail(403, "这件装饰还没有解锁");
            }
            decs.add(dec);
        }
        me.decs.clear();
        me.decs.addAll(decs);
        me.decChanges++;
        return null;
    }

    /** Every decoration; a special one carries its expiry for its owner, else 0 (not owned). */
    private JSONObject emotions(Call c) throws JSONException {
        Account me = backend.meOrNull(c);
        JSONObject pet = catalog.root.getJSONObject("pet");
        JSONArray special = new JSONArray();
        JSONArray catalogSpecial = pet.getJSONArray("dic_special");
        for (int i = 0; i < catalogSpecial.length(); i++) {
            JSONObject d = new JSONObject(catalogSpecial.getJSONObject(i).toString());
            boolean owned = me != null && me.specials.contains(d.getInt("pos_id") + "_" + d.getInt("dec_id"));
            special.put(d.put("expire", owned ? d.getInt("expire") : 0));
        }
        return new JSONObject().put("url_path", pet.getString("url_path")).put("dic", pet.getJSONArray("dic"))
                .put("dic_special", special);
    }

    // ---- friends ----

    private static JSONObject friendJson(Account account) throws JSONException {
        return new JSONObject().put("uid", account.uid).put("phonenum", account.phone == null ? "" : account.phone)
                .put("nick", displayName(account)).put("exp", account.exp);
    }

    private JSONObject friends(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        for (String uid : backend.me(c).friends) {
            list.put(friendJson(backend.accounts.get(uid)));
        }
        return Backend.list("list", list);
    }

    private JSONObject addFriend(Call c) throws JSONException {
        Account me = backend.me(c);
        Account other = c.param("uid") != null ? backend.find(c.param("uid")) : byPhone(c.need("phonenum"));
        if (other == null) {
            throw new Fail(404, "该用户还没有注册");
        }
        if (other == me) {
            throw new Fail(400, "不能添加自己为好友");
        }
        me.friends.add(other.uid);
        other.friends.add(me.uid);
        return friendJson(other);
    }

    private JSONObject delFriend(Call c) {
        Account me = backend.me(c);
        String uid = c.need("uid");
        me.friends.remove(uid);
        Account other = backend.accounts.get(uid);
        if (other != null) {
            other.friends.remove(me.uid);
        }
        return null;
    }

    /** Of the phone numbers given ("|" between them), those of registered users. */
    private JSONObject batchNumbers(Call c) throws JSONException {
        backend.me(c);
        JSONArray list = new JSONArray();
        String phones = c.param("phones");
        if (phones != null) {
            for (String phone : phones.split("\\|")) {
                if (!phone.isEmpty() && byPhone(phone) != null) {
                    list.put(phone);
                }
            }
        }
        return Backend.list("list", list);
    }

    /** Unread soulmate shares to me, and tasks done whose bonus is not taken. */
    private JSONObject notification(Call c) throws JSONException {
        Account me = backend.me(c);
        int unread = 0;
        for (Feed feed : backend.feeds) {
            if (feed.to.equals(me.uid) && !feed.read && !feed.clearedBy.contains(me.uid)) {
                unread++;
            }
        }
        int done = 0;
        for (JSONObject task : catalog.tasks.values()) {
            if (!me.claimedTasks.contains(task.getInt("id")) && progress(me, task) >= 1.0) {
                done++;
            }
        }
        return new JSONObject().put("soulmate", unread).put("task", done);
    }

    // ---- tasks ----

    private static double progress(Account me, JSONObject task) throws JSONException {
        String kind = task.getString("kind");
        int done;
        if ("like".equals(kind)) {
            done = me.likes.size();
        } else if ("listen".equals(kind)) {
            done = me.listenSeconds / 60;
        } else if ("barrage".equals(kind)) {
            done = me.barragesPosted;
        } else if ("fav".equals(kind)) {
            done = me.favBests.size() + me.favArtists.size();
        } else if ("dress".equals(kind)) {
            done = me.decChanges;
        } else if ("soulmate".equals(kind)) {
            done = me.sharesSent;
        } else {
            done = 0;
        }
        return Math.min(1.0, done / (double) task.getInt("times"));
    }

    /** The tasks whose bonus is not taken yet, with progress 0..1 (1: bonus can be taken). */
    private JSONObject taskList(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONArray list = new JSONArray();
        for (JSONObject task : catalog.tasks.values()) {
            if (!me.claimedTasks.contains(task.getInt("id"))) {
                JSONObject item = new JSONObject();
                for (String key : new String[]{"id", "bonus", "jump", "times"}) {
                    item.put(key, task.getInt(key));
                }
                for (String key : new String[]{"name", "desc", "img", "expireat"}) {
                    item.put(key, task.getString(key));
                }
                list.put(item.put("progress", progress(me, task)));
            }
        }
        return Backend.list("list", list);
    }

    /** finished: 2 when the bonus (seconds of exp) is given, 1 when taken before, 0 when not done. */
    private JSONObject taskBonus(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONObject task = catalog.tasks.get(c.intParam("task_id", -1));
        if (task == null) {
            throw new Fail(404, "任务不存在");
        }
        int finished;
        if (me.claimedTasks.contains(task.getInt("id"))) {
            finished = 1;
        } else if (progress(me, task) < 1.0) {
            finished = 0;
        } else {
            me.claimedTasks.add(task.getInt("id"));
            me.exp += task.getInt("bonus");
            finished = 2;
        }
        return new JSONObject().put("finished", finished);
    }

    // ---- soulmate ----

    private JSONObject feedList(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONArray list = new JSONArray();
        for (int i = backend.feeds.size() - 1; i >= 0; i--) {
            Feed feed = backend.feeds.get(i);
            boolean mine = feed.from.equals(me.uid) || feed.to.equals(me.uid);
            if (!mine || feed.clearedBy.contains(me.uid)) {
                continue;
            }
            Account other = backend.accounts.get(feed.from.equals(me.uid) ? feed.to : feed.from);
            List<JSONObject> songs = new ArrayList<JSONObject>();
            for (String id : feed.musics) {
                songs.add(catalog.song(id));
            }
            JSONObject item = new JSONObject().put("from_uid", number(backend.accounts.get(feed.from)))
                    .put("to_uid", number(backend.accounts.get(feed.to)))
                    .put("other_nick", displayName(other)).put("other_exp", other.exp)
                    .put("is_random", feed.random ? 1 : 0).put("other_dec", decJson(other))
                    .put("create_time", feed.createTime).put("music_list", catalog.songsJson(songs));
            if (feed.message != null) {
                item.put("message", feed.message);
            }
            list.put(item);
        }
        return Backend.list("list", list);
    }

    /** Someone else picked at random to share songs with. */
    private JSONObject randomShare(Call c) throws JSONException {
        Account me = backend.me(c);
        List<Account> others = new ArrayList<Account>();
        for (Account account : backend.accounts.values()) {
            if (account != me) {
                others.add(account);
            }
        }
        if (others.isEmpty()) {
            throw new Fail(404, "暂时没有遇到有缘人");
        }
        Account other = others.get(backend.random.nextInt(others.size()));
        return new JSONObject().put("uid", number(other)).put("nick", displayName(other)).put("exp", other.exp)
                .put("dec", decJson(other));
    }

    /** The user named by uid (or phone number) to share songs with. */
    private JSONObject directShare(Call c) throws JSONException {
        Account me = backend.me(c);
        Account other = backend.find(c.need("uid"));
        if (other == null) {
            throw new Fail(404, "该用户还没有注册");
        }
        if (other == me) {
            throw new Fail(400, "不能和自己分享");
        }
        return new JSONObject().put("phonenum", other.phone != null ? other.phone : other.uid)
                .put("nick", displayName(other)).put("exp", other.exp).put("dec", decJson(other));
    }

    /** Shares up to five songs ("id|id|0|0|0", 0 for an empty slot) with a message. */
    private JSONObject shareSongs(Call c) {
        Account me = backend.me(c);
        Account other = backend.find(c.need("to"));
        if (other == null) {
            throw new Fail(404, "该用户还没有注册");
        }
        List<String> musics = new ArrayList<String>();
        for (String id : c.need("musics").split("\\|")) {
            if (!id.isEmpty() && !"0".equals(id)) {
                catalog.song(id);
                musics.add(id);
            }
        }
        backend.feeds.add(new Feed(me.uid, other.uid, c.intParam("random", 0) == 1, backend.now(), c.param("message"), musics));
        me.sharesSent++;
        return null;
    }

    private JSONObject readFeed(Call c) {
        backend.me(c);
        String to = c.need("to");
        String from = c.need("from");
        int ctime = c.intParam("ctime", -1);
        for (Feed feed : backend.feeds) {
            if (number(backend.accounts.get(feed.to)).equals(to) && number(backend.accounts.get(feed.from)).equals(from)
                    && feed.createTime == ctime) {
                feed.read = true;
                return null;
            }
        }
        throw new Fail(404, "消息不存在");
    }
}
