/*
 * Tests Network's URL and form-encoding helpers and a full request round trip. Before each test a
 * JDK HttpServer on a free loopback port answers every request. It records the method, URI and
 * body in received, and it replies with "echo:" followed by the body. The POST test checks both
 * sides of that exchange. The last test checks that NetworkRequest replaces the leading part of a
 * backend address with the backend.url system property.
 */
package com.zalsano.emerceupdate2voice.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private HttpServer server;
    private final StringBuilder received = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the tests read it back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Reads the body in 1024-byte chunks until read returns -1, so a body of any
                // length is kept whole before it is recorded.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            received.append(exchange.getRequestMethod()).append(' ')
                    .append(exchange.getRequestURI()).append(' ')
                    .append(body.toString("UTF-8"));
            byte[] reply = ("echo:" + body.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            // The reply length is given before the body is written, so the response goes out with
            // a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void urlParametersAreEncoded() {
        // LinkedHashMap keeps insertion order, so the expected query string lists q before lang.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("lang", "nl");
        // Form encoding turns the space into + and the & into %26, so the & inside the value
        // cannot split the parameter.
        assertEquals("http://x/y?q=a+b%26c&lang=nl", Network.appendParamsToUrl("http://x/y", params));
        // A null map leaves the URL unchanged, with no ? added.
        assertEquals("http://x/y", Network.appendParamsToUrl("http://x/y", null));
        assertEquals("q=a+b%26c&lang=nl", Network.getParamsAsEncodedData(params));
    }

    @Test
    public void postSendsItsBodyAndReadsTheReply() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/path";
        Map<String, String> params = new LinkedHashMap<>();
        params.put("id", "7");
        NetworkRequest request = new NetworkRequest(url, params, NetworkRequest.Method.POST)
                .setData("{\"x\":1}".getBytes(StandardCharsets.UTF_8));

        String reply = Network.doRequest(request).readResponse();

        assertEquals("echo:{\"x\":1}", reply);
        // The parameters go into the query string even for POST, while the data set on the request
        // becomes the body.
        assertEquals("POST /path?id=7 {\"x\":1}", received.toString());
    }

    @Test
    public void backendAddressComesFromTheSetting() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
        // The property is cleared in finally, so later tests see the default address even if the
        // assertion fails.
        System.setProperty("backend.url", base);
        try {
            NetworkRequest request = new NetworkRequest(
                    "https://api.backend.example/meetandmatchsecure.svc/password/update", null, NetworkRequest.Method.POST);
            // Everything in the default address before /password/update is replaced by the
            // property, so the result is the base followed by that path.
            assertEquals(base + "/password/update", request.getUrl());
        } finally {
            System.clearProperty("backend.url");
        }
    }
}
