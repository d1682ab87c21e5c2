// A stand-in for the media API (api.php), which can't be had here: it answers the app's
// GET api.php?server_id=&device_id=&type= with the stream addresses from its settings file, and hands
// out and keeps one listening session id (server_id) per device.
// Start it with no build step: java stubs/MediaApi.java [port] [settings], by default 8080 and
// stubs/media-api.properties. It listens on 127.0.0.1 and prints a line for each request.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaApi {
    static final List<String> TYPES = List.of("high", "low", "audio");
    static final List<String> STREAMS = List.of("feed_url_high", "feed_url_low", "web_url", "audio_url");

    private final Properties settings = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger lastSession = new AtomicInteger();
    public final HttpServer server;
    /** The query of the latest request, as it came. */
    public volatile String lastQuery;

    public MediaApi(int port, Path settingsFile) throws IOException {
        try (Reader in = Files.newBufferedReader(settingsFile)) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api.php", this::answer);
        server.start();
        System.out.println("media API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static void main(String[] args) throws IOException {
        new MediaApi(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/media-api.properties"));
    }

    private void answer(HttpExchange exchange) throws IOException {
        lastQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = new HashMap<>();
        for (String pair : lastQuery == null ? new String[0] : lastQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String device = query.get("device_id");
        String body;
        if (device == null || device.isEmpty()) {
            body = "{\"error\": true, \"code\": 400, \"message\": \"device_id is missing\"}";
        } else if (!TYPES.contains(query.get("type"))) {
            body = "{\"error\": true, \"code\": 400, \"message\": \"type is high, low or audio\"}";
        } else {
            // "0" or an id this device was not given starts a new session; its own id keeps it
            String id = sessions.compute(device, (d, known) -> known != null && known.equals(query.get("server_id"))
                    ? known : String.valueOf(lastSession.incrementAndGet()));
            StringBuilder json = new StringBuilder("{\"error\": false, \"server_id\": \"" + id + "\"");
            for (String stream : STREAMS) {
                json.append(", \"").append(stream).append("\": \"").append(settings.getProperty(stream)).append('"');
            }
            body = json.append('}').toString();
        }
        System.out.println("GET " + exchange.getRequestURI() + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
