package com.sellarel.android.host;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the upload server behind cloudUrl + endpointUrl, which can't be had here: it listens
 * on 127.0.0.1 at a free port, checks the "ApiToken TOKEN" that it was started with, stores the
 * posted bytes under the Content-Disposition file name (filename*=UTF-8''NAME) and answers 201 with
 * what it stored, or 401 or 400 with a message.
 */
public final class UploadServer implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private static final String FILE_NAME_PREFIX = "filename*=UTF-8''";

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();
    private final String token;
    private final HttpServer server;

    public UploadServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address with a trailing slash, to be joined with an endpoint path. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
        if (!("ApiToken " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, Map.of("message", "Invalid API token"));
        } else if (disposition == null || !disposition.startsWith(FILE_NAME_PREFIX)) {
            respond(exchange, 400, Map.of("message", "Missing file name"));
        } else {
            String name = URLDecoder.decode(disposition.substring(FILE_NAME_PREFIX.length()), StandardCharsets.UTF_8);
            files.put(name, body);
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("name", name);
            stored.put("size", body.length);
            respond(exchange, 201, stored);
        }
    }

    private static void respond(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
