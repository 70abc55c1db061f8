/*
 * Stand-in for the product search API that the configuration's search_box.api_url names:
 * GET /search/products?api_key=&keyword=&os=&version=&limit=&offset=. The api_key must be the one
 * a served configuration_<lang>.json gives in search_box, else 403. It answers from the served disc
 * catalogue: the disc detail documents (root <disc> or <disc_detail>) under the content folder's
 * feeds/, whose prd_name or artist_name holds every word of the keyword in any case, by path.
 * Reply: {"total":N,"result":[the 17 keys of each disc]} for the page of `limit` (20 by default)
 * hits from `offset`; detail_url is the document's own URL, missing keys are "" (price 0).
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class ProductSearchServer implements HttpHandler {

    private static final String[] KEYS = { "image_url", "mobile_url", "prd_name", "package_type_cd", "prd_type",
            "price", "release_date", "prd_cd", "prd_comment", "tokuten", "artist_name", "category", "trial", "online",
            "share_url", "detail_url", "genre" };

    private final File content;

    ProductSearchServer(File content) {
        this.content = content;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = SiteSearchServer.query(exchange.getRequestURI());
        if (!configuredKeys().contains(query.get("api_key"))) {
            StandInServer.send(exchange, 403, "application/json", "{\"total\":0,\"result\":[]}");
            return;
        }
        String[] words = query.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Map<String, String>> hits = new ArrayList<>();
        for (Map<String, String> disc : catalogue(new File(content, "feeds"), "feeds/")) {
            String text = (disc.get("prd_name") + " " + disc.get("artist_name")).toLowerCase(Locale.ROOT);
            boolean hit = words[0].length() > 0;
            for (String word : words) {
                hit &= text.contains(word);
            }
            if (hit) {
                hits.add(disc);
            }
        }
        int limit = number(query.get("limit"), 20);
        int offset = number(query.get("offset"), 0);
        StringBuilder body = new StringBuilder("{\"total\":").append(hits.size()).append(",\"result\":[");
        for (int i = offset; i < hits.size() && i < offset + limit; i++) {
            body.append(i == offset ? "{" : ",{");
            for (String key : KEYS) {
                String value = hits.get(i).get(key);
                body.append(key.equals("image_url") ? "" : ",").append(SiteSearchServer.quote(key)).append(':')
                        .append(key.equals("price") ? Integer.toString(number(value, 0)) : SiteSearchServer.quote(value));
            }
            body.append('}');
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.append("]}").toString());
    }

    /** The disc detail documents under the folder (at that path of the content), by path. */
    private static List<Map<String, String>> catalogue(File folder, String path) {
        List<Map<String, String>> discs = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) {
            return discs;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                discs.addAll(catalogue(file, path + file.getName() + "/"));
                continue;
            }
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
                if (root.getNodeName().equals("disc") || root.getNodeName().equals("disc_detail")) {
                    Map<String, String> disc = new HashMap<>();
                    for (String key : KEYS) {
                        Node node = root.getElementsByTagName(key).item(0);
                        disc.put(key, node == null ? "" : node.getTextContent().trim());
                    }
                    disc.put("detail_url", StandInServer.ROOT + path + file.getName());
                    discs.add(disc);
                }
            } catch (Exception e) {
                // not an XML file
            }
        }
        return discs;
    }

    /** The api_key of search_box in each served configuration. */
    @SuppressWarnings("unchecked")
    private Set<String> configuredKeys() throws IOException {
        Set<String> keys = new HashSet<>();
        File[] files = content.listFiles((dir, name) -> name.startsWith("configuration_") && name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            Object box = ((Map<String, Object>) new SiteSearchServer.Json(Files.readString(file.toPath())).value()).get("search_box");
            if (box instanceof Map && ((Map<String, Object>) box).get("api_key") != null) {
                keys.add((String) ((Map<String, Object>) box).get("api_key"));
            }
        }
        return keys;
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
