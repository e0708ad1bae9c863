/*
 * Sends JSON to the backend URL from CrashLoggerConfig, opening a new HttpURLConnection for each
 * request with the configured timeouts and X-Api-Key header. postAsync queues a POST on a pool of
 * two daemon threads and retries with a growing pause, logging failures instead of throwing.
 * getSync and postSync run on the caller's thread and throw IOException on any non-2xx status.
 * Config fields are read at each request, so a changed setting applies to the next call.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small HTTP client for JSON requests to the backend. Async POSTs run on a
 * fixed pool of daemon threads, off the Minecraft server tick thread.
 */
public class HttpJsonClient {

    public static final HttpJsonClient INSTANCE = new HttpJsonClient();

    private final ExecutorService executor;

    private HttpJsonClient() {
        // Two threads cap the number of concurrent async sends, and extra tasks wait in the pool's
        // queue. Daemon threads do not keep the JVM alive when it exits with sends still pending.
        this.executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "CrashLogger-Http-" + counter.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Asynchronously POST json to backendBaseUrl + path. Errors are logged, never thrown. */
    public void postAsync(String path, String json, String logContext) {
        // submit returns at once; the request and all its retries run later on a pool thread.
        executor.submit(() -> sendWithRetries(path, json, logContext));
    }

    public void shutdown() {
        // Queued and running sends may finish, but later postAsync calls are rejected by the
        // executor.
        executor.shutdown();
    }

    /** Synchronously GET backendBaseUrl + path and return the response body, or throw. */
    public String getSync(String path) throws IOException {
        URL url = new URL(CrashLoggerConfig.backendBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CrashLoggerConfig.httpConnectTimeoutMs);
            conn.setReadTimeout(CrashLoggerConfig.httpReadTimeoutMs);
            conn.setRequestProperty("X-Api-Key", CrashLoggerConfig.apiKey);

            // getResponseCode sends the request and waits for the status. Anything outside
            // 200-299, such as 304 or 404, becomes an IOException.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Backend returned HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                return readFully(in);
            }
        } finally {
            // Runs on every path, including the throw for a bad status.
            conn.disconnect();
        }
    }

    /** Synchronously (without retry) POST json, throwing on failure. */
    public void postSync(String path, String json) throws IOException {
        send(path, json);
    }

    /**
     * Reads 4096-byte blocks until end of stream and decodes the whole body as UTF-8 at once, so a
     * multi-byte character split across two blocks still decodes correctly.
     */
    private static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int read;
        while ((read = in.read(buf)) != -1) {
            baos.write(buf, 0, read);
        }
        return new String(baos.toByteArray(), StandardCharsets.UTF_8);
    }

    private void sendWithRetries(String path, String json, String logContext) {
        // A retry setting below one still gives one attempt: httpRetries 0 yields 1 send, and 3
        // yields 3.
        int attempts = Math.max(1, CrashLoggerConfig.httpRetries);
        for (int attempt = 1; attempt <= attempts; attempt++) {
            try {
                send(path, json);
                return;
            } catch (IOException e) {
                System.err.println("[CrashLogger] " + logContext + " request failed (attempt "
                        + attempt + "/" + attempts + "): " + e.getMessage());
                if (attempt < attempts) {
                    try {
                        // The pause grows linearly. With 3 attempts, it waits 500 ms after the
                        // first failure and 1000 ms after the second, and does not wait after the
                        // last.
                        Thread.sleep(500L * attempt);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying, so an interrupted thread
                        // leaves without the give-up message.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        // Reached only when every attempt threw IOException.
        System.err.println("[CrashLogger] Giving up sending " + logContext + " after " + attempts + " attempts.");
    }

    private void send(String path, String json) throws IOException {
        URL url = new URL(CrashLoggerConfig.backendBaseUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(CrashLoggerConfig.httpConnectTimeoutMs);
            conn.setReadTimeout(CrashLoggerConfig.httpReadTimeoutMs);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-Api-Key", CrashLoggerConfig.apiKey);

            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sets Content-Length to the UTF-8 byte count, not the character
            // count, and streams the body instead of buffering it.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            // Reading the status completes the exchange; a non-2xx reply is turned into an
            // IOException for the caller or the retry loop.
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("Backend returned HTTP " + status);
            }
        } finally {
            conn.disconnect();
        }
    }
}
