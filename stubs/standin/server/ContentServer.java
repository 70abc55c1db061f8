/*
 * Stand-in for the app's content server: serves the files of a content folder, and the file
 * lists that SplashActivity and BaseActivity ask for (Util.getFilelistPathForVersion):
 *   filelist_<lang>.txt        line 1 the content's version signature, then one absolute URL
 *                              per file of the folder;
 *   filelist_<lang>_<sig>.txt  the files changed since signature <sig>: only the signature line
 *                              when <sig> is the current one, else 404 (the app then asks for
 *                              the full list).
 * The signature is a digest of the folder's paths and contents, so a content change gives a new one.
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class ContentServer implements HttpHandler {

    private static final Pattern FILELIST = Pattern.compile("/filelist_([a-z_]+?)(?:_([0-9a-f]{40}))?\\.txt");

    private final File folder;

    ContentServer(File folder) {
        this.folder = folder;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        Matcher list = FILELIST.matcher(path);
        if (list.matches()) {
            List<String> files = files(folder, "");
            String signature = signature(files);
            if (list.group(2) == null) {
                StringBuilder body = new StringBuilder(signature).append('\n');
                for (String file : files) {
                    body.append(StandInServer.ROOT).append(file).append('\n');
                }
                StandInServer.send(exchange, 200, "text/plain; charset=utf-8", body.toString());
            } else if (list.group(2).equals(signature)) {
                StandInServer.send(exchange, 200, "text/plain; charset=utf-8", signature + "\n");
            } else {
                StandInServer.send(exchange, 404, "text/plain", "");
            }
            return;
        }
        File file = new File(folder, path);
        if (path.contains("..") || !file.isFile()) {
            StandInServer.send(exchange, 404, "text/plain", "");
            return;
        }
        StandInServer.send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static List<String> files(File dir, String prefix) {
        List<String> files = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(files(child, prefix + child.getName() + "/"));
                } else {
                    files.add(prefix + child.getName());
                }
            }
        }
        Collections.sort(files);
        return files;
    }

    private String signature(List<String> files) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (String file : files) {
                digest.update(file.getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(new File(folder, file).toPath()));
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/xml; charset=utf-8";
        if (n.endsWith(".ics")) return "text/calendar; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }
}
