// Backend stand-in (stubs/server): one HTTP request to the stand-in, with its query and form
// parameters split apart (a POST's form may repeat a query name, e.g. the Weibo login's "token").
package server;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {
    final String method;
    final String host;
    final String path;
    final String contentType;
    final byte[] body;
    final Map<String, List<String>> query;
    final Map<String, List<String>> form;

    Call(String method, String host, String path, String rawQuery, String contentType, byte[] body) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.contentType = contentType == null ? "" : contentType;
        this.body = body;
        this.query = parse(rawQuery);
        this.form = this.contentType.startsWith("application/x-www-form-urlencoded")
                ? parse(new String(body, Backend.UTF8)) : new LinkedHashMap<String, List<String>>();
    }

    /** The host name's first label: "auth", "api", "cross", "counter", "upload", "cdn"... */
    String hostLabel() {
        int dot = host.indexOf('.');
        int colon = host.indexOf(':');
        int end = dot >= 0 ? dot : (colon >= 0 ? colon : host.length());
        return host.substring(0, end);
    }

    /** A parameter of the form body, else of the query string; null when missing. */
    String param(String name) {
        List<String> values = form.containsKey(name) ? form.get(name) : query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    String query(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    List<String> params(String name) {
        List<String> values = form.containsKey(name) ? form.get(name) : query.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** A required parameter: missing or empty refuses the call. */
    String need(String name) {
        String value = param(name);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "缺少参数 " + name);
        }
        return value;
    }

    int intParam(String name, int def) {
        String value = param(name);
        if (value == null || value.isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数错误 " + name);
        }
    }

    private static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq >= 0 ? pair.substring(0, eq) : pair);
            String value = eq >= 0 ? decode(pair.substring(eq + 1)) : "";
            List<String> values = map.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                map.put(name, values);
            }
            values.add(value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
