/*
 * Checks HttpClient against a real HTTP server on the loopback address. The server answers with
 * the client's fixed header, the raw query and a non-ASCII character. That one body shows that get
 * and getBinary send the headers given to the constructor, encode their parameters, and read the
 * body as UTF-8.
 */
package com.ixvabex.android.lib.http;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back after start to build
        // base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x", exchange -> {
            // echoes the fixed header and the query the client built
            String body = exchange.getRequestHeaders().getFirst("rearge-app-version")
                    + " " + exchange.getRequestURI().getQuery() + " \u97f3";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length must be the byte count: the final character takes more than one byte in
            // UTF-8.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void apacheGetSendsFixedHeadersAndQueryAndReadsTheBody() throws Exception {
        HttpClient client = new HttpClient(new Header[] { new BasicHeader("rearge-app-version", "1.0") });
        // With null parameters no query is sent, so getQuery returns null and the body holds
        // "null".
        assertEquals("1.0 null \u97f3", client.get(base + "/x", null));
        // URI.getQuery decodes percent escapes but not '+', so the expected "a+b" shows that the
        // space was form-encoded.
        assertEquals("1.0 k=a+b \u97f3", new String(
                client.getBinary(base + "/x", Collections.singletonMap("k", "a b")), StandardCharsets.UTF_8));
    }
}
