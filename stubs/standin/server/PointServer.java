/*
 * Stand-in for the point API server (contents/point/PointAPIClient, PointManager). Mounted at
 * /point/; the served configuration names http://127.0.0.1:18080/point/<product_id>/ as
 * default_point_api_url, so a request path is /point/<product_id>/<API path>. Users live in
 * memory while the server runs:
 *   GET  date?client_date=<ms>           result true when the device clock is within 10 minutes
 *   POST users                           a new user: user_id, pin_code, uuid, access_token
 *   GET  users/{uuid}/points             the user's points
 *   PUT  users/{uuid}/points             access_token, point: adds point, answers the new total
 *   GET  users/{user_id}                 attribute1-4 (only those set)
 *   PUT  users/{user_id}                 access_token, attribute1-3
 *   PUT  users/{user_id}/device          pin_code: moves the account to a new uuid and token
 * Every reply is HTTP 200 with "result" and "code" ("0" on success; an unknown user gives a code
 * ending in "500", as the app expects), except a request whose X-PointSys-Api-Key header is not
 * the HMAC-SHA256 that PointAPIClient.toMac computes from the configured key (config
 * default_point_api_header "X-PointSys-API-Key", read from the served configuration files):
 * that gets 403. Parameters come as PointAPIClient sends them: k=v&k=v, not URL-encoded, in the
 * query (GET) or the body.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class PointServer implements HttpHandler {

    /** The fixed part of the HMAC key, as PointAPIClient.toMac has it after the Tokyo date. */
    private static final String SALT = "<HMAC_SALT>";
    private static final Pattern CONFIGURED_KEY =
            Pattern.compile("\"X-PointSys-API-Key\"\\s*:\\s*\"([^\"]*)\"");
    private static final long CLOCK_TOLERANCE_MS = 10 * 60 * 1000;

    static final String NOT_FOUND = "E20010500";
    static final String BAD_TOKEN = "E20020401";
    static final String BAD_PIN = "E20030401";
    static final String BAD_PARAMETER = "E10000400";
    static final String BAD_CLOCK = "E10010400";

    private static class User {
        String userId;
        String pin;
        String uuid;
        String token;
        long point;
        final String[] attributes = new String[4];
    }

    private final File content;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> byUserId = new HashMap<>();
    private final Map<String, User> byUuid = new HashMap<>();

    /** content: the folder whose configuration_<lang>.json files hold the API key. */
    PointServer(File content) {
        this.content = content;
    }

    synchronized boolean hasUser(String userId) {
        return byUserId.containsKey(userId);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = StandInServer.readBody(exchange);
        if (!keyAccepted(exchange.getRequestHeaders().getFirst("X-PointSys-Api-Key"))) {
            StandInServer.send(exchange, 403, "application/json", json("result", false, "code", "E10000403"));
            return;
        }
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        // path: "", "point", <product_id>, API path segments...
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        params.putAll(params(body));
        String reply;
        synchronized (this) {
            reply = answer(exchange.getRequestMethod(), path, params);
        }
        if (reply == null) {
            StandInServer.send(exchange, 404, "application/json", json("result", false, "code", "E10000404"));
        } else {
            StandInServer.send(exchange, 200, "application/json", reply);
        }
    }

    private String answer(String method, String[] path, Map<String, String> p) {
        int n = path.length - 3;
        String first = n > 0 ? path[3] : "";
        if (n == 1 && first.equals("date")) {
            long client;
            try {
                client = Long.parseLong(p.getOrDefault("client_date", ""));
            } catch (NumberFormatException e) {
                return fail(BAD_PARAMETER);
            }
            boolean correct = Math.abs(System.currentTimeMillis() - client) <= CLOCK_TOLERANCE_MS;
            return correct ? json("result", true, "code", "0") : fail(BAD_CLOCK);
        }
        if (!first.equals("users")) {
            return null;
        }
        if (n == 1 && method.equals("POST")) {
            User user = new User();
            do {
                user.userId = digits(10);
            } while (byUserId.containsKey(user.userId));
            user.pin = digits(4);
            newDevice(user);
            byUserId.put(user.userId, user);
            return json("result", true, "code", "0", "user_id", user.userId, "pin_code", user.pin,
                    "uuid", user.uuid, "access_token", user.token, "point", user.point);
        }
        if (n == 2) {
            User user = byUserId.get(path[4]);
            if (user == null) {
                return fail(NOT_FOUND);
            }
            if (method.equals("GET")) {
                return json("result", true, "code", "0", "user_id", user.userId,
                        "attribute1", user.attributes[0], "attribute2", user.attributes[1],
                        "attribute3", user.attributes[2], "attribute4", user.attributes[3]);
            }
            if (method.equals("PUT")) {
                if (!user.token.equals(p.get("access_token"))) {
                    return fail(BAD_TOKEN);
                }
                for (int i = 0; i < 3; i++) {
                    if (p.containsKey("attribute" + (i + 1))) {
                        user.attributes[i] = p.get("attribute" + (i + 1));
                    }
                }
                return json("result", true, "code", "0");
            }
        }
        if (n == 3 && path[5].equals("points")) {
            User user = byUuid.get(path[4]);
            if (user == null) {
                return fail(NOT_FOUND);
            }
            if (method.equals("PUT")) {
                if (!user.token.equals(p.get("access_token"))) {
                    return fail(BAD_TOKEN);
                }
                long add;
                try {
                    add = Long.parseLong(p.getOrDefault("point", ""));
                } catch (NumberFormatException e) {
                    return fail(BAD_PARAMETER);
                }
                if (add <= 0) {
                    return fail(BAD_PARAMETER);
                }
                user.point += add;
            } else if (!method.equals("GET")) {
                return null;
            }
            return json("result", true, "code", "0", "point", user.point);
        }
        if (n == 3 && path[5].equals("device") && method.equals("PUT")) {
            User user = byUserId.get(path[4]);
            if (user == null) {
                return fail(NOT_FOUND);
            }
            if (!user.pin.equals(p.get("pin_code"))) {
                return fail(BAD_PIN);
            }
            byUuid.remove(user.uuid);
            newDevice(user);
            return json("result", true, "code", "0", "uuid", user.uuid, "access_token", user.token,
                    "point", user.point, "attribute1", user.attributes[0], "attribute2", user.attributes[1],
                    "attribute3", user.attributes[2], "attribute4", user.attributes[3]);
        }
        return null;
    }

    /** Gives the user a new device: a new uuid and access token; the old ones stop working. */
    private void newDevice(User user) {
        user.uuid = UUID.randomUUID().toString();
        byte[] token = new byte[16];
        random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b & 0xff));
        }
        user.token = hex.toString();
        byUuid.put(user.uuid, user);
    }

    private String digits(int count) {
        StringBuilder s = new StringBuilder();
        s.append(1 + random.nextInt(9));
        while (s.length() < count) {
            s.append(random.nextInt(10));
        }
        return s.toString();
    }

    private static String fail(String code) {
        return json("result", false, "code", code);
    }

    /** True when the header is the HMAC of a key that a served configuration file names. */
    private boolean keyAccepted(String header) throws IOException {
        if (header == null) {
            return false;
        }
        File[] files = content.listFiles((dir, name) -> name.startsWith("configuration_") && name.endsWith(".json"));
        if (files == null) {
            return false;
        }
        String date = LocalDate.now(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.BASIC_ISO_DATE);
        for (File file : files) {
            Matcher key = CONFIGURED_KEY.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            while (key.find()) {
                if (header.equals(hmac(date + SALT, key.group(1)))) {
                    return true;
                }
            }
        }
        return false;
    }

    static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** k=v&k=v, taken as sent (PointAPIClient does not encode). */
    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    /**
     * A JSON object from key, value pairs; null values are left out. Characters beyond ASCII are
     * written as \\u escapes, so the reply reads the same in any charset.
     */
    static String json(Object... pairs) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] == null) {
                continue;
            }
            if (s.length() > 1) {
                s.append(',');
            }
            s.append(quote((String) pairs[i])).append(':');
            Object value = pairs[i + 1];
            s.append(value instanceof String ? quote((String) value) : String.valueOf(value));
        }
        return s.append('}').toString();
    }

    static String quote(String text) {
        StringBuilder s = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                s.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                s.append(String.format("\\u%04x", (int) c));
            } else {
                s.append(c);
            }
        }
        return s.append('"').toString();
    }
}
