// Backend stand-in (stubs/server): the music endpoints of api.musicsvc.example:8122 (start page,
// playback, discover, search, ranks, artists, albums, radios, barrage) and the counters of
// counter.musicsvc.example:8190, shaped as the app's Http*Request parsers read them.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds one handler per route. register builds a single instance and stores its handlers in
 * backend.routes, keyed by host prefix, a space and the path (for example "api /search" or
 * "counter /listen"). A handler returns the data object for its route, or null where the route
 * answers with no fields. It reports a refused call by throwing Fail with a status and a message.
 * Songs, artists, albums and other content come from the catalog; users, counters and barrage live
 * on the backend.
 */
final class Api {
    private final Backend backend;
    /**
     * Read once from backend.catalog in the constructor, so each handler reads content through the
     * same object.
     */
    private final Catalog catalog;

    private Api(Backend backend) {
        this.backend = backend;
        this.catalog = backend.catalog;
    }

    /**
     * Each key is put once here; a second put with the same key would replace the earlier handler.
     * Short routes are written inline as lambdas, and longer ones are method references on the
     * single instance.
     */
    static void register(Backend backend) {
        final Api api = new Api(backend);
        backend.routes.put("api /checkversion", api::checkVersion);
        backend.routes.put("api /firstpage", api::firstPage);
        // The songs named under the catalog root's "recommend" array, wrapped as {"list": [...]}.
        backend.routes.put("api /commandmusic", c -> Backend.list("list",
                api.catalog.songsJson(api.catalog.songsOf(api.catalog.root.getJSONArray("recommend")))));
        // The song object alone, not wrapped in a list.
        backend.routes.put("api /getmusicinfo", c -> api.catalog.songJson(api.catalog.song(c.need("music_id"))));
        backend.routes.put("api /geturl", api::getUrl);
        backend.routes.put("api /query/lyric", api::lyric);
        backend.routes.put("api /relative/songobjects", api::relative);
        backend.routes.put("api /bestlist", api::bestList);
        // best_id falls back to -1 when the call does not give it.
        backend.routes.put("api /bestmusic", c -> Backend.list("music", api.catalog.songsJson(
                api.catalog.songsOf(api.catalog.best(c.intParam("best_id", -1)).getJSONArray("songs")))));
        backend.routes.put("api /ad", api::ad);
        backend.routes.put("api /column", api::column);
        backend.routes.put("api /column/list", api::columnList);
        backend.routes.put("api /search", api::search);
        backend.routes.put("api /suggestion/words", api::suggestionWords);
        // Stores the text as "uid: msg". A call without uid is stored as "null: msg", because
        // concatenating a null String gives "null".
        backend.routes.put("api /suggestion", c -> {
            api.backend.suggestions.add(c.param("uid") + ": " + c.need("msg"));
            return null;
        });
        backend.routes.put("api /rank/main", api::rankMain);
        backend.routes.put("api /rank/songs", api::rankSongs);
        backend.routes.put("api /rank/artists", api::rankArtists);
        backend.routes.put("api /artist/info", api::artistInfo);
        backend.routes.put("api /artist/songs", api::artistSongs);
        backend.routes.put("api /artist/albums", api::artistAlbums);
        backend.routes.put("api /album", api::album);
        backend.routes.put("api /radiolist", api::radioList);
        backend.routes.put("api /radiomusic", api::radioMusic);
        backend.routes.put("api /radiopicture", api::radioPicture);
        // The caller's remaining barrage quota; see barrageLeft.
        backend.routes.put("api /barragecount", c -> new JSONObject().put("count", api.barrageLeft(api.backend.me(c))));
        backend.routes.put("api /barragepost", api::barragePost);
        backend.routes.put("api /barragelist", api::barrageList);
        backend.routes.put("counter /listen", api::listen);
        backend.routes.put("counter /music", api::music);
        // The raw request body, decoded as UTF-8, is kept as it arrived.
        backend.routes.put("counter /event", c -> {
            api.backend.events.add(new String(c.body, Backend.UTF8));
            return null;
        });
        // Records the id; -1 stands for a call that gave no statistic_id.
        backend.routes.put("counter /statistic", c -> {
            api.backend.statistics.add(c.intParam("statistic_id", -1));
            return null;
        });
    }

    // ---- start and playback ----

    private JSONObject checkVersion(Call c) throws JSONException {
        JSONObject version = catalog.root.getJSONObject("version");
        String latest = version.getString("version");
        // update is 1 only when the catalog's version is strictly newer than the one the client
        // sent in its query. For example, catalog "2.1" against client "2.0.9" compares 2 with 2
        // and then 1 with 0, so update is 1. A client that sends no version is compared as all
        // zeros.
        boolean newer = compareVersions(latest, c.query("version")) > 0;
        return new JSONObject().put("version", latest).put("update", newer ? 1 : 0)
                .put("url", version.getString("url")).put("desc", version.getString("desc"));
    }

    /** Compares dotted version numbers, e.g. 1.2 > 1.1.9; a missing one counts as 0. */
    private static int compareVersions(String a, String other) {
        String[] x = a.split("\\.");
        // A null version becomes no parts, so every position on that side counts as 0.
        String[] y = other == null ? new String[0] : other.split("\\.");
        // Runs to the longer of the two arrays, so "1.0" and "1" are equal. For "1.2" against
        // "1.1.9", the first parts are equal and the second give 2 against 1, so the result is 1.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int number(String s) {
        // Spaces around a part are ignored. A part that is not a plain integer, such as "3b" or an
        // empty part from "1..2", counts as 0.
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The start page bundle: always shown (start 0, end the largest int). */
    private JSONObject firstPage(Call c) throws JSONException {
        // The list holds exactly one entry, the Cdn.FIRST_PAGE bundle, with its byte size taken
        // from backend.cdn.
        JSONObject page = new JSONObject().put("url", Cdn.FIRST_PAGE).put("start", 0)
                .put("end", Integer.MAX_VALUE).put("size", backend.cdn.size(Cdn.FIRST_PAGE));
        return Backend.list("list", new JSONArray().put(page));
    }

    /**
     * The play URL of a song. _h must be the MD5 hex of the string RequestManager.getSongDetail
     * signs: "/geturl?" + the extra parameters + "&music_id=..&music_type=..".
     */
    private JSONObject getUrl(Call c) throws JSONException {
        String musicId = c.need("music_id");
        String musicType = c.need("music_type");
        // The string is rebuilt byte for byte from the call's own query, in the client's order.
        // For example, it ends in "&music_id=12&music_type=0" for song 12 of type 0. Any
        // difference in the order or the encoding changes the MD5, and the call fails.
        String signed = "/geturl?" + extra(c) + "&music_id=" + musicId + "&music_type=" + musicType;
        // The signature is checked before the song is looked up, so a bad signature is refused
        // with 403 whether or not the song exists.
        if (!Backend.md5(signed).equals(c.param("_h"))) {
            throw new Fail(403, "签名错误");
        }
        JSONObject song = catalog.song(musicId);
        int copyright = song.getInt("hascopyright");
        // hascopyright 0 refuses to play the song. Only the value 3 adds listen_time to the
        // answer; any other value gives the answer without it.
        if (copyright == 0) {
            throw new Fail(403, "该歌曲暂无版权");
        }
        JSONObject data = new JSONObject();
        data.put("file_path", "http://cdn.musicsvc.example/music/" + musicId + ".wav");
        // lrc_path and trans_path are empty strings when the song has no "lyric" or "trans" key,
        // rather than being left out.
        data.put("lrc_path", song.has("lyric") ? "/lrc/" + musicId + ".lrc" : "");
        data.put("cover_path", catalog.cover(song));
        data.put("lang_id", song.getInt("lang_id"));
        data.put("trans_path", song.has("trans") ? "/lrc/" + musicId + ".trans" : "");
        if (copyright == 3) {
            data.put("listen_time", song.getInt("listen_time"));
        }
        data.put("cr_from", song.getString("cr_from"));
        data.put("cr_jump", song.getString("cr_jump"));
        return data;
    }

    /** Server.getExtra rebuilt from the call's query. */
    private static String extra(Call c) {
        // platform, version and model are URL-encoded, and a missing one becomes an empty string.
        // market, token, uuid and test are appended as they are, so a missing one becomes the text
        // "null". Either way, the result must equal what the client signed.
        return "platform=" + encode(c.query("platform")) + "&version=" + encode(c.query("version"))
                + "&market=" + c.query("market") + "&model=" + encode(c.query("model"))
                + "&token=" + c.query("token") + "&uuid=" + c.query("uuid") + "&test=" + c.query("test");
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes spaces as '+', so model "Mi 4" becomes "Mi+4".
            return URLEncoder.encode(s == null ? "" : s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lyrics for a song title (local songs look theirs up by title and artist). */
    private JSONObject lyric(Call c) throws JSONException {
        // The title and the artist are trimmed and compared case-insensitively, but the catalog's
        // names are not trimmed. Only songs that have lyrics are considered.
        String title = c.need("title").trim();
        String artist = c.param("artist");
        List<JSONObject> byTitle = new ArrayList<JSONObject>();
        List<JSONObject> byBoth = new ArrayList<JSONObject>();
        for (JSONObject song : catalog.songs.values()) {
            if (song.has("lyric") && song.getString("music_name").equalsIgnoreCase(title)) {
                byTitle.add(song);
                String name = catalog.artistName(song.getString("artist_id"));
                if (artist != null && name.equalsIgnoreCase(artist.trim())) {
                    byBoth.add(song);
                }
            }
        }
        JSONArray list = new JSONArray();
        // When the artist also matches, only those songs are returned; otherwise every title match
        // is. For example, title "Hello" with two such songs, one by artist X: asking with artist
        // "X" gives one result, and asking with "Z" or with no artist gives both.
        for (JSONObject song : byBoth.isEmpty() ? byTitle : byBoth) {
            list.put(new JSONObject().put("title", song.getString("music_name"))
                    .put("artist", catalog.artistName(song.getString("artist_id")))
                    .put("lrc", "/lrc/" + song.getString("music_id") + ".lrc")
                    .put("cover_path", catalog.cover(song)));
        }
        return Backend.list("list", list);
    }

    /** Other songs of the same artist, and the selections holding the song. */
    private JSONObject relative(Call c) throws JSONException {
        JSONObject song = catalog.song(c.need("id"));
        List<JSONObject> songs = new ArrayList<JSONObject>();
        for (JSONObject other : catalog.songsOfArtist(song.getString("artist_id"))) {
            // The comparison is by reference, so the song is left out only when songsOfArtist
            // yields the same object that catalog.song returned.
            if (other != song) {
                songs.add(other);
            }
        }
        JSONArray bests = new JSONArray();
        for (JSONObject best : catalog.bests.values()) {
            // Each selection whose song list holds this song's id is added, with its listen count
            // for this run.
            if (contains(best.getJSONArray("songs"), song.getString("music_id"))) {
                bests.put(catalog.bestJson(best, listens(best.getInt("best_id"))));
            }
        }
        return new JSONObject().put("songs", catalog.songsJson(songs)).put("bests", bests);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private int listens(int bestId) {
        Integer n = backend.bestListens.get(bestId);
        // A selection with no counted plays gives 0 rather than null.
        return n == null ? 0 : n;
    }

    // ---- discover ----

    /** Selections by offset; the first page also carries the banners and the two columns. */
    private JSONObject bestList(Call c) throws JSONException {
        int offset = c.intParam("offset", 0);
        JSONArray list = new JSONArray();
        // The selections are paged by offset in backend.bestList order.
        for (JSONObject best : Backend.page(backend.bestList, offset)) {
            list.put(catalog.bestJson(best, listens(best.getInt("best_id"))));
        }
        JSONObject data = Backend.list("list", list);
        // Only the first page (offset 0) carries ad_ext; later pages hold just the list.
        if (offset == 0) {
            JSONArray top = new JSONArray();
            for (JSONObject ad : catalog.ads.values()) {
                String param = ad.getString("param");
                // A type 2 banner stores a selection id as decimal text in param. The id is
                // replaced by that selection's full JSON text, listen count included.
                if (ad.getInt("type") == 2) {
                    // SelectionFragment.onTopSelectionClick reads a selection as JSON
                    int bestId = Integer.parseInt(param);
                    param = catalog.bestJson(catalog.best(bestId), listens(bestId)).toString();
                }
                top.put(new JSONObject().put("ad_id", ad.getInt("ad_id")).put("type", ad.getInt("type"))
                        .put("img", ad.getString("img")).put("param", param));
            }
            // The left and right blocks each hold that side's image and the columns whose type is
            // "left" or "right".
            JSONObject columns = catalog.root.getJSONObject("best_columns");
            data.put("ad_ext", new JSONObject().put("top", top)
                    .put("left", new JSONObject().put("img", columns.getJSONObject("left").getString("img"))
                            .put("list", columns("left")))
                    .put("right", new JSONObject().put("img", columns.getJSONObject("right").getString("img"))
                            .put("list", columns("right"))));
        }
        return data;
    }

    /** Columns of a type ("left", "right"), all of them for an empty type. */
    private JSONArray columns(String type) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject column : catalog.columns.values()) {
            // A null or empty type lists every column. This is how columnList answers when the
            // call gives no type.
            if (type == null || type.isEmpty() || column.getString("type").equals(type)) {
                list.put(new JSONObject().put("column_id", column.getInt("column_id"))
                        .put("cover_img", column.getString("cover_img")));
            }
        }
        return list;
    }

    private JSONObject columnList(Call c) throws JSONException {
        return Backend.list("list", columns(c.param("type")));
    }

    private JSONObject column(Call c) throws JSONException {
        // A column_id that is missing or unknown gives 404.
        JSONObject column = catalog.columns.get(c.intParam("column_id", -1));
        if (column == null) {
            throw new Fail(404, "栏目不存在");
        }
        JSONArray songs = new JSONArray();
        JSONArray items = column.getJSONArray("songs");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Each song object gains the music_desc of its item in the column.
            songs.put(catalog.songJson(catalog.song(item.getString("music_id")))
                    .put("music_desc", item.getString("music_desc")));
        }
        JSONObject data = new JSONObject();
        // These keys are copied as they stand in the catalog, and each must be present there.
        for (String key : new String[]{"title", "subtitle", "artist_name", "artist_sub", "img", "colum_desc"}) {
            data.put(key, column.getString(key));
        }
        return data.put("issue_id", column.getInt("issue_id")).put("music_list", songs);
    }

    /** The content page of a banner (BestTopFragment asks with the banner's param). */
    private JSONObject ad(Call c) throws JSONException {
        // An ad_id that is missing or unknown gives 404.
        JSONObject ad = catalog.ads.get(c.intParam("ad_id", -1));
        if (ad == null) {
            throw new Fail(404, "内容不存在");
        }
        JSONObject data = new JSONObject();
        for (String key : new String[]{"top_img", "title", "subtitle", "mid_img", "desc1", "desc1_sub", "desc2"}) {
            data.put(key, ad.getString(key));
        }
        return data.put("music_list", catalog.songsJson(catalog.songsOf(ad.getJSONArray("songs"))));
    }

    // ---- search ----

    private JSONObject search(Call c) throws JSONException {
        // The key is trimmed and lowercased, and matched as a substring. An empty key is contained
        // in every name, so every song, artist and album matches.
        String key = c.need("key").trim().toLowerCase();
        int offset = c.intParam("offset", 0);
        List<JSONObject> songs = new ArrayList<JSONObject>();
        for (JSONObject song : catalog.songs.values()) {
            // Each song must name an album present in catalog.albums, since the album's name is
            // read without a check.
            String album = catalog.albums.get(song.getString("album_id")).getString("album_name");
            // A song matches on its own name, its artist's name or its album's name. For example,
            // key "blue" finds every song in an album called "Blue Hour".
            if (matches(key, song.getString("music_name"), catalog.artistName(song.getString("artist_id")), album)) {
                songs.add(song);
            }
        }
        List<String> artists = new ArrayList<String>();
        for (JSONObject artist : catalog.artists.values()) {
            if (matches(key, artist.getString("name"))) {
                artists.add(artist.getString("artist_id"));
            }
        }
        List<JSONObject> albums = new ArrayList<JSONObject>();
        for (JSONObject album : catalog.albums.values()) {
            if (matches(key, album.getString("album_name"), catalog.artistName(album.getString("artist_id")))) {
                albums.add(album);
            }
        }
        JSONArray artistList = new JSONArray();
        // The same offset pages the songs, the artists and the albums separately, so each list can
        // run out at a different page.
        for (String id : Backend.page(artists, offset)) {
            artistList.put(catalog.artistRef(id));
        }
        JSONArray albumList = new JSONArray();
        for (JSONObject album : Backend.page(albums, offset)) {
            albumList.put(catalog.albumJson(album));
        }
        // corrected is always an empty array.
        return new JSONObject()
                .put("music", Backend.list("list", catalog.songsJson(Backend.page(songs, offset))))
                .put("artist", Backend.list("list", artistList))
                .put("album", Backend.list("list", albumList))
                .put("corrected", new JSONArray());
    }

    private static boolean matches(String key, String... names) {
        for (String name : names) {
            // Returns on the first name that holds the key; the key must already be lowercased.
            if (name.toLowerCase().contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** Up to ten song, artist and album names holding the typed text; the first ten (hot words) for none. */
    private JSONObject suggestionWords(Call c) throws JSONException {
        // A missing q becomes "", which every word contains, so the answer is the first ten words.
        String q = c.param("q") == null ? "" : c.param("q").trim().toLowerCase();
        // The set keeps the first-seen order (songs, then artists, then albums) and drops repeats.
        // A song and an album that share a title are suggested once.
        Set<String> words = new LinkedHashSet<String>();
        for (JSONObject song : catalog.songs.values()) {
            words.add(song.getString("music_name"));
        }
        for (JSONObject artist : catalog.artists.values()) {
            words.add(artist.getString("name"));
        }
        for (JSONObject album : catalog.albums.values()) {
            words.add(album.getString("album_name"));
        }
        JSONArray list = new JSONArray();
        for (String word : words) {
            // The loop still walks every word, but only the first ten matches are kept.
            if (list.length() < 10 && word.toLowerCase().contains(q)) {
                list.put(word);
            }
        }
        return Backend.list("list", list);
    }

    // ---- ranks ----

    private JSONObject rankMain(Call c) throws JSONException {
        JSONObject main = catalog.root.getJSONObject("rank").getJSONObject("main");
        return new JSONObject().put("musics", catalog.songsJson(catalog.songsOf(main.getJSONArray("songs"))))
                .put("artists", artistRefs(main.getJSONArray("artists")));
    }

    private JSONArray artistRefs(JSONArray ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            catalog.artist(ids.getString(i));
            list.put(catalog.artistRef(ids.getString(i)));
        }
        return list;
    }

    private JSONObject rankSongs(Call c) throws JSONException {
        JSONArray ranks = catalog.root.getJSONObject("rank").getJSONArray("songs");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ranks.length(); i++) {
            JSONObject rank = ranks.getJSONObject(i);
            list.put(new JSONObject().put("name", rank.getString("name"))
                    .put("rank", catalog.songsJson(catalog.songsOf(rank.getJSONArray("songs")))));
        }
        // Both rank routes send the same create_time, the catalog's rank_time.
        return new JSONObject().put("create_time", catalog.root.getLong("rank_time")).put("list", list);
    }

    private JSONObject rankArtists(Call c) throws JSONException {
        JSONArray ranks = catalog.root.getJSONObject("rank").getJSONArray("artists");
        JSONArray list = new JSONArray();
        for (int i = 0; i < ranks.length(); i++) {
            JSONObject rank = ranks.getJSONObject(i);
            list.put(new JSONObject().put("name", rank.getString("name"))
                    .put("rank", artistRefs(rank.getJSONArray("artists"))));
        }
        return new JSONObject().put("create_time", catalog.root.getLong("rank_time")).put("list", list);
    }

    // ---- artists and albums ----

    private JSONObject artistInfo(Call c) throws JSONException {
        String id = c.need("id");
        JSONObject artist = catalog.artist(id);
        // songs and albums here are counts, not lists.
        return new JSONObject().put("name", artist.getString("name")).put("desc", artist.getString("desc"))
                .put("songs", catalog.songsOfArtist(id).size()).put("albums", catalog.albumsOfArtist(id).size());
    }

    /** An artist's songs; items carry no artist fields (HttpArtistSongsRequest stamps its own). */
    private JSONObject artistSongs(Call c) throws JSONException {
        String id = c.need("id");
        catalog.artist(id);
        JSONArray list = new JSONArray();
        for (JSONObject song : Backend.page(catalog.songsOfArtist(id), c.intParam("offset", 0))) {
            list.put(new JSONObject().put("music_id", song.getString("music_id"))
                    .put("music_name", song.getString("music_name")).put("cover_path", catalog.cover(song))
                    .put("music_type", song.optInt("music_type", 0)).put("isnew", song.optInt("isnew", 0))
                    .put("hascopyright", song.getInt("hascopyright")));
        }
        return Backend.list("list", list);
    }

    private JSONObject artistAlbums(Call c) throws JSONException {
        String id = c.need("id");
        catalog.artist(id);
        JSONArray list = new JSONArray();
        for (JSONObject album : Backend.page(catalog.albumsOfArtist(id), c.intParam("offset", 0))) {
            list.put(catalog.albumJson(album));
        }
        return Backend.list("list", list);
    }

    private JSONObject album(Call c) throws JSONException {
        JSONObject album = catalog.album(c.need("id"));
        List<JSONObject> songs = new ArrayList<JSONObject>();
        for (JSONObject song : catalog.songs.values()) {
            // The songs are gathered in catalog order by comparing album_id as strings.
            if (song.getString("album_id").equals(album.getString("album_id"))) {
                songs.add(song);
            }
        }
        return new JSONObject().put("album_name", album.getString("album_name"))
                .put("artist", catalog.artistName(album.getString("artist_id")))
                .put("cover_path", album.getString("cover_path")).put("date", album.getString("date"))
                .put("desc", album.getString("desc")).put("list", catalog.songsJson(songs));
    }

    // ---- radios and barrage ----

    private JSONObject radio(Call c) {
        // Shared by radioMusic, radioPicture, barragePost and barrageList. A radio_id that is
        // missing or unknown gives 404.
        JSONObject radio = catalog.radios.get(c.intParam("radio_id", -1));
        if (radio == null) {
            throw new Fail(404, "电台不存在");
        }
        return radio;
    }

    private JSONObject radioList(Call c) throws JSONException {
        JSONArray list = new JSONArray();
        // The radios are copied into a list so they can be paged by offset in the catalog's order.
        for (JSONObject radio : Backend.page(new ArrayList<JSONObject>(catalog.radios.values()), c.intParam("offset", 0))) {
            Integer extra = backend.radioListens.get(radio.getInt("radio_id"));
            // listen_count is the catalog's base count plus the plays counted in this run through
            // counter /music with channel 2. For example, a base of 500 and 3 counted plays give
            // 503.
            JSONObject item = new JSONObject().put("radio_id", radio.getInt("radio_id"))
                    .put("radio_name", radio.getString("radio_name")).put("radio_type", radio.getInt("radio_type"))
                    .put("img", radio.getString("img"))
                    .put("listen_count", radio.getInt("listen_count") + (extra == null ? 0 : extra));
            // nick is sent only for radios that have one.
            if (radio.has("nick")) {
                item.put("nick", radio.getString("nick"));
            }
            list.put(item);
        }
        return Backend.list("list", list);
    }

    private JSONObject radioMusic(Call c) throws JSONException {
        JSONObject radio = radio(c);
        return new JSONObject().put("top", catalog.songsJson(catalog.songsOf(radio.getJSONArray("top"))))
                .put("random", catalog.songsJson(catalog.songsOf(radio.getJSONArray("random"))));
    }

    private JSONObject radioPicture(Call c) throws JSONException {
        JSONObject radio = radio(c);
        JSONArray pictures = radio.getJSONArray("pictures");
        JSONArray list = new JSONArray();
        for (int i = 0; i < pictures.length(); i++) {
            // The ids are the radio id and a position counted from 1, so radio 7's second picture
            // is "7_2".
            list.put(new JSONObject().put("pic_id", radio.getInt("radio_id") + "_" + (i + 1))
                    .put("url", pictures.getString(i)));
        }
        // These items go under the key "picture", not "list".
        return Backend.list("picture", list);
    }

    /** Barrage messages a user may still post in this run. */
    private int barrageLeft(Account me) throws JSONException {
        // The quota minus the messages posted, never below 0. For example, a quota of 3 with 3
        // posted leaves 0.
        return Math.max(0, catalog.root.getInt("barrage_quota") - me.barragesPosted);
    }

    private JSONObject barragePost(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONObject radio = radio(c);
        String musicId = c.need("music_id");
        catalog.song(musicId);
        String msg = c.need("msg");
        // The quota is checked before timeoffset is parsed, so a user with none left gets 403 even
        // when timeoffset is malformed.
        if (barrageLeft(me) <= 0) {
            throw new Fail(403, "今天的弹幕已经用完了");
        }
        long timeoffset;
        try {
            // A timeoffset that is not a whole number gives 400.
            timeoffset = Long.parseLong(c.need("timeoffset"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误 timeoffset");
        }
        backend.addBarrage(radio.getInt("radio_id"), musicId, (int) timeoffset, Auth.displayName(me), msg);
        // The count rises only after the barrage has been stored, so a refused call does not use
        // up the quota.
        me.barragesPosted++;
        return null;
    }

    private JSONObject barrageList(Call c) throws JSONException {
        JSONObject radio = radio(c);
        // Barrage is kept per radio and song under "radioId:musicId", such as "3:1024". A pair
        // with no barrage yet gives null, which is answered as an empty list.
        List<JSONObject> list = backend.barrages.get(radio.getInt("radio_id") + ":" + c.need("music_id"));
        // Sorting a copy leaves the backend's stored list in its own order.
        List<JSONObject> sorted = list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
        Collections.sort(sorted, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                // A message without timeoffset sorts as 0. Collections.sort is stable, so messages
                // with equal offsets keep their stored order.
                return Integer.compare(x.optInt("timeoffset"), y.optInt("timeoffset"));
            }
        });
        return Backend.list("list", new JSONArray(sorted));
    }

    // ---- counters ----

    /** Listening seconds, which are the pet's experience (ListenCounter). */
    private JSONObject listen(Call c) {
        Account me = backend.me(c);
        int during = c.intParam("during", 0);
        // The same seconds are added to listening time and to experience. For example, during=180
        // raises both by 180.
        me.listenSeconds += during;
        me.exp += during;
        return null;
    }

    /** One play of a song; channel 1 counts for a selection, 2 for a radio (MusicController). */
    private JSONObject music(Call c) {
        String musicId = c.need("music_id");
        // Every call records the play, whatever its channel.
        backend.plays.add(musicId);
        int id = c.intParam("id", -1);
        int channel = c.intParam("channel", 0);
        // Only an id of 0 or more counts. Channel 1 adds to the selection's count (shown by
        // bestList and relative), and channel 2 adds to the radio's (shown by radioList). Any
        // other channel records only the play.
        if (id >= 0 && channel == 1) {
            backend.bestListens.put(id, listens(id) + 1);
        } else if (id >= 0 && channel == 2) {
            Integer r = backend.radioListens.get(id);
            backend.radioListens.put(id, r == null ? 1 : r + 1);
        }
        return null;
    }
}
