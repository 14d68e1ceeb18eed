// Backend stand-in (stubs/server): the files of the cdn/image0N hosts (port 80). Paths are the
// relative URLs the JSON gives; files come from stubs/server/cdn, lyrics from the catalog, zips
// are built at start, uploads are kept in memory. GET, HEAD and byte ranges (HttpDownloader).
package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Cdn {
    /** The start page zip that /firstpage lists; it unpacks to index.html at its root. */
    static final String FIRST_PAGE = "/web/start_1.zip";
    private static final Pattern ARTIST_PIC = Pattern.compile("/\\d/\\d/(\\d+)\\.jpg");
    private static final Pattern LRC = Pattern.compile("/lrc/(\\w+)\\.(lrc|trans)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Backend backend;
    private final File files;
    private final Map<String, byte[]> memory = new LinkedHashMap<String, byte[]>();
    private final List<String> uploads = new ArrayList<String>();

    Cdn(Backend backend, File dir) throws IOException {
        this.backend = backend;
        this.files = new File(dir, "cdn");
        // the downloadable start page is the app's bundled one
        memory.put(FIRST_PAGE, zip(new File(dir, "../../src/main/assets/web"), null));
        File[] gifDirs = new File(files, "pet/gif").listFiles();
        if (gifDirs != null) {
            for (File gifDir : gifDirs) {
                if (gifDir.isDirectory()) {
                    // StorageUtil.getLevelGifs: each zip holds one folder named like the zip
                    memory.put("/pet/gif/" + gifDir.getName() + ".zip", zip(gifDir, gifDir.getName() + "/"));
                }
            }
        }
    }

    int size(String path) {
        synchronized (memory) {
            return memory.get(path).length;
        }
    }

    /** Keeps an uploaded file and returns the path it is served at. */
    String upload(String extension, byte[] data) {
        synchronized (memory) {
            String path = "/cross/upload/" + (uploads.size() + 1) + "." + extension;
            memory.put(path, data);
            uploads.add(path);
            return path;
        }
    }

    List<String> uploadPaths() {
        synchronized (memory) {
            return new ArrayList<String>(uploads);
        }
    }

    void serve(HttpExchange exchange, Call call) throws IOException {
        String path = call.path;
        if (path.endsWith("_80")) {
            // HttpURLUtil.getFullSmallPicURL: the small version of a picture
            path = path.substring(0, path.length() - 3);
        }
        byte[] data = find(path);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type(path));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(call.method)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                to = Math.min(to, Integer.parseInt(m.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.sendResponseHeaders(status, to - from + 1);
        OutputStream out = exchange.getResponseBody();
        out.write(data, from, to - from + 1);
        out.close();
    }

    private byte[] find(String path) throws IOException {
        synchronized (memory) {
            if (memory.containsKey(path)) {
                return memory.get(path);
            }
        }
        Matcher lrc = LRC.matcher(path);
        if (lrc.matches()) {
            JSONObject song = backend.catalog.songs.get(lrc.group(1));
            String key = "lrc".equals(lrc.group(2)) ? "lyric" : "trans";
            return song == null || !song.has(key) ? null : song.optString(key).getBytes(Backend.UTF8);
        }
        Matcher artist = ARTIST_PIC.matcher(path);
        if (artist.matches()) {
            // HttpURLUtil.artistPicURL: /<next to last digit>/<last digit>/<artist_id>.jpg
            path = "/artist/" + artist.group(1) + ".jpg";
        }
        if (path.contains("..")) {
            return null;
        }
        File file = new File(files, path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static String type(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if ("png".equals(ext)) {
            return "image/png";
        } else if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return "image/jpeg";
        } else if ("gif".equals(ext)) {
            return "image/gif";
        } else if ("wav".equals(ext)) {
            return "audio/wav";
        } else if ("mp3".equals(ext)) {
            return "audio/mpeg";
        } else if ("mp4".equals(ext)) {
            return "video/mp4";
        } else if ("zip".equals(ext)) {
            return "application/zip";
        } else if ("lrc".equals(ext) || "trans".equals(ext)) {
            return "text/plain; charset=utf-8";
        } else if ("html".equals(ext)) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    /** Zips the files of a folder, each entry named prefix + file name (prefix may be null). */
    private static byte[] zip(File folder, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        File[] list = folder.listFiles();
        if (list == null) {
            throw new IOException("missing " + folder);
        }
        Arrays.sort(list);
        for (File file : list) {
            if (file.isFile()) {
                zip.putNextEntry(new ZipEntry((prefix == null ? "" : prefix) + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        zip.close();
        return bytes.toByteArray();
    }
}
