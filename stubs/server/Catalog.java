// Backend stand-in (stubs/server): the made-up catalog read from stubs/server/catalog.json, with
// the JSON shapes that the app's Http*Request parsers read for songs, albums and selections.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
    final JSONObject root;
    final Map<String, JSONObject> songs = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> artists = new LinkedHashMap<String, JSONObject>();
    final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();
    final Map<Integer, JSONObject> bests = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> columns = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> ads = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> radios = new LinkedHashMap<Integer, JSONObject>();
    final Map<Integer, JSONObject> tasks = new LinkedHashMap<Integer, JSONObject>();

    Catalog(File file) throws IOException {
        try {
            root = new JSONObject(new String(Files.readAllBytes(file.toPath()), Backend.UTF8));
            index("songs", "music_id", songs);
            index("artists", "artist_id", artists);
            index("albums", "album_id", albums);
            indexInt("bests", "best_id", bests);
            indexInt("columns", "column_id", columns);
            indexInt("ads", "ad_id", ads);
            indexInt("radios", "radio_id", radios);
            indexInt("tasks", "id", tasks);
        } catch (JSONException e) {
            throw new IOException("bad catalog " + file, e);
        }
    }

    private void index(String name, String key, Map<String, JSONObject> map) throws JSONException {
        JSONArray array = root.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            map.put(object.getString(key), object);
        }
    }

    private void indexInt(String name, String key, Map<Integer, JSONObject> map) throws JSONException {
        JSONArray array = root.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            map.put(object.getInt(key), object);
        }
    }

    JSONObject song(String id) {
        JSONObject song = songs.get(id);
        if (song == null) {
            throw new Fail(404, "歌曲不存在");
        }
        return song;
    }

    JSONObject artist(String id) {
        JSONObject artist = artists.get(id);
        if (artist == null) {
            throw new Fail(404, "歌手不存在");
        }
        return artist;
    }

    JSONObject album(String id) {
        JSONObject album = albums.get(id);
        if (album == null) {
            throw new Fail(404, "专辑不存在");
        }
        return album;
    }

    JSONObject best(int id) {
        JSONObject best = bests.get(id);
        if (best == null) {
            throw new Fail(404, "精选不存在");
        }
        return best;
    }

    String artistName(String artistId) {
        return artists.get(artistId).optString("name");
    }

    String cover(JSONObject song) {
        return albums.get(song.optString("album_id")).optString("cover_path");
    }

    /** A song as every song list reads it (music_id, music_name, artist_id, artist, cover_path...). */
    JSONObject songJson(JSONObject song) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("music_id", song.getString("music_id"));
        o.put("music_name", song.getString("music_name"));
        o.put("artist_id", song.getString("artist_id"));
        o.put("artist", artistName(song.getString("artist_id")));
        o.put("cover_path", cover(song));
        o.put("music_type", song.optInt("music_type", 0));
        o.put("hascopyright", song.getInt("hascopyright"));
        return o;
    }

    JSONArray songsJson(List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject song : list) {
            array.put(songJson(song));
        }
        return array;
    }

    /** The catalog songs named by an array of ids, in its order. */
    List<JSONObject> songsOf(JSONArray ids) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                list.add(song(ids.getString(i)));
            }
        }
        return list;
    }

    List<JSONObject> songsOfArtist(String artistId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject song : songs.values()) {
            if (song.optString("artist_id").equals(artistId)) {
                list.add(song);
            }
        }
        return list;
    }

    List<JSONObject> albumsOfArtist(String artistId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject album : albums.values()) {
            if (album.optString("artist_id").equals(artistId)) {
                list.add(album);
            }
        }
        return list;
    }

    JSONObject albumJson(JSONObject album) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("album_id", album.getString("album_id"));
        o.put("album_name", album.getString("album_name"));
        o.put("cover_path", album.getString("cover_path"));
        o.put("date", album.getString("date"));
        o.put("artist", artistName(album.getString("artist_id")));
        return o;
    }

    JSONObject artistRef(String artistId) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("artist_id", artistId);
        o.put("artist", artistName(artistId));
        return o;
    }

    /** A selection (best list) with the listen count the run has reached. */
    JSONObject bestJson(JSONObject best, int extraListens) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("best_id", best.getInt("best_id"));
        o.put("title", best.getString("title"));
        o.put("content", best.getString("content"));
        o.put("img", best.getString("img"));
        o.put("listen_count", best.getInt("listen_count") + extraListens);
        return o;
    }
}
