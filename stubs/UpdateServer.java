/*
 * Stand-in for the app's update and help page server, which can't be had here. Run from the
 * project root with `java stubs/UpdateServer.java`; it listens on localhost:18089, the manifest's
 * SERVER_URL_NORMAL_BASE.
 *
 * POST /horn/appUpdateInfo (multipart parts platform and version) answers in ApiResponse's shape
 * with the release in stubs/release.properties, or success 0 and an errorMsg when a part is missing.
 * Any other GET serves a file under stubs/www: the help pages and the APK that apkUrl names.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    static final int PORT = 18089;
    static final Path BASE = Paths.get("stubs");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/horn/appUpdateInfo", UpdateServer::updateInfo);
        server.createContext("/", UpdateServer::file);
        server.start();
        System.out.println("Update server on http://localhost:" + PORT + "/");
    }

    static void updateInfo(HttpExchange exchange) throws IOException {
        Map<String, String> parts = parseMultipart(exchange);
        String json;
        if (!"POST".equals(exchange.getRequestMethod())
                || parts.get("platform") == null || parts.get("version") == null) {
            json = "{\"success\":0,\"errorMsg\":\"platform and version are required\"}";
        } else {
            Properties release = new Properties();
            try (Reader in = Files.newBufferedReader(BASE.resolve("release.properties"))) {
                release.load(in);
            }
            json = "{\"success\":1,\"errorMsg\":\"\",\"data\":{"
                    + "\"versionCode\":" + Integer.parseInt(release.getProperty("versionCode").trim())
                    + ",\"content\":" + quote(release.getProperty("content"))
                    + ",\"apkUrl\":" + quote(release.getProperty("apkUrl"))
                    + ",\"forceUpdate\":" + Boolean.parseBoolean(release.getProperty("forceUpdate")) + "}}";
        }
        System.out.println("POST /horn/appUpdateInfo " + parts + " -> " + json);
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange) throws IOException {
        Path www = BASE.resolve("www").toAbsolutePath().normalize();
        Path path = www.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        if (!path.startsWith(www) || !Files.isRegularFile(path)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else if (path.toString().endsWith(".html")) {
            send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(path));
        } else {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(path));
        }
    }

    /** The text parts of a multipart/form-data body, by name. */
    static Map<String, String> parseMultipart(HttpExchange exchange) throws IOException {
        Map<String, String> parts = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!boundary.find()) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (name.find() && start >= 0) {
                String value = part.substring(start + 4, part.lastIndexOf("\r\n"));
                parts.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
