package com.ralnovel.client;

import com.ralnovel.CrashLoggerMod;
import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.network.CrashReportPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * No method here lets an exception escape to its caller.
 */
public final class CrashHook {

    /**
     * Gzipped reports are cut at 28,672 bytes. A 70,000-byte payload becomes chunks of 28,672,
     * 28,672 and 12,656 bytes, sent as 3 packets.
     */
    private static final int MAX_CHUNK_SIZE = 28 * 1024;

    private static final Pattern DESCRIPTION_LINE = Pattern.compile("^Description:\\s*(.*)$");
    /**
     * Requires a colon: a headline like "java.lang.NullPointerException" with no ": message" does
     * not match. $ admits nested class names.
     */
    private static final Pattern EXCEPTION_LINE = Pattern.compile("^([\\w.$]+(?:Exception|Error|Throwable)):\\s*(.*)$");

    /**
     * Guards reportCrash only; reportQuickCrash never checks it.
     */
    private static final AtomicBoolean HANDLING = new AtomicBoolean(false);

    private CrashHook() {}

    /**
     * Sends a short crash report for an uncaught exception straight to the server: a
     * Description line naming the thread plus the exception's stack trace.
     *
     * <p>Anything that goes wrong here is swallowed so the caller can still hand the
     * exception on to the previous uncaught-exception handler.
     */
    public static void reportQuickCrash(Thread thread, Throwable cause) {
        if (!CrashLoggerConfig.enableCrashReporting) {
            System.out.println("[CrashLogger] reportQuickCrash: crash reporting disabled via config, ignoring.");
            return;
        }
        if (!ConnectionStateTracker.wasInMultiplayer()) {
            System.out.println("[CrashLogger] reportQuickCrash: was not in a multiplayer session, ignoring.");
            return;
        }

        System.out.println("[CrashLogger] reportQuickCrash: sending quick report for " + cause + "...");
        try {
            String reportText = buildQuickReport(thread, cause);
            // A null message becomes the string "null".
            sendReportToServer(reportText, cause.getClass().getName(), String.valueOf(cause.getMessage()));
        } catch (Throwable t) {
            System.err.println("[CrashLogger] Failed to send quick crash report: " + t);
        }
    }

    private static String buildQuickReport(Thread thread, Throwable cause) {
        StringBuilder sb = new StringBuilder();
        sb.append("Description: Uncaught exception on thread ").append(thread.getName()).append('\n').append('\n');
        StringWriter sw = new StringWriter();
        cause.printStackTrace(new PrintWriter(sw));
        sb.append(sw);
        return sb.toString();
    }

    /**
     * Entry point invoked by {@link CrashFileWatcher} whenever a client crash-report file
     * appears in {@code crash-reports/}. Ignores the report when reporting is disabled, another
     * report is being handled or no multiplayer session took place; otherwise forwards the full
     * report to the server.
     */
    public static void reportCrash(String reportText) {
        if (!CrashLoggerConfig.enableCrashReporting) {
            System.out.println("[CrashLogger] Crash reporting disabled via config, ignoring crash report.");
            return;
        }
        // A report arriving while another is being sent is dropped, not queued.
        if (!HANDLING.compareAndSet(false, true)) {
            System.out.println("[CrashLogger] Already reporting a crash, ignoring concurrent report.");
            return;
        }

        try {
            // Only reports from a multiplayer session are forwarded.
            if (!ConnectionStateTracker.wasInMultiplayer()) {
                System.out.println("[CrashLogger] Was not in a multiplayer session, ignoring crash report.");
                return;
            }

            System.out.println("[CrashLogger] New crash report detected, sending to server...");

            // Pull the exception class + message out of the report text.
            String exceptionClass = "";
            String exceptionMessage = "";
            String[] parsed = parseExceptionSummary(reportText);
            if (parsed != null) {
                exceptionClass = parsed[0];
                exceptionMessage = parsed[1];
            }

            sendReportToServer(reportText, exceptionClass, exceptionMessage);
        } catch (Throwable t) {
            // Swallow everything: a failure in the crash handler itself must never propagate
            // up through our caller.
            System.err.println("[CrashLogger] Failed to report crash: " + t);
            t.printStackTrace();
        } finally {
            // Cleared on every exit, including the early multiplayer return.
            HANDLING.set(false);
        }
    }

    /**
     * Extracts the exception's class and message from a crash report. Returns a two-element array
     * {@code {exceptionClass, exceptionMessage}}, or {@code null} if nothing could be parsed.
     *
     * <p>Finds the first {@code Description:} line and looks for an exception headline in the
     * five lines after it. Without a headline, the class is empty and the description is used
     * as the message.
     */
    private static String[] parseExceptionSummary(String reportText) {
        String description = null;
        // The -1 limit keeps trailing empty lines; trim() later strips '\r', so CRLF reports still
        // match.
        String[] lines = reportText.split("\n", -1);

        for (int i = 0; i < lines.length; i++) {
            Matcher descMatcher = DESCRIPTION_LINE.matcher(lines[i].trim());
            if (!descMatcher.matches()) continue;
            description = descMatcher.group(1);

            // Scans at most the five following lines: a Description on line 10 checks lines 11 to
            // 15.
            for (int j = i + 1; j < Math.min(i + 6, lines.length); j++) {
                Matcher excMatcher = EXCEPTION_LINE.matcher(lines[j].trim());
                if (excMatcher.matches()) {
                    return new String[]{excMatcher.group(1), excMatcher.group(2)};
                }
            }
            // Only the first Description line is ever considered.
            break;
        }
        // An empty description still yields {"", ""}; null means no Description line was found.
        return description != null ? new String[]{"", description} : null;
    }

    /**
     * Gzips the crash report and splits it into chunks small enough to fit in a single plugin
     * message, sending each chunk as its own {@link CrashReportPacket}.
     */
    private static void sendReportToServer(String reportText, String exceptionClass, String exceptionMessage) {
        try {
            byte[] gzipped = gzip(reportText);
            List<byte[]> chunks = splitIntoChunks(gzipped, MAX_CHUNK_SIZE);

            // One random 64-bit id links all chunks of this report.
            long reportId = UUID.randomUUID().getMostSignificantBits();
            int chunkCount = chunks.size();

            for (int i = 0; i < chunkCount; i++) {
                // Only chunk 0 carries the exception summary.
                String chunkExceptionClass = (i == 0) ? exceptionClass : "";
                String chunkExceptionMessage = (i == 0) ? exceptionMessage : "";
                CrashLoggerMod.network.sendToServer(
                        new CrashReportPacket(reportId, i, chunkCount, chunks.get(i), chunkExceptionClass, chunkExceptionMessage));
            }
            System.out.println("[CrashLogger] Sent crash report to server (" + chunkCount + " chunk(s)).");
        } catch (Throwable t) {
            System.err.println("[CrashLogger] Failed to send crash report to server: " + t);
        }
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer; toByteArray must come after it.
        try (GZIPOutputStream gzip = new GZIPOutputStream(baos)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return baos.toByteArray();
    }

    private static List<byte[]> splitIntoChunks(byte[] data, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;

        // Guarantees chunkCount is at least 1.
        if (data.length == 0) {
            chunks.add(new byte[0]);
            return chunks;
        }

        while (offset < data.length) {
            int length = Math.min(chunkSize, data.length - offset);
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            chunks.add(chunk);
            offset += length;
        }
        return chunks;
    }
}
