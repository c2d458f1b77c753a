/*
 * Serves the byte arrays in files, keyed by request path, on a loopback port. Tests get real HTTP
 * without any network access. requests counts every hit, 404s included, so a test can tell whether
 * a download was skipped.
 */
package org.welnevel.loader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A plain HTTP server on 127.0.0.1 serving fixed bodies by path, counting the requests. */
public final class LocalHttp implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public LocalHttp() throws IOException {
        // Port 0 lets the OS pick a free port. url() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            // getPath excludes any query string, so /a.jar?x=1 is served as /a.jar.
            byte[] body = files.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer there is no body, which is what a 404 here sends.
            ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }
}
