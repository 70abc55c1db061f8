/*
 * Stand-in for the outside servers the app talks to (the content server, and the feeds and APIs
 * that the served configuration names). One small HTTP server on 127.0.0.1, run by the start
 * command as a process and by the tests in-process. Each outside server is one handler, mounted
 * under its own path in start(); Twitter's API, which the app reaches by its own host names over
 * HTTPS, has its own server on port 443 (TwitterServer).
 */
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    /** The port that R.string.app_download_root names. */
    public static final int PORT = 18080;
    public static final String ROOT = "http://127.0.0.1:" + PORT + "/";

    private static HttpServer running;

    /**
     * Starts the server on PORT, serving the folder stubs/ of the working directory; once per JVM
     * (each Robolectric sandbox loads this class anew, so a system property marks the start).
     */
    public static synchronized void start() throws IOException {
        if (running != null || Boolean.getBoolean("standin.server.started")) {
            return;
        }
        File stubs = new File("stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new ContentServer(new File(stubs, "content")));
        PointServer points = new PointServer(new File(stubs, "content"));
        server.createContext("/point/", points);
        server.createContext("/resident/", new ResidentServer(points));
        server.createContext("/push/", new PushServer(new File(stubs, "push")));
        server.createContext("/feeds/photo.xml", new PhotoServer(new File(stubs, "content/feeds/photo.xml")));
        server.createContext("/search/site", new SiteSearchServer(new File(stubs, "content")));
        server.createContext("/search/products", new ProductSearchServer(new File(stubs, "content")));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        TwitterServer.start(new File(stubs, "twitter"));
        running = server;
        System.setProperty("standin.server.started", "true");
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on " + ROOT);
        Thread.currentThread().join();
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
