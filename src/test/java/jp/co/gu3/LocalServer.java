/*
 * Runs an in-process HTTP server on the loopback address at a free port. Every request, whatever
 * its path, is recorded in requests, and the reply uses whatever status and body hold at that
 * moment, so a test can change them between calls. await lets a test poll for an asynchronous
 * outcome while still draining Robolectric's main looper.
 */
package jp.co.gu3;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** A test's own server on the loopback address: it records each request and answers status and body. */
public class LocalServer {
    public static class Request {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    /**
     * The handler appends on the server's thread while tests read, so a copy-on-write list lets
     * them read without locking.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Read anew for each request, so a change applies from the next request on.
     */
    public volatile int status = 200;
    public volatile String body = "{}";
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 asks the system for a free port; url reads back the actual one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.headers = exchange.getRequestHeaders();
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream stream = exchange.getRequestBody();
            // Reads the whole request body, byte by byte, before replying.
            for (int b; (b = stream.read()) >= 0; ) {
                in.write(b);
            }
            request.body = in.toString("UTF-8");
            requests.add(request);
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            // The length is the count of UTF-8 bytes, not of chars.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Waits up to 10 s for the condition, running what is posted to the main looper meanwhile. The
     * 20 ms sleeps are counted, since Robolectric's clock stands still in this instrumented class.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int sleeps = 0; !condition.getAsBoolean(); sleeps++, Thread.sleep(20)) {
            // 500 sleeps of 20 ms give the 10 s limit; the condition is checked before each sleep,
            // so an already true condition returns at once.
            if (sleeps > 500) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
