package pro.brisavo.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A server on 127.0.0.1 for the tests. It records every request and answers a path with the body
 * set for it, or 404. Every https address, such as the one CallActions names, is routed to it, so
 * that the main code's address stays as it is.
 */
final class LocalServer {
    static final class Request {
        String method, path, authorization, body;
    }

    static final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private static HttpServer server;

    private LocalServer() {}

    /** Starts the server once and routes https to it; returns its port. */
    static synchronized int port() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                Request request = new Request();
                request.method = exchange.getRequestMethod();
                request.path = exchange.getRequestURI().getPath();
                request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
                request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                requests.add(request);
                byte[] body = bodies.get(request.path);
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            int port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
        return server.getAddress().getPort();
    }
}
