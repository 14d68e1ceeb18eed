// Backend stand-in (stubs/server): one soulmate share (songs one user sent another).
package server;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class Feed {
    final String from;
    final String to;
    final boolean random;
    final int createTime;
    final String message;
    final List<String> musics;
    boolean read;
    /** Uids that cleared this feed from their list. */
    final Set<String> clearedBy = new HashSet<String>();

    Feed(String from, String to, boolean random, int createTime, String message, List<String> musics) {
        this.from = from;
        this.to = to;
        this.random = random;
        this.createTime = createTime;
        this.message = message;
        this.musics = musics;
    }
}
