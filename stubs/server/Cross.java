// Backend stand-in (stubs/server): the crossover (串台) endpoints of cross.musicsvc.example:8122
// (lists, topics, detail, publish, delete, zan, fav, report) and upload.musicsvc.example's
// /upload_file, shaped as JsonUtil and the Http*CO* requests read them.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

final class Cross {
    private final Backend backend;
    private final Catalog catalog;

    private Cross(Backend backend) {
        this.backend = backend;
        this.catalog = backend.catalog;
    }

    static void register(Backend backend) {
        final Cross cross = new Cross(backend);
        backend.routes.put("cross /com/hotnew", cross::hotNew);
        backend.routes.put("cross /com/TopicList", cross::topicList);
        backend.routes.put("cross /get/usercross", cross::userCross);
        backend.routes.put("cross /get/fav", cross::myFavs);
        backend.routes.put("cross /get/myzan", cross::myZans);
        backend.routes.put("cross /com/info", cross::detail);
        backend.routes.put("cross /get/recommend", c -> Backend.list("list",
                cross.catalog.songsJson(cross.catalog.songsOf(cross.catalog.root.getJSONArray("recommend")))));
        backend.routes.put("cross /set/report", cross::report);
        backend.routes.put("cross /set/publish", cross::publish);
        backend.routes.put("cross /set/delete", cross::delete);
        backend.routes.put("cross /set/zan", c -> cross.mark(c, true));
        backend.routes.put("cross /set/fav", c -> cross.mark(c, false));
        backend.routes.put("upload /upload_file", cross::upload);
    }

    private Post post(String uid, int createTime) {
        for (Post post : backend.posts) {
            if (post.uid.equals(uid) && post.createTime == createTime) {
                return post;
            }
        }
        throw new Fail(404, "作品不存在");
    }

    private Post post(Call c) {
        return post(c.need("uid"), c.intParam("create_time", -1));
    }

    /** A post as JsonUtil.getCrossover reads it; a deleted one only says so. */
    private JSONObject postJson(Post post) throws JSONException {
        Account author = backend.accounts.get(post.uid);
        JSONObject o = new JSONObject().put("uid", post.uid).put("create_time", post.createTime)
                .put("nick", Auth.displayName(author));
        if (!author.decs.isEmpty()) {
            o.put("pos_id", author.decs.get(0)[0]).put("dec_id", author.decs.get(0)[1]);
        }
        if (post.deleted) {
            return o.put("deleted", 1);
        }
        JSONArray zans = new JSONArray();
        for (String uid : post.zans) {
            zans.put(new JSONObject().put("uid", uid).put("nick", Auth.displayName(backend.accounts.get(uid))));
        }
        o.put("cover", post.cover).put("title", post.title).put("read_count", post.readCount)
                .put("cross_type", post.crossType)
                .put("zan", new JSONObject().put("zan_count", post.zans.size()).put("zan_array", zans));
        if (post.video != null) {
            o.put("video", post.video);
        }
        return o;
    }

    /** Live posts, the newest first. */
    private List<Post> live() {
        List<Post> list = new ArrayList<Post>();
        for (Post post : backend.posts) {
            if (!post.deleted) {
                list.add(post);
            }
        }
        Collections.sort(list, new Comparator<Post>() {
            @Override
            public int compare(Post x, Post y) {
                return Integer.compare(y.createTime, x.createTime);
            }
        });
        return list;
    }

    /** One page of posts with "more" (1 while posts remain after it). */
    private JSONObject page(List<Post> all, int offset) throws JSONException {
        JSONArray list = new JSONArray();
        for (Post post : Backend.page(all, offset)) {
            list.put(postJson(post));
        }
        return new JSONObject().put("list", list).put("more", offset + Backend.PAGE < all.size() ? 1 : 0);
    }

    /** hot_new 1: the most zans first; 2: the newest first. The first page carries the topics. */
    private JSONObject hotNew(Call c) throws JSONException {
        int offset = c.intParam("offset", 0);
        List<Post> list = live();
        if (c.intParam("hot_new", 2) == 1) {
            Collections.sort(list, new Comparator<Post>() {
                @Override
                public int compare(Post x, Post y) {
                    return Integer.compare(y.zans.size(), x.zans.size());
                }
            });
        }
        JSONObject data = page(list, offset);
        if (offset == 0) {
            data.put("topic_list", catalog.root.getJSONArray("topics"));
        }
        return data;
    }

    /** Posts of a topic: those whose title holds "#topic title#". */
    private JSONObject topicList(Call c) throws JSONException {
        String topic = c.need("topic");
        JSONArray topics = catalog.root.getJSONArray("topics");
        String title = null;
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getString("topic").equals(topic)) {
                title = topics.getJSONObject(i).getString("title");
            }
        }
        if (title == null) {
            throw new Fail(404, "话题不存在");
        }
        List<Post> list = new ArrayList<Post>();
        for (Post post : live()) {
            if (post.title.contains("#" + title + "#")) {
                list.add(post);
            }
        }
        return page(list, c.intParam("offset", 0));
    }

    private JSONObject userCross(Call c) throws JSONException {
        String uid = c.need("uid");
        List<Post> list = new ArrayList<Post>();
        for (Post post : live()) {
            if (post.uid.equals(uid)) {
                list.add(post);
            }
        }
        return page(list, c.intParam("offset", 0));
    }

    private JSONObject myFavs(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONArray list = new JSONArray();
        for (int i = backend.posts.size() - 1; i >= 0; i--) {
            if (backend.posts.get(i).favs.contains(me.uid)) {
                list.put(postJson(backend.posts.get(i)));
            }
        }
        return new JSONObject().put("list", list).put("more", 0);
    }

    private JSONObject myZans(Call c) throws JSONException {
        Account me = backend.me(c);
        JSONArray list = new JSONArray();
        for (Post post : backend.posts) {
            if (post.zans.contains(me.uid)) {
                list.put(new JSONObject().put("uid", post.uid).put("create_time", post.createTime));
            }
        }
        return Backend.list("list", list);
    }

    /** The detail of a post (counts one read): its song, video or pictures. */
    private JSONObject detail(Call c) throws JSONException {
        Post post = post(c);
        if (post.deleted) {
            return postJson(post);
        }
        post.readCount++;
        JSONObject data = postJson(post);
        if (post.bgm != null && catalog.songs.containsKey(post.bgm)) {
            data.put("music_info", catalog.songJson(catalog.songs.get(post.bgm)));
        }
        return data.put("pics", post.pics);
    }

    private JSONObject report(Call c) {
        backend.me(c);
        Post post = post(c.need("reported_uid"), c.intParam("reported_create_time", -1));
        // the app sends an empty text (CrossoverShowActivity reports without a reason)
        String text = c.param("text");
        backend.reports.add(post.uid + ":" + post.createTime + ":" + (text == null ? "" : text));
        return null;
    }

    /** Publishes pictures with a song (cross_type 0) or a video (cross_type 1). */
    private JSONObject publish(Call c) throws JSONException {
        Account me = backend.me(c);
        String cover = c.need("cover");
        String title = c.need("title");
        int crossType = c.intParam("cross_type", 0);
        String bgm = null;
        String video = null;
        JSONArray pics = new JSONArray();
        if (crossType == 1) {
            video = c.need("video");
        } else {
            bgm = c.need("bgm");
            catalog.song(bgm);
            String raw = c.param("pics");
            if (raw != null && !raw.isEmpty()) {
                try {
                    pics = new JSONArray(raw);
                } catch (JSONException e) {
                    throw new Fail(400, "参数错误 pics");
                }
            }
        }
        int createTime = backend.now();
        while (exists(me.uid, createTime)) {
            createTime++;
        }
        backend.posts.add(new Post(me.uid, createTime, title, cover, bgm, crossType, video, pics));
        return null;
    }

    private boolean exists(String uid, int createTime) {
        for (Post post : backend.posts) {
            if (post.uid.equals(uid) && post.createTime == createTime) {
                return true;
            }
        }
        return false;
    }

    private JSONObject delete(Call c) {
        Account me = backend.me(c);
        Post post = post(c);
        if (!post.uid.equals(me.uid)) {
            throw new Fail(403, "只能删除自己的作品");
        }
        post.deleted = true;
        return null;
    }

    /** set/zan and set/fav: status 1 adds the caller, 0 takes it back. */
    private JSONObject mark(Call c, boolean zan) {
        Account me = backend.me(c);
        Post post = post(c);
        Set<String> marks = zan ? post.zans : post.favs;
        if (c.intParam("status", 1) == 1) {
            if (post.deleted) {
                throw new Fail(404, "作品已删除");
            }
            marks.add(me.uid);
        } else {
            marks.remove(me.uid);
        }
        return null;
    }

    /** FileUploadUtil's multipart POST (one part, "uploaded_file"); answers the file's CDN path. */
    private JSONObject upload(Call c) throws JSONException {
        backend.me(c);
        int at = c.contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(400, "不是文件上传");
        }
        String boundary = "--" + c.contentType.substring(at + "boundary=".length()).trim();
        String text = new String(c.body, Charset.forName("ISO-8859-1"));
        int headersEnd = text.indexOf("\r\n\r\n");
        int end = text.lastIndexOf("\r\n" + boundary);
        if (!text.startsWith(boundary) || headersEnd < 0 || end < headersEnd) {
            throw new Fail(400, "文件格式不正确");
        }
        String headers = text.substring(0, headersEnd);
        int name = headers.indexOf("filename=\"");
        String filename = name < 0 ? "" : headers.substring(name + 10, headers.indexOf('"', name + 10));
        String extension = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1) : "bin";
        byte[] data = new byte[end - headersEnd - 4];
        System.arraycopy(c.body, headersEnd + 4, data, 0, data.length);
        return new JSONObject().put("uri", backend.cdn.upload(extension, data));
    }
}
