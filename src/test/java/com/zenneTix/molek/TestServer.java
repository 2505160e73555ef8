package com.zenneTix.molek;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The HTTP server on this machine that the track arrays' remote addresses point at. One server
 * runs for all tests; each test says what it serves.
 */
final class TestServer {
    /**
     * Must agree with the address bound below and with the addresses in the track arrays. If
     * another process holds the port, start fails with an IOException.
     */
    static final String BASE = "http://127.0.0.1:48765";

    /**
     * Made lazily by start and never stopped, so later tests reuse the same server.
     */
    private static TestServer instance;

    /**
     * Concurrent because handler threads read the map while the test thread fills it.
     */
    private final Map<String, Response> responses = new ConcurrentHashMap<>();

    private static final class Response {
        final String contentType;
        final byte[] body;
        final CountDownLatch gate;

        Response(String contentType, byte[] body, CountDownLatch gate) {
            this.contentType = contentType;
            this.body = body;
            this.gate = gate;
        }
    }

    private TestServer() throws IOException {
        // A backlog of 0 lets the system pick its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48765), 0);
        server.createContext("/", this::handle);
        // A cached pool gives waiting requests their own threads, so a response blocked on its
        // gate does not hold up other requests. Daemon threads do not keep the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TestServer");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * The server, serving nothing yet.
     */
    static synchronized TestServer start() throws IOException {
        if (instance == null) {
            instance = new TestServer();
        }
        // Responses left by an earlier test are dropped on every call, even when the server was
        // already running.
        instance.responses.clear();
        return instance;
    }

    TestServer serve(String path, String contentType, String body) {
        // Text bodies go out as UTF-8 bytes, with no gate.
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    /**
     * With a gate, the body's first half goes out at once and the rest once the gate opens.
     */
    TestServer serve(String path, String contentType, byte[] body, CountDownLatch gate) {
        // A later serve for the same path replaces the earlier response.
        responses.put(path, new Response(contentType, body, gate));
        return this;
    }

    /**
     * The remote tracks and playlist files of the screens' arrays.
     */
    TestServer serveTracks() {
        // The mp3 is 4096 zero bytes. The playlists point back at this server, but
        // /audio/night.mp3 and /radio2 are not served, so they answer 404 unless a test adds them.
        return serve("/audio/evening.mp3", "audio/mpeg", new byte[4096], null)
                .serve("/Audio376505/radio.m3u", "audio/x-mpegurl",
                        "#EXTM3U\n#EXTINF:-1,Night Show\n" + BASE + "/audio/night.mp3\n"
                                + "#EXTINF:-1,Radio Two\n" + BASE + "/radio2\n")
                .serve("/Audio376512/radio.pls", "audio/x-scpls",
                        "[playlist]\nFile1=" + BASE + "/audio/night.mp3\nTitle1=Night Show\n"
                                + "File2=" + BASE + "/radio2\nTitle2=Radio Two\nNumberOfEntries=2\n");
    }

    private void handle(HttpExchange exchange) throws IOException {
        // getPath leaves out the query string, so only the path has to match a registered one
        // exactly.
        Response response = responses.get(exchange.getRequestURI().getPath());
        if (response == null) {
            // A length of -1 means no body, and close ends the exchange.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        // The full length is announced up front, so a client reading a gated body waits for the
        // rest instead of seeing it end early.
        exchange.sendResponseHeaders(200, response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Example: a 4096-byte gated body sends 2048 bytes, flushes, waits on the gate, then
            // sends the other 2048. An odd length of 4097 sends 2048, then 2049. With no gate, all
            // bytes go out in one write.
            int half = response.gate != null ? response.body.length / 2 : response.body.length;
            out.write(response.body, 0, half);
            out.flush();
            if (response.gate != null) {
                response.gate.await();
                out.write(response.body, half, response.body.length - half);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the stream is still closed, so the client gets fewer
            // bytes than announced.
            Thread.currentThread().interrupt();
        }
    }
}
