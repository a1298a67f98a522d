package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in for the attribution service, on 127.0.0.1: it answers from its data file and
 * prints each request. Run: java -cp ANDROID_ALL_JAR stubs/stub/AttributionService.java PORT DATA.json
 */
public final class AttributionService implements HttpHandler {

    public final JSONObject data;
    public final String base;
    public final HttpServer server;
    // Each request as "path?query body", for tests to read
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> devices = new HashSet<>();

    public AttributionService(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        AttributionService service = new AttributionService(Integer.parseInt(args[0]), new JSONObject(text));
        System.out.println("urls: " + urls(service.base));
    }

    /**
     * The "urls" instruction that points the SDK at a stand-in at base.
     */
    public static JSONObject urls(String base) throws Exception {
        JSONObject urls = new JSONObject();
        for (String name : new String[] {"init", "get_attribution", "smartlink", "session", "update", "push_notifications"}) {
            urls.put(name, base + "/" + name);
        }
        return urls;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestURI() + " " + body;
            System.out.println(request);
            received.add(request);
            byte[] answer = answer(path, exchange.getRequestURI().getRawQuery(), body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private JSONObject answer(String path, String query, String body) throws Exception {
        JSONObject answer = new JSONObject();
        if (path.equals("/init")) {
            answer = data.getJSONObject("init");
        } else if (path.equals("/get_attribution")) {
            synchronized (devices) {
                answer.put("first_install", devices.add(new JSONObject(body).optString("device_id")));
            }
            answer.put("attribution", data.opt("attribution"));
            answer.put("deferred_deeplink", data.opt("deferred_deeplink"));
        } else if (path.equals("/smartlink")) {
            JSONObject link = data.getJSONObject("smartlinks").optJSONObject(parameter(query, "path"));
            if (link != null) {
                answer.put("deeplink", new JSONObject().put("destination", link.optString("destination")));
                // A click url that starts with "/" is one of this service's own
                String click = link.optString("click_url");
                answer.put("app_link", new JSONObject().put("click_url", click.startsWith("/") ? base + click : click));
            }
        }
        return answer;
    }

    private static String parameter(String query, String name) {
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
