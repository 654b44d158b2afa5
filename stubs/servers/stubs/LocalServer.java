/*
 * Shared part of the stand-ins in this folder: an HTTP server on 127.0.0.1 with a free port.
 */
package stubs;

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

abstract class LocalServer {
    private final HttpServer server;

    LocalServer(String context) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(context, this::handle);
        server.start();
    }

    abstract void handle(HttpExchange exchange) throws IOException;

    /** The server's address, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Query parameters, decoded; a repeated key keeps each value under key#0, key#1, ... as well. */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            int n = 0;
            while (query.containsKey(key + "#" + n)) n++;
            query.put(key + "#" + n, value);
            query.putIfAbsent(key, value);
        }
        return query;
    }

    static List<String> queryAll(Map<String, String> query, String key) {
        List<String> values = new ArrayList<>();
        for (int n = 0; query.containsKey(key + "#" + n); n++) values.add(query.get(key + "#" + n));
        return values;
    }
}
