// Stand-in for the maker's update server (https://updates.example), which can't be had here.
// Serves GET /api/app/version as JSON built from the arguments and the APK given, and the APK itself
// at /files/<name>, on 127.0.0.1. Usage:
//   java stubs/UpdateServer.java PORT APK VERSION_CODE MODE [VERSION_NAME [NOTES]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[1]);
        byte[] file = Files.readAllBytes(apk);
        String url = "/files/" + apk.getFileName();
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file));
        String json = "{\"versionCode\":" + Integer.parseInt(args[2]) + ",\"mode\":" + quote(args[3])
                + ",\"versionName\":" + quote(args.length > 4 ? args[4] : "") + ",\"notes\":" + quote(args.length > 5 ? args[5] : "")
                + ",\"size\":" + file.length + ",\"url\":" + quote(url) + ",\"sha256\":" + quote(sha256) + "}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/app/version", exchange -> send(exchange, json.getBytes(StandardCharsets.UTF_8)));
        server.createContext(url, exchange -> send(exchange, file));
        server.start();
        System.out.println("serving " + json);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
