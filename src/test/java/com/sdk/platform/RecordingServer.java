/*
 * Keeps every request's method, path, raw query and body in a list guarded by its own lock. The
 * server's handler thread adds to it while test threads read it. Answers come from a per-path map
 * filled by reply; any other path gets an empty 200. await alternates between scanning the
 * recorded requests and Host.runFor, so main-looper work that sends requests keeps moving while a
 * test waits.
 */
package com.sdk.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONObject;

/** An HTTP server on 127.0.0.1 that keeps each request and answers a path with the text a test set. */
final class RecordingServer implements AutoCloseable {
    static final class Request {
        final String method;
        final String path;
        final String query;
        final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            // A request with no query has a null raw query; storing "" keeps params and toString
            // free of null.
            this.query = query == null ? "" : query;
            this.body = body;
        }

        Map<String, String> params() {
            return fields(query);
        }

        JSONObject json() throws Exception {
            return new JSONObject(body);
        }

        @Override
        public String toString() {
            return method + " " + path + "?" + query;
        }
    }

    /** The decoded fields of a query or form text; a field without "=" has the value "". */
    static Map<String, String> fields(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        // "a=1&&b" yields a→"1" and b→""; empty pieces, including the one "".split gives, are
        // skipped, and a repeated key keeps its last value.
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                // Splits on the first "=" before decoding, so an encoded value such as "x%3Dy"
                // decodes to "x=y" without being cut.
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, String> replies = new ConcurrentHashMap<>();

    RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One root context receives every path, so all requests are recorded.
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    void reply(String path, String body) {
        replies.put(path, body);
    }

    List<Request> requests(String path) {
        // Copies under the lock, so callers iterate a snapshot while the handler keeps adding.
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** Runs the main looper and background work until a request to the path matches. */
    Request await(String path, Predicate<Request> wanted) {
        // At most 100 rounds of Host.runFor(100); the failure message lists what did arrive at
        // that path.
        for (int step = 0; step < 100; step++) {
            for (Request request : requests(path)) {
                if (wanted.test(request)) {
                    return request;
                }
            }
            Host.runFor(100);
        }
        throw new AssertionError("no such request to " + path + "; got " + requests(path));
    }

    Request awaitPixel(String type) {
        return await("/pixel.jpg", r -> type.equals(r.params().get("eventSubType")));
    }

    long pixelCount(String type) {
        return requests("/pixel.jpg").stream().filter(r -> type.equals(r.params().get("eventSubType"))).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Reads the whole body before replying, so the recorded request is complete.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body));
        }
        byte[] answer = replies.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
        // For HttpServer, length 0 means a chunked body and -1 means none, so an empty answer is
        // sent as -1.
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
