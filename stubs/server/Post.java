// Backend stand-in (stubs/server): one crossover (串台) post, seeded from the catalog or published.
package server;

import org.json.JSONArray;

import java.util.LinkedHashSet;
import java.util.Set;

final class Post {
    final String uid;
    final int createTime;
    final String title;
    final String cover;
    final String bgm;
    final int crossType;
    final String video;
    final JSONArray pics;
    int readCount;
    boolean deleted;
    final Set<String> zans = new LinkedHashSet<String>();
    final Set<String> favs = new LinkedHashSet<String>();

    Post(String uid, int createTime, String title, String cover, String bgm, int crossType, String video,
            JSONArray pics) {
        this.uid = uid;
        this.createTime = createTime;
        this.title = title;
        this.cover = cover;
        this.bgm = bgm;
        this.crossType = crossType;
        this.video = video;
        this.pics = pics;
    }
}
