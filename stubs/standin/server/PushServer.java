/*
 * Stand-in for the push server that the in-house push SDK (jp.co.garvebex.sdk.push) talks to,
 * mounted under /push/ (the app's setting push_sdk_host). JSON in and out (see the SDK's DAOs):
 *   GET  user/init?app_serial=S          registers a user        -> {"success":true,"user_uuid":U}
 *   POST user/device_token {user_uuid, device_token}              -> {"success":true}
 *   POST user/update   {user_uuid, params:{push,position,notice,notice_count}}
 *   POST user/position {user_uuid, lat, long}
 *   POST user/attrs    {user_uuid, attrs:[{name,value},...]}
 *   POST push/list     {user_uuid, after:"yyyy-MM-dd HH:mm:ss"|"null"} -> array of the notices
 *                      sent after that date, oldest first: {id,title,link_url,download_url,send_datetime}
 *   POST push/detail   {user_uuid, message_id}                    -> one notice
 *   POST push/status   {user_uuid, message_id, status: 2 received | 3 read}
 *   POST push/badge    {user_uuid}                                -> {"success":true,"badge_number":N}
 *                      N = the notices the user has not read
 *   GET  page/<id>.html                                           the notice's page (its download_url)
 * Users and what they sent are kept in memory. The notices sent are read from stubs/push/notices.txt
 * (one a line: send date, title, link URL, text; tab-separated). Errors: HTTP 400 (bad request),
 * 404 (unknown user or notice), 405, each with {"success":false,"code":status,"message":...}.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class PushServer implements HttpHandler {

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    /** The registered users by uuid: what each has sent, and the notices' statuses. */
    private static final Map<String, Map<String, Object>> USERS = new ConcurrentHashMap<>();

    private final List<Map<String, Object>> notices = new ArrayList<>();

    PushServer(File folder) throws IOException {
        File file = new File(folder, "notices.txt");
        int id = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (line.startsWith("#") || f.length < 4) {
                continue;
            }
            Map<String, Object> notice = new LinkedHashMap<>();
            notice.put("id", ++id);
            notice.put("title", f[1]);
            notice.put("link_url", f[2]);
            notice.put("download_url", StandInServer.ROOT + "push/page/" + id + ".html");
            notice.put("send_datetime", f[0]);
            notice.put("text", f[3]);
            notices.add(notice);
        }
        notices.sort(Comparator.comparing(n -> (String) n.get("send_datetime")));
    }

    /** What the server holds of a user (keys: app_serial, device_token, params, lat, long, attrs, status), or null. */
    public static Map<String, Object> user(String uuid) {
        return uuid == null ? null : USERS.get(uuid);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/push/".length());
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("user/init")) {
                if (!method.equals("GET")) {
                    throw new Failure(405, "GET only");
                }
                String serial = query(exchange, "app_serial");
                if (serial == null || serial.isEmpty()) {
                    throw new Failure(400, "app_serial missing");
                }
                String uuid = UUID.randomUUID().toString();
                Map<String, Object> user = new ConcurrentHashMap<>();
                user.put("app_serial", serial);
                user.put("attrs", new ConcurrentHashMap<String, Object>());
                user.put("status", new ConcurrentHashMap<Integer, Integer>());
                USERS.put(uuid, user);
                json(exchange, "{\"success\":true,\"user_uuid\":" + quote(uuid) + "}");
                return;
            }
            if (path.startsWith("page/") && path.endsWith(".html")) {
                Map<String, Object> notice = notice(path.substring(5, path.length() - 5));
                String html = "<html><head><meta charset=\"utf-8\"><title>" + html(notice.get("title")) + "</title></head>"
                        + "<body><h1>" + html(notice.get("title")) + "</h1><p>" + html(notice.get("text")) + "</p></body></html>";
                StandInServer.send(exchange, 200, "text/html; charset=utf-8", html);
                return;
            }
            if (!method.equals("POST")) {
                throw new Failure(405, "POST only");
            }
            Object parsed;
            try {
                parsed = new Json(StandInServer.readBody(exchange)).read();
            } catch (RuntimeException e) {
                throw new Failure(400, "body is not JSON");
            }
            if (!(parsed instanceof Map)) {
                throw new Failure(400, "body is not a JSON object");
            }
            Map<?, ?> body = (Map<?, ?>) parsed;
            Map<String, Object> user = USERS.get(String.valueOf(body.get("user_uuid")));
            if (user == null) {
                throw new Failure(404, "unknown user_uuid");
            }
            switch (path) {
                case "user/device_token":
                    user.put("device_token", text(body, "device_token"));
                    break;
                case "user/update":
                    Object params = body.get("params");
                    if (!(params instanceof Map)) {
                        throw new Failure(400, "params missing");
                    }
                    for (String key : new String[] {"push", "position", "notice", "notice_count"}) {
                        number(((Map<?, ?>) params), key);
                    }
                    user.put("params", params);
                    break;
                case "user/position":
                    user.put("lat", number(body, "lat"));
                    user.put("long", number(body, "long"));
                    break;
                case "user/attrs":
                    if (!(body.get("attrs") instanceof List)) {
                        throw new Failure(400, "attrs missing");
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> attrs = (Map<String, Object>) user.get("attrs");
                    for (Object attr : (List<?>) body.get("attrs")) {
                        if (!(attr instanceof Map)) {
                            throw new Failure(400, "attr is not an object");
                        }
                        attrs.put(text((Map<?, ?>) attr, "name"), String.valueOf(((Map<?, ?>) attr).get("value")));
                    }
                    break;
                case "push/list":
                    json(exchange, list(text(body, "after")));
                    return;
                case "push/detail":
                    json(exchange, notice(notice(text(body, "message_id"))));
                    return;
                case "push/status":
                    int id = (Integer) notice(text(body, "message_id")).get("id");
                    int status = number(body, "status").intValue();
                    if (status != 2 && status != 3) {
                        throw new Failure(400, "status must be 2 or 3");
                    }
                    statuses(user).merge(id, status, Math::max);
                    break;
                case "push/badge":
                    int unread = 0;
                    for (Map<String, Object> notice : notices) {
                        if (statuses(user).getOrDefault((Integer) notice.get("id"), 0) < 3) {
                            unread++;
                        }
                    }
                    json(exchange, "{\"success\":true,\"badge_number\":" + unread + "}");
                    return;
                default:
                    throw new Failure(404, "no such path");
            }
            json(exchange, "{\"success\":true}");
        } catch (Failure f) {
            StandInServer.send(exchange, f.status, "application/json; charset=utf-8",
                    "{\"success\":false,\"code\":" + f.status + ",\"message\":" + quote(f.getMessage()) + "}");
        }
    }

    /** The notices sent after the given date ("null": all), oldest first. */
    private String list(String after) throws Failure {
        String from = "";
        if (!after.equals("null")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(DATE);
                format.setLenient(false);
                from = format.format(format.parse(after));
            } catch (ParseException e) {
                throw new Failure(400, "after is not " + DATE);
            }
        }
        StringBuilder out = new StringBuilder("[");
        for (Map<String, Object> notice : notices) {
            if (((String) notice.get("send_datetime")).compareTo(from) > 0) {
                out.append(out.length() > 1 ? "," : "").append(notice(notice));
            }
        }
        return out.append("]").toString();
    }

    private Map<String, Object> notice(String id) throws Failure {
        for (Map<String, Object> notice : notices) {
            if (String.valueOf(notice.get("id")).equals(id)) {
                return notice;
            }
        }
        throw new Failure(404, "unknown notice " + id);
    }

    private static String notice(Map<String, Object> n) {
        return "{\"id\":" + n.get("id") + ",\"title\":" + quote(n.get("title")) + ",\"link_url\":" + quote(n.get("link_url"))
                + ",\"download_url\":" + quote(n.get("download_url")) + ",\"send_datetime\":" + quote(n.get("send_datetime")) + "}";
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Integer> statuses(Map<String, Object> user) {
        return (Map<Integer, Integer>) user.get("status");
    }

    private static String text(Map<?, ?> body, String key) throws Failure {
        Object value = body.get(key);
        if (value == null || value.toString().isEmpty()) {
            throw new Failure(400, key + " missing");
        }
        return value.toString();
    }

    private static Double number(Map<?, ?> body, String key) throws Failure {
        if (!(body.get(key) instanceof Double)) {
            throw new Failure(400, key + " must be a number");
        }
        return (Double) body.get(key);
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(key)) {
                    return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body);
    }

    static String quote(Object value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static String html(Object value) {
        return value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Reads JSON text: objects as Maps, arrays as Lists, numbers as Doubles. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object read() {
            Object value = value();
            space();
            if (i != s.length()) {
                throw new IllegalArgumentException("text after JSON at " + i);
            }
            return value;
        }

        private Object value() {
            space();
            char c = i < s.length() ? s.charAt(i) : '\0';
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (!next('}')) {
                    do {
                        space();
                        String key = string();
                        if (!next(':')) {
                            throw new IllegalArgumentException("':' expected at " + i);
                        }
                        map.put(key, value());
                    } while (next(','));
                    if (!next('}')) {
                        throw new IllegalArgumentException("'}' expected at " + i);
                    }
                }
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (!next(']')) {
                    do {
                        list.add(value());
                    } while (next(','));
                    if (!next(']')) {
                        throw new IllegalArgumentException("']' expected at " + i);
                    }
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') {
                throw new IllegalArgumentException("string expected at " + i);
            }
            StringBuilder out = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                        i += 4;
                    } else {
                        c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            i++;
            return out.toString();
        }

        private boolean next(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
