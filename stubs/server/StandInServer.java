/*
 * Stand-in for the two servers the app talks to, on this machine's loopback (port 8765, or the
 * first argument):
 * - ads: a plain stand-in, not the real ad service. It serves ads/ads.json, in the format that
 *   model/JSONAds parses, and the placeholder images beside it.
 * - opt-ins: a working replacement. POST /optins takes the form fields that MainActivity sends,
 *   records each subscription as a line of optins.txt in this folder, and answers
 *   {"success": true} for a valid email, {"success": false} otherwise.
 * Start it from the project's root: java stubs/server/StandInServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Path HOME = Path.of("stubs", "server");
    // The app's own check (android.util.Patterns.EMAIL_ADDRESS), so every email it stores is taken.
    private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ads/", StandInServer::serveAds);
        server.createContext("/optins", StandInServer::takeOptin);
        server.start();
        System.out.println("Stand-in server on http://localhost:" + port);
    }

    private static void serveAds(HttpExchange exchange) throws IOException {
        String name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = HOME.resolve("ads").resolve(name);
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".json") ? "application/json" : "image/png";
        answer(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void takeOptin(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        // MainActivity's UrlEncodedFormEntity encodes the form in ISO-8859-1.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.ISO_8859_1));
            }
        }
        String email = form.getOrDefault("email", "");
        boolean success = EMAIL.matcher(email).matches();
        if (success) {
            String line = String.join("\t", email, form.getOrDefault("appName", ""), form.getOrDefault("os", ""),
                    form.getOrDefault("appVersion", ""), form.getOrDefault("setDate", "")) + "\n";
            Files.writeString(HOME.resolve("optins.txt"), line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        answer(exchange, 200, "application/json",
                ("{\"success\": " + success + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
