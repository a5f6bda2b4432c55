/*
 * Stand-in for the app's own server, the target of location syncs and log uploads: an HTTP server on the JDK's
 * com.sun.net.httpserver, bound to 127.0.0.1 on a free port, that accepts POSTs, keeps and prints each body,
 * and answers with the status that it is given (200 unless told otherwise).
 */
package appserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AppServer {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public volatile int status = 200;
    private final HttpServer server;

    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int answer = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println("[AppServer] POST " + exchange.getRequestURI() + ": " + body);
                    received.add(body);
                }
                answer = status;
            }
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/locations";
    }

    public void stop() {
        server.stop(0);
    }
}
