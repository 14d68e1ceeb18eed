// Backend stand-in (stubs/server): a small working replacement for the app's servers
// (auth/api/cross.musicsvc.example:8122, counter.musicsvc.example:8190, upload/cdn/image0N on
// port 80), answering from catalog.json and from the state it keeps for the run. The JVM reaches
// it through stubs/hosts (-Djdk.net.hosts.file).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The backend stand-in. {@link #start()} binds 127.0.0.1 (or the system property backend.address)
 * ports 8122, 8190 and 80; the getters
 * below let tests read what the run did.
 */
public class Backend {
    static final Charset UTF8 = Charset.forName("UTF-8");
    /** Page size of every list the app pages by offset. */
    static final int PAGE = 20;
    private static final int[] PORTS = {8122, 8190, 80};

    interface Route {
        /** Returns the "data" object, or null for an answer without data. */
        JSONObject answer(Call call) throws JSONException;
    }

    final File dir;
    final Catalog catalog;
    final Cdn cdn;
    final SecureRandom random = new SecureRandom();
    final Map<String, Route> routes = new HashMap<String, Route>();
    private final List<HttpServer> servers = new CopyOnWriteArrayList<HttpServer>();
    private ExecutorService executor;

    // State of the run; every access holds this object's lock.
    final Set<String> uuids = new LinkedHashSet<String>();
    final Map<String, String> captchas = new HashMap<String, String>();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final List<Post> posts = new ArrayList<Post>();
    final List<Feed> feeds = new ArrayList<Feed>();
    final Map<String, List<JSONObject>> barrages = new HashMap<String, List<JSONObject>>();
    final Map<Integer, Integer> bestListens = new HashMap<Integer, Integer>();
    /** The selections /bestlist lists, in order. */
    final List<JSONObject> bestList = new ArrayList<JSONObject>();
    final Map<Integer, Integer> radioListens = new HashMap<Integer, Integer>();
    final List<String> plays = new ArrayList<String>();
    final List<String> events = new ArrayList<String>();
    final List<Integer> statistics = new ArrayList<Integer>();
    final List<String> suggestions = new ArrayList<String>();
    final List<String> invites = new ArrayList<String>();
    final List<String> reports = new ArrayList<String>();
    private int nextUid = 20001;

    /**
     * Starts the stand-in from the data in stubs/server (the folder is taken relative to the
     * working directory, or from the system property backend.dir).
     */
    public static Backend start() throws IOException {
        Backend backend = new Backend(new File(System.getProperty("backend.dir", "stubs/server")));
        backend.listen();
        return backend;
    }

    private Backend(File dir) throws IOException {
        this.dir = dir;
        this.catalog = new Catalog(new File(dir, "catalog.json"));
        this.cdn = new Cdn(this, dir);
        bestList.addAll(catalog.bests.values());
        try {
            seed();
        } catch (JSONException e) {
            throw new IOException("bad catalog", e);
        }
        Api.register(this);
        Auth.register(this);
        Cross.register(this);
    }

    private void seed() throws JSONException {
        JSONArray users = catalog.root.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            Account account = new Account(u.getString("uid"), u.getString("phone"), null,
                    md5(u.getString("password")), u.getString("nick"));
            account.exp = u.getInt("exp");
            JSONArray decs = u.getJSONArray("dec");
            for (int j = 0; j < decs.length(); j++) {
                int[] dec = {decs.getJSONArray(j).getInt(0), decs.getJSONArray(j).getInt(1)};
                account.decs.add(dec);
                account.specials.add(dec[0] + "_" + dec[1]);
            }
            accounts.put(account.uid, account);
        }
        JSONArray seedPosts = catalog.root.getJSONArray("posts");
        for (int i = 0; i < seedPosts.length(); i++) {
            JSONObject p = seedPosts.getJSONObject(i);
            Post post = new Post(p.getString("uid"), p.getInt("create_time"), p.getString("title"),
                    p.getString("cover"), p.getString("bgm"), p.getInt("cross_type"), null, p.getJSONArray("pics"));
            post.readCount = p.getInt("read_count");
            JSONArray zans = p.getJSONArray("zan");
            for (int j = 0; j < zans.length(); j++) {
                post.zans.add(zans.getString(j));
            }
            posts.add(post);
        }
        JSONArray seedBarrage = catalog.root.getJSONArray("barrage");
        for (int i = 0; i < seedBarrage.length(); i++) {
            JSONObject b = seedBarrage.getJSONObject(i);
            addBarrage(b.getInt("radio_id"), b.getString("music_id"), b.getInt("timeoffset"),
                    accounts.get(b.getString("uid")).nick, b.getString("message"));
        }
    }

    private void listen() throws IOException {
        executor = Executors.newCachedThreadPool();
        try {
            for (final int port : PORTS) {
                HttpServer server = HttpServer.create(new InetSocketAddress(System.getProperty("backend.address", "127.0.0.1"), port), 50);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        Backend.this.handle(exchange, port);
                    }
                });
                server.setExecutor(executor);
                server.start();
                servers.add(server);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        List<HttpServer> running = new ArrayList<HttpServer>(servers);
        servers.clear();
        for (HttpServer server : running) {
            server.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Starts the stand-in and waits, for trying it by hand. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in listening on 127.0.0.1 ports 8122, 8190, 80");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange, int port) throws IOException {
        try {
            Call call = read(exchange);
            String label = call.hostLabel();
            if (port == 80 && !("upload".equals(label) && "/upload_file".equals(call.path))) {
                cdn.serve(exchange, call);
                return;
            }
            String key = (port == 8190 ? "counter" : label) + " " + call.path;
            Route route = routes.get(key);
            if (route == null) {
                sendJson(exchange, 404, envelope(new Fail(404, "not found: " + key)));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                try {
                    JSONObject data = route.answer(call);
                    answer = new JSONObject().put("state", 0);
                    if (data != null) {
                        answer.put("data", data);
                    }
                } catch (Fail fail) {
                    answer = envelope(fail);
                }
            }
            sendJson(exchange, 200, answer);
        } catch (Exception e) {
            if (!servers.isEmpty()) {
                // not a call cut short by stop()
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return new Call(exchange.getRequestMethod(), host == null ? "" : host,
                exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body.toByteArray());
    }

    private static JSONObject envelope(Fail fail) throws JSONException {
        try {
            return new JSONObject().put("state", fail.state)
                    .put("msg", URLEncoder.encode(fail.getMessage(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends JSON with every non-ASCII character escaped, so any client charset reads it. */
    static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        String text = json.toString();
        StringBuilder ascii = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                ascii.append(c);
            } else {
                ascii.append(String.format("\\u%04x", (int) c));
            }
        }
        byte[] bytes = ascii.toString().getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- helpers for the routes ----

    /** The caller's account; refuses a call without a live token (402 for an expired one). */
    Account me(Call call) {
        Account account = meOrNull(call);
        if (account == null) {
            throw new Fail(401, "请先登录");
        }
        return account;
    }

    /** The caller's account, or null when the call carries no token. */
    Account meOrNull(Call call) {
        String token = call.query("token");
        if (token == null || token.isEmpty() || "null".equals(token)) {
            return null;
        }
        String uid = tokens.get(token);
        if (uid == null) {
            throw new Fail(402, "登录已过期，请重新登录");
        }
        return accounts.get(uid);
    }

    /** An account by uid or, failing that, by phone number; null when none. */
    Account find(String uidOrPhone) {
        Account account = accounts.get(uidOrPhone);
        if (account != null) {
            return account;
        }
        for (Account a : accounts.values()) {
            if (uidOrPhone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    Account create(String phone, String thirdParty, String passwd, String nick) {
        Account account = new Account(String.valueOf(nextUid++), phone, thirdParty, passwd, nick);
        accounts.put(account.uid, account);
        return account;
    }

    /** Gives the account a new token; its former token from then on answers 402. */
    String signIn(Account account) {
        if (account.token != null) {
            tokens.remove(account.token);
        }
        account.token = hex(16);
        tokens.put(account.token, account.uid);
        return account.token;
    }

    void addBarrage(int radioId, String musicId, int timeoffset, String nick, String message) {
        String key = radioId + ":" + musicId;
        List<JSONObject> list = barrages.get(key);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            barrages.put(key, list);
        }
        try {
            list.add(new JSONObject().put("timeoffset", timeoffset).put("nick", nick).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    /** Lower-case MD5 hex of the UTF-8 text: the app's TextEncryptUtil.md5 and native Signature. */
    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
            StringBuilder s = new StringBuilder();
            for (byte b : digest) {
                s.append(String.format("%02x", b & 0xff));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page of a list, from the offset the app sends. */
    static <T> List<T> page(List<T> all, int offset) {
        int from = Math.max(0, Math.min(offset, all.size()));
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    static JSONObject list(String name, JSONArray array) throws JSONException {
        return new JSONObject().put(name, array);
    }

    // ---- what tests read ----

    /** The last captcha /getcaptcha sent to the phone, or null. */
    public synchronized String captcha(String phone) {
        return captchas.get(phone);
    }

    /** The uid of the account with this phone number (or uid), or null. */
    public synchronized String uid(String phoneOrUid) {
        Account account = find(phoneOrUid);
        return account == null ? null : account.uid;
    }

    /** The current token of the account with this phone number (or uid), or null. */
    public synchronized String token(String phoneOrUid) {
        Account account = find(phoneOrUid);
        return account == null ? null : account.token;
    }

    /** Publishes a new app release: /checkversion offers it to every older version. */
    public synchronized void release(String version, String desc) {
        try {
            catalog.root.getJSONObject("version").put("version", version).put("desc", desc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes /bestlist list count selections, as the editors would publish or withdraw them: the
     * catalog's own first, then copies of them under new ids (1001, 1002...).
     */
    public synchronized void listSelections(int count) throws JSONException {
        JSONArray own = catalog.root.getJSONArray("bests");
        bestList.clear();
        for (int i = 0; i < count; i++) {
            JSONObject best = catalog.best(own.getJSONObject(i % own.length()).getInt("best_id"));
            if (i >= own.length()) {
                best = new JSONObject(best.toString()).put("best_id", 1000 + i - own.length() + 1);
                catalog.bests.put(best.getInt("best_id"), best);
            }
            bestList.add(best);
        }
    }

    /** Makes a token expire: later calls with it answer state 402. */
    public synchronized void expireToken(String token) {
        String uid = tokens.remove(token);
        if (uid != null) {
            accounts.get(uid).token = null;
        }
    }

    /** Likes a song and favours a selection and an artist for the user, as another device would. */
    public synchronized void addFavourites(String uid, String musicId, int bestId, String artistId) throws JSONException {
        Account account = accounts.get(uid);
        account.likes.put(musicId, catalog.songJson(catalog.song(musicId)));
        catalog.best(bestId);
        account.favBests.add(bestId);
        catalog.artist(artistId);
        account.favArtists.add(artistId);
    }

    public synchronized List<String> uuids() {
        return new ArrayList<String>(uuids);
    }

    /** Messages of the barrage of a song on a radio, in time order. */
    public synchronized List<String> barrage(int radioId, String musicId) {
        List<String> messages = new ArrayList<String>();
        List<JSONObject> list = barrages.get(radioId + ":" + musicId);
        if (list != null) {
            for (JSONObject b : list) {
                messages.add(b.optString("message"));
            }
        }
        return messages;
    }

    /** Music ids that /music counted, in order. */
    public synchronized List<String> plays() {
        return new ArrayList<String>(plays);
    }

    /** Bodies posted to /event. */
    public synchronized List<String> events() {
        return new ArrayList<String>(events);
    }

    public synchronized List<Integer> statistics() {
        return new ArrayList<Integer>(statistics);
    }

    public synchronized List<String> suggestions() {
        return new ArrayList<String>(suggestions);
    }

    public synchronized List<String> invites() {
        return new ArrayList<String>(invites);
    }

    /** Crossover reports as "uid:create_time:text". */
    public synchronized List<String> reports() {
        return new ArrayList<String>(reports);
    }

    /** CDN paths of the files /upload_file received. */
    public synchronized List<String> uploads() {
        return cdn.uploadPaths();
    }

    public synchronized int listenSeconds(String uid) {
        return accounts.get(uid).listenSeconds;
    }

    public synchronized int petExp(String uid) {
        return accounts.get(uid).exp;
    }

    public synchronized String petName(String uid) {
        return accounts.get(uid).nick;
    }

    public synchronized List<String> likes(String uid) {
        return new ArrayList<String>(accounts.get(uid).likes.keySet());
    }

    public synchronized List<Integer> favBests(String uid) {
        return new ArrayList<Integer>(accounts.get(uid).favBests);
    }

    public synchronized List<String> favArtists(String uid) {
        return new ArrayList<String>(accounts.get(uid).favArtists);
    }

    public synchronized List<String> friends(String uid) {
        return new ArrayList<String>(accounts.get(uid).friends);
    }

    /** Titles of a user's crossover posts that are not deleted, oldest first. */
    public synchronized List<String> postTitles(String uid) {
        List<String> titles = new ArrayList<String>();
        for (Post post : posts) {
            if (post.uid.equals(uid) && !post.deleted) {
                titles.add(post.title);
            }
        }
        return titles;
    }

    /** Songs shared to a user through soulmate, as music ids per share, oldest first. */
    public synchronized List<List<String>> sharedTo(String uid) {
        List<List<String>> shares = new ArrayList<List<String>>();
        for (Feed feed : feeds) {
            if (feed.to.equals(uid)) {
                shares.add(new ArrayList<String>(feed.musics));
            }
        }
        return shares;
    }

    /**
     * Shares songs from one user to another through soulmate, secondsAgo before now, as the
     * sender's device would.
     */
    public synchronized void share(String fromUid, String toUid, boolean random, int secondsAgo, String message,
            String... musicIds) {
        List<String> musics = new ArrayList<String>();
        for (String id : musicIds) {
            catalog.song(id);
            musics.add(id);
        }
        feeds.add(new Feed(fromUid, toUid, random, now() - secondsAgo, message, musics));
        accounts.get(fromUid).sharesSent++;
    }

    /** The senders (uids) of the shares in the user's feed (not cleared) that are not read yet. */
    public synchronized List<String> unreadShares(String uid) {
        List<String> from = new ArrayList<String>();
        for (Feed feed : feeds) {
            if (feed.to.equals(uid) && !feed.read && !feed.clearedBy.contains(uid)) {
                from.add(feed.from);
            }
        }
        return from;
    }

    /** The decorations the user's pet wears, as "pos_id_dec_id". */
    public synchronized List<String> petDecs(String uid) {
        List<String> decs = new ArrayList<String>();
        for (int[] dec : accounts.get(uid).decs) {
            decs.add(dec[0] + "_" + dec[1]);
        }
        return decs;
    }

    /** Makes two users friends, as one of them would add the other on another device. */
    public synchronized void befriend(String uid, String otherUid) {
        accounts.get(uid).friends.add(otherUid);
        accounts.get(otherUid).friends.add(uid);
    }

    /** Ends a limited-time (special) decoration now, as its owners' time runs out. */
    public synchronized void expireDecoration(int posId, int decId) throws JSONException {
        JSONArray special = catalog.root.getJSONObject("pet").getJSONArray("dic_special");
        for (int i = 0; i < special.length(); i++) {
            JSONObject d = special.getJSONObject(i);
            if (d.getInt("pos_id") == posId && d.getInt("dec_id") == decId) {
                d.put("expire", now() - 1);
            }
        }
    }
}
