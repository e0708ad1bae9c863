/*
 * A shared test fixture. host() runs once per JVM: it starts a loopback HTTP server, writes a
 * config that points the mod at it, boots the example host and joins an op-level-4 player. The
 * server handler appends each request to requests, answers 500 while that path's counter in
 * failures is positive, and returns pendingReturns for the pending-returns path. Tests then use
 * await, none and count to inspect what the mod sent. They read the same static collections that
 * the server's thread fills.
 */
package com.ralnovel;

import com.ralnovel.server.MiniJson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import standin.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The mod loaded once by the example host's loader, a client joined as Steve (op level 4), and a
 * backend on a free loopback port that records every request.
 */
final class Harness {

    /** {path, body} of every request, in arrival order. */
    static final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** Per path, how many more requests get HTTP 500. */
    static final Map<String, AtomicInteger> failures = new ConcurrentHashMap<>();
    /** The answer to the pending-returns poll; a successful mark-returned clears it. */
    static volatile String pendingReturns = "[]";
    /**
     * Set by host() once the bound port is known; null until then.
     */
    static String baseUrl;
    static ExampleHost host;

    private Harness() {}

    /**
     * Synchronized so concurrent callers start only one server and host. Later calls return the
     * cached host.
     */
    static synchronized ExampleHost host() throws Exception {
        if (host != null) return host;
        // Port 0 lets the OS pick a free port, and the backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            requests.add(new String[]{path, new String(body, StandardCharsets.UTF_8)});
            AtomicInteger failing = failures.get(path);
            // getAndDecrement returns the old value, so a counter of 2 fails the first two
            // requests and lets the third through. After that the counter goes negative and stays
            // non-positive.
            int status = failing != null && failing.getAndDecrement() > 0 ? 500 : 200;
            // A successful mark-returned empties the poll answer, so the same return is not
            // offered again.
            if (path.endsWith("/mark-returned") && status == 200) pendingReturns = "[]";
            // Every other path is answered with an empty JSON object.
            byte[] answer = (path.endsWith("/pending-returns") ? pendingReturns : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // Built from the bound port so the config written below points the mod at this server.
        baseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

        File gameDir = Files.createTempDirectory("crashlogger-game").toFile();
        File cfg = new File(gameDir, "config/CrashLogger.cfg");
        cfg.getParentFile().mkdirs();
        // Only these three keys are preset. The remaining keys appear when the mod writes the
        // file, which configIsWrittenWithEveryKeyAndReadBackClamped checks.
        Files.write(cfg.toPath(), ("\"Backend\" {\n    S:BackendBaseUrl=" + baseUrl + "\n}\n"
                + "\"Client Behavior\" {\n    I:ToastDurationMs=1\n}\n"
                + "\"Server Sampler\" {\n    I:ReportIntervalMs=1000\n}\n").getBytes(StandardCharsets.UTF_8));
        // host is assigned only after join returns, so a throw during start or join leaves it null
        // and the next call tries again.
        ExampleHost started = new ExampleHost(true, gameDir);
        started.start();
        started.join("Steve", 4);
        host = started;
        return host;
    }

    /** Waits for a request to path whose JSON body matches, and returns that body. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> await(String path, Predicate<Map<String, Object>> match) throws InterruptedException {
        // Polls 400 times at 50 ms, about twenty seconds, before failing.
        for (int i = 0; i < 400; i++) {
            for (String[] request : requests) {
                // Empty bodies are skipped because parse would throw on them.
                if (request[0].equals(path) && !request[1].isEmpty()) {
                    Map<String, Object> body = (Map<String, Object>) MiniJson.parse(request[1]);
                    if (match.test(body)) return body;
                }
            }
            Thread.sleep(50);
        }
        // fail always throws; the return only satisfies the generic return type.
        return fail("No matching request to " + path);
    }

    /** Asserts that, a second on, no request to path has a matching body. */
    @SuppressWarnings("unchecked")
    static void none(String path, Predicate<Map<String, Object>> match) throws InterruptedException {
        // Waits a second first so requests still in flight are included in the check.
        Thread.sleep(1000);
        for (String[] request : requests) {
            // The offending body is passed as the assertion message.
            if (request[0].equals(path)) assertFalse(match.test((Map<String, Object>) MiniJson.parse(request[1])), request[1]);
        }
    }

    static long count(String path) {
        return requests.stream().filter(r -> r[0].equals(path)).count();
    }

    /** What the runnable printed to standard output. */
    static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer before it is read back.
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Restored in finally so a throwing action leaves System.out as it was.
            System.setOut(out);
        }
        return new String(captured.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies in 8 KiB reads until the stream reports end with -1.
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
