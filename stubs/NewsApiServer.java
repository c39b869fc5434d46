/*
 * Stand-in for the news API server, which can't be had here: a small working replacement on the
 * JDK's own HTTP server, for trying the app by hand. No build needed:
 *
 *     java stubs/NewsApiServer.java PORT NEWS_JSON [CATEGORIES_JSON]
 *
 * Listens on 127.0.0.1:PORT and serves GET /v1/news and GET /v1/categories from the given JSON
 * files, read at each request, so an edit shows at the next sync. Anything else gets 404. Each
 * request is printed with its device and language headers.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class NewsApiServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/NewsApiServer.java PORT NEWS_JSON [CATEGORIES_JSON]");
            System.exit(2);
        }
        Map<String, Path> files = new HashMap<>();
        files.put("/v1/news", Paths.get(args[1]));
        if (args.length > 2) {
            files.put("/v1/categories", Paths.get(args[2]));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> serve(exchange, files));
        server.start();
        System.out.println("News API stub on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void serve(HttpExchange exchange, Map<String, Path> files) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " device=" + exchange.getRequestHeaders().getFirst("X-Ticking-News-Device")
                + " language=" + exchange.getRequestHeaders().getFirst("Accept-Language"));
        Path file = files.get(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
