/*
 * Stand-in for the resident ("city delivery") registration server (contents/userinfo,
 * BaseActivity.UserCheckAPI). Mounted at /resident/, named by the served configuration:
 *   input_item_master_url  /resident/input_items   the registration form: {"input_data":[a text
 *                          field, then two lists]}; a list's first row is a heading
 *                          ("select":"false")
 *   registration_api_url   /resident/register      ?user_id=&product_id=&nickname=&address=&age=
 *                          registers a point user of the point stand-in; every field is required
 *                          and a list value must be one of its rows
 *   verification_api_url   /resident/verify        ?user_id=&product_id=: {"result":"true",
 *                          "code":"0","address","age"} for a registered user, else
 *                          {"result":"false","code":"E20050500"}
 * Results and codes are JSON strings, as the app compares them. Registrations live in memory.
 */
package standin.server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class ResidentServer implements HttpHandler {

    static final String NOT_REGISTERED = "E20050500";
    static final String BAD_PARAMETER = "E20040400";

    /** Value lists: value -> label; the first entry is the heading. */
    private static final String[][] ADDRESSES = {
        {"", "お住まいの地域を選択"}, {"hokkaido", "北海道"}, {"tohoku", "東北"}, {"kanto", "関東"},
        {"chubu", "中部"}, {"kinki", "近畿"}, {"chugoku", "中国"}, {"shikoku", "四国"}, {"kyushu", "九州・沖縄"},
    };
    private static final String[][] AGES = {
        {"", "年代を選択"}, {"10", "10代"}, {"20", "20代"}, {"30", "30代"}, {"40", "40代"}, {"50", "50代"},
        {"60", "60代以上"},
    };

    private final PointServer points;
    /** product_id/user_id -> {nickname, address, age} */
    private final Map<String, String[]> residents = new HashMap<>();

    ResidentServer(PointServer points) {
        this.points = points;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        String reply;
        if (path.equals("/resident/input_items")) {
            reply = "{\"input_data\":[" + PointServer.json("nickname", "ニックネーム", "required", "true")
                    + "," + list("address", "お住まいの地域", ADDRESSES) + "," + list("age", "年代", AGES) + "]}";
        } else if (path.equals("/resident/register")) {
            reply = register(p);
        } else if (path.equals("/resident/verify")) {
            reply = verify(p);
        } else {
            StandInServer.send(exchange, 404, "text/plain", "");
            return;
        }
        StandInServer.send(exchange, 200, "application/json", reply);
    }

    private synchronized String register(Map<String, String> p) {
        String user = p.get("user_id");
        String product = p.get("product_id");
        String nickname = p.getOrDefault("nickname", "");
        if (user == null || product == null || product.isEmpty() || nickname.isEmpty()
                || !listed(ADDRESSES, p.get("address")) || !listed(AGES, p.get("age"))) {
            return result(false, BAD_PARAMETER);
        }
        if (!points.hasUser(user)) {
            return result(false, PointServer.NOT_FOUND);
        }
        residents.put(product + "/" + user, new String[] {nickname, p.get("address"), p.get("age")});
        return result(true, "0");
    }

    private synchronized String verify(Map<String, String> p) {
        String user = p.get("user_id");
        String product = p.get("product_id");
        if (user == null || product == null || product.isEmpty()) {
            return result(false, BAD_PARAMETER);
        }
        String[] resident = residents.get(product + "/" + user);
        if (resident == null) {
            return result(false, NOT_REGISTERED);
        }
        return PointServer.json("result", "true", "code", "0", "address", resident[1], "age", resident[2]);
    }

    private static String result(boolean result, String code) {
        return PointServer.json("result", String.valueOf(result), "code", code);
    }

    private static boolean listed(String[][] list, String value) {
        for (int i = 1; i < list.length; i++) {
            if (list[i][0].equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String list(String key, String label, String[][] rows) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            s.append(i == 0 ? "" : ",").append(PointServer.json("name", rows[i][1], "value", rows[i][0],
                    "select", i == 0 ? "false" : "true"));
        }
        String head = PointServer.json(key, label, "required", "true");
        return head.substring(0, head.length() - 1) + ",\"value_list\":[" + s + "]}";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
