/*
 * Stand-in for the site search API that the configuration key default_search_api_url names (the
 * header's search): GET /search/site?q=<keyword>&lang=<lang>. It answers from the served
 * catalogue: the items of the feeds in the content folder that the actions of
 * configuration_<lang>.json name, for the actions whose names the app's app-link menu ids start
 * with. An item is a hit when every word of the keyword occurs, in any case, in its title or its
 * text. Reply: {"total":N,"result":[{"menu_id","menu_name","key_id","weight","title","pubDate",
 * "caption","type"}]}, at most 100 entries; menu_id is the action's name and key_id the item's key
 * as the app stores it (RSS guid, an RDF item's date in ms, Atom id, goods id, goods2 group_cd,
 * profile member code, disc group_cd). A feed is listed under the first action that names it.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class SiteSearchServer implements HttpHandler {

    /** The menu ids whose details the app opens from stored feed data (NewSearchAppLinkHelper). */
    private static final String[] FEED_MENUS = { "avex_schedule", "news", "blog", "avex_group_profile",
            "goods", "movie", "youtube_movie", "avex_discography" };
    private static final int MAX_RESULTS = 100;

    private final File content;

    SiteSearchServer(File content) {
        this.content = content;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        File configuration = new File(content, "configuration_" + query.getOrDefault("lang", "") + ".json");
        if (!configuration.isFile()) {
            StandInServer.send(exchange, 400, "application/json", "{\"total\":0,\"result\":[]}");
            return;
        }
        String[] words = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        List<Map<String, String>> hits = new ArrayList<>();
        if (words[0].length() > 0) {
            for (Map<String, String> item : catalogue(configuration)) {
                String text = (item.get("title") + " " + item.get("caption")).toLowerCase(Locale.ROOT);
                // the weight: how often the words occur; 0 when one of them is missing
                int weight = 0;
                for (String word : words) {
                    int found = text.split(Pattern.quote(word), -1).length - 1;
                    weight = found == 0 ? Integer.MIN_VALUE : weight + found;
                }
                if (weight > 0) {
                    item.put("weight", Integer.toString(weight));
                    hits.add(item);
                }
            }
        }
        StringBuilder body = new StringBuilder("{\"total\":").append(hits.size()).append(",\"result\":[");
        for (int i = 0; i < hits.size() && i < MAX_RESULTS; i++) {
            body.append(i == 0 ? "{" : ",{");
            String separator = "";
            for (String key : new String[] { "menu_id", "menu_name", "key_id", "weight", "title", "pubDate", "caption", "type" }) {
                body.append(separator).append(quote(key)).append(':').append(quote(hits.get(i).getOrDefault(key, "")));
                separator = ",";
            }
            body.append('}');
        }
        StandInServer.send(exchange, 200, "application/json; charset=utf-8", body.append("]}").toString());
    }

    /** Every item of the feeds that the searchable actions name, in the configuration's order. */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> catalogue(File configuration) throws IOException {
        Map<String, Object> config = (Map<String, Object>) new Json(Files.readString(configuration.toPath())).value();
        Map<String, String> menuNames = new HashMap<>();
        for (Object entry : list(map(config.get("menu")).get("items"))) {
            menuNames.put((String) map(entry).get("menu_item_action"), (String) map(entry).get("menu_item_text"));
        }
        Map<String, Map<String, Object>> sources = new HashMap<>();
        for (Object source : list(config.get("data_source"))) {
            sources.put((String) map(source).get("data_source_name"), map(source));
        }
        List<Map<String, String>> items = new ArrayList<>();
        Set<Object> listed = new HashSet<>();
        for (Object entry : list(config.get("action"))) {
            String name = (String) map(entry).get("action_name");
            if (!searchable(name)) {
                continue;
            }
            Map<String, Object> arg = map(map(entry).get("action_arg"));
            String menuName = menuNames.getOrDefault(name, (String) arg.getOrDefault("contents_title_text", name));
            List<Object> sourceNames = new ArrayList<>();
            sourceNames.add(arg.get("data_source"));
            for (Object item : list(arg.get("items"))) {
                // the app opens a movie from its first feed only
                if (sourceNames.size() < 2 || !name.contains("movie")) {
                    sourceNames.add(map(item).get("data_source"));
                }
            }
            for (Object sourceName : sourceNames) {
                Map<String, Object> source = sources.get(sourceName);
                // a feed's items are listed once, under the first action that names it
                if (source == null || !listed.add(sourceName)) {
                    continue;
                }
                for (Object url : map(source.get("data_source_arg")).values()) {
                    for (String one : String.valueOf(url).split(",")) {
                        for (Map<String, String> item : feedItems((String) source.get("data_source_type"), one.trim())) {
                            item.put("menu_id", name);
                            item.put("menu_name", menuName);
                            items.add(item);
                        }
                    }
                }
            }
        }
        return items;
    }

    private static boolean searchable(String actionName) {
        for (String menu : FEED_MENUS) {
            if (actionName.startsWith(menu)) {
                return true;
            }
        }
        return false;
    }

    /** The items of one served feed, by its data source type; none when it isn't served here. */
    private List<Map<String, String>> feedItems(String type, String url) {
        List<Map<String, String>> items = new ArrayList<>();
        if (!url.startsWith(StandInServer.ROOT)) {
            return items;
        }
        File file = new File(content, url.substring(StandInServer.ROOT.length()).replaceFirst("\\?.*", ""));
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        } catch (Exception e) {
            return items;
        }
        switch (type) {
            case "rss":
                for (Element item : elements(root, "item")) {
                    // an RDF item has no guid: the app keys it by its date in milliseconds
                    String key = text(item, "guid");
                    if (key.isEmpty()) {
                        try {
                            key = Long.toString(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                                    .parse(text(item, "dc:date")).getTime());
                        } catch (ParseException e) {
                            key = "0";
                        }
                    }
                    items.add(item(key, text(item, "title"), text(item, "description"),
                            text(item, "pubDate") + text(item, "dc:date"), text(item, "category")));
                }
                for (Element entry : elements(root, "entry")) {
                    String text = text(entry, "content") + text(entry, "summary");
                    for (Element description : elements(entry, "media:description")) {
                        text += description.getTextContent();
                    }
                    items.add(item(text(entry, "id"), text(entry, "title"), text, text(entry, "published"), ""));
                }
                break;
            case "avex_goods":
                for (Element item : elements(root, "item")) {
                    items.add(item(text(item, "id"), text(item, "prd_name"), "", text(item, "release_date"), ""));
                }
                break;
            case "avex_goods2":
            case "avex_music":
                String group = type.equals("avex_goods2") ? "goods_group" : "disc_group";
                for (Element item : elements(root, group)) {
                    items.add(item(text(item, "group_cd"), text(item, "group_name"),
                            text(item, "group_comment1") + " " + text(item, "group_comment2"),
                            text(item, type.equals("avex_goods2") ? "pubDate" : "release_date"), ""));
                }
                break;
            case "avex_group_profile":
                // the app opens the members of a group (or the entries of a flat list)
                for (Element item : elements(root, "item")) {
                    items.add(item(text(item, "code"), text(item, "name"), text(item, "content"), "", ""));
                }
                break;
            default:
                break;
        }
        return items;
    }

    private static Map<String, String> item(String key, String title, String text, String pubDate, String type) {
        Map<String, String> item = new HashMap<>();
        item.put("key_id", key);
        item.put("title", title);
        item.put("caption", text.replaceAll("<[^>]*>", "").trim());
        item.put("pubDate", pubDate);
        item.put("type", type);
        return item;
    }

    private static List<Element> elements(Element root, String tag) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    /** The text of the element's first direct child of that name, or "". */
    static String text(Element element, String tag) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && child.getNodeName().equals(tag)) {
                return child.getTextContent().trim();
            }
        }
        return "";
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** A reader of JSON text into maps, lists, strings, numbers (as strings), booleans and null. */
    static class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                while (next() != '}') {
                    at--;
                    String key = (String) value();
                    next(); // ':'
                    map.put(key, value());
                    if (next() != ',') {
                        at--;
                    }
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                while (next() != ']') {
                    at--;
                    list.add(value());
                    if (next() != ',') {
                        at--;
                    }
                }
                return list;
            }
            if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (char d = text.charAt(at++); d != '"'; d = text.charAt(at++)) {
                    if (d == '\\') {
                        d = text.charAt(at++);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                            at += 4;
                        } else {
                            d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                        }
                    }
                    string.append(d);
                }
                return string.toString();
            }
            int start = at - 1;
            while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }

        /** The next character that isn't white space. */
        private char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at++);
        }
    }
}
