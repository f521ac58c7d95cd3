package com.selvono.app.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the site's notification API (GET /openapi/v1/notifications?limit=N with the
 * X-Api-Key header), served on 127.0.0.1 for tests. Starting it sets the system property
 * lcn.site, which {@link SiteRedirect} sends https://app.example/ to.
 */
public class NotificationApi {
    private final HttpServer server;
    private final Map<String, List<String>> items = new HashMap<>();
    /** When set, every request gets this status and body instead. */
    public volatile int status;
    public volatile String body = "";

    public NotificationApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/openapi/v1/notifications", ex -> {
            int code = status;
            String out = body;
            if (code == 0) synchronized (this) {
                List<String> list = items.get(ex.getRequestHeaders().getFirst("X-Api-Key"));
                Matcher m = Pattern.compile("limit=(\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
                int limit = m.find() ? Integer.parseInt(m.group(1)) : 20;
                code = list == null ? 401 : 200;
                out = list == null ? "" : "{\"errcode\":0,\"data\":{\"list\":["
                        + String.join(",", list.subList(0, Math.min(limit, list.size()))) + "]}}";
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        });
        server.start();
        System.setProperty("lcn.site", "127.0.0.1:" + server.getAddress().getPort());
    }

    /** Adds a newer item (a JSON object) for the key, which the server then knows. */
    public synchronized void add(String key, String itemJson) {
        items.computeIfAbsent(key, k -> new ArrayList<>()).add(0, itemJson);
    }

    public void stop() { server.stop(0); }
}
