package com.SoldeDex.andapps17;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

/**
 * Serves stubs/podcast-host on 127.0.0.1:8089 in the test process, as the README's
 * python http.server does; tests may add their own contexts.
 */
final class PodcastHost {

    static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", PodcastHost::serveFile);
        // Each request gets its own thread, so a slow answer does not hold up the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange) throws IOException {
        // This is resolved against the working directory, so tests must run from where
        // stubs/podcast-host is found.
        Path root = Paths.get("stubs/podcast-host").toAbsolutePath().normalize();
        // substring(1) drops the leading slash so resolve treats the path as relative. normalize
        // then folds any .. segments before the root check.
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        // Anything outside the root, or not a plain file, gets a 404 with no body (-1).
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getFileName().toString();
        // Only .mp3 and .xml get their own type, and everything else goes out as text/html.
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".xml") ? "text/xml" : "text/html";
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Makes path answer with a long audio file that comes a kilobyte every tenth of a second
     */
    static void answerSlowly(HttpServer server, String path) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is declared up front as 100000 bytes, sent as 100 writes of 1000 with 100
            // ms between them, about ten seconds in all.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(100);
                }
            }
            catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
    }
}
