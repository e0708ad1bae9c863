package com.ralnovel.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Reassembles chunked, gzipped crash reports received from clients back into
 * full report text, and hands completed reports off to {@link BackendClient}.
 */
public class ServerCrashService {

    public static final ServerCrashService INSTANCE = new ServerCrashService();

    /**
     * Reject obviously-bogus or malicious chunk metadata. Bounds reject nonsensical
     * total-chunk counts, out-of-range indices, and oversized chunk payloads before
     * any allocation is sized by a client-supplied value.
     */
    private static final int MAX_CHUNKS = 256;
    private static final int MAX_CHUNK_BYTES = 64 * 1024;

    /** Upper bound on the decompressed size of a reassembled report. */
    private static final int MAX_REPORT_BYTES = MAX_CHUNKS * MAX_CHUNK_BYTES;

    /** Maximum number of distinct in-flight reports tracked per player. */
    private static final int MAX_PENDING_REPORTS_PER_PLAYER = 2;

    /**
     * A client sends every chunk of a report at once, so a report still unfinished this long
     * after its first chunk (its client left mid-upload) never completes and is dropped.
     */
    private static final long PENDING_REPORT_EXPIRY_MS = 5 * 60 * 1000;

    /** Keyed by a (playerUuid, reportId) pair rather than reportId alone. */
    private final Map<PendingKey, PendingReport> pending = new ConcurrentHashMap<>();
    private final Set<UUID> recentlyCrashed = ConcurrentHashMap.newKeySet();

    private ServerCrashService() {}

    public void onChunkReceived(EntityPlayerMP player, long reportId, int chunkIndex, int chunkCount, byte[] data,
                               String exceptionClass, String exceptionMessage) {
        if (player == null || data == null) {
            return;
        }
        if (chunkCount <= 0 || chunkCount > MAX_CHUNKS || chunkIndex < 0 || chunkIndex >= chunkCount
            || data.length > MAX_CHUNK_BYTES) {
            // Reject oversized/bogus chunk metadata before it can drive allocation or index
            // into a pending report.
            System.err.println("[CrashLogger] Rejected malformed crash report chunk from "
                + player.func_146103_bH().getName());
            return;
        }

        UUID playerUuid = player.func_110124_au();
        PendingKey key = new PendingKey(playerUuid, reportId);
        long now = System.currentTimeMillis();
        pending.values().removeIf(r -> now - r.startedAt > PENDING_REPORT_EXPIRY_MS);
        PendingReport report = pending.computeIfAbsent(key, k -> {
            // Enforce a per-player cap on concurrent in-flight reports; anything beyond
            // the cap is dropped without allocating the byte[][] buffer.
            if (countPendingForPlayer(playerUuid) >= MAX_PENDING_REPORTS_PER_PLAYER) {
                return null;
            }
            return new PendingReport(chunkCount, player.func_146103_bH().getName());
        });
        if (report == null) {
            return;
        }

        if (!report.addChunk(chunkIndex, data, exceptionClass, exceptionMessage)) {
            // Duplicate chunk, or an index past the chunk count the report started with; ignore it.
            return;
        }

        if (report.isComplete()) {
            pending.remove(key);
            completeReport(playerUuid, report);
        }
    }

    private long countPendingForPlayer(UUID playerUuid) {
        return pending.keySet().stream().filter(k -> k.playerUuid.equals(playerUuid)).count();
    }

    private void completeReport(UUID playerUuid, PendingReport report) {
        try {
            byte[] gzipped = report.assemble();
            String text = gunzip(gzipped);

            CrashReportData data = new CrashReportData(
                playerUuid,
                report.playerName,
                report.exceptionClass,
                report.exceptionMessage,
                text,
                System.currentTimeMillis()
            );

            BackendClient.INSTANCE.submit(data);
            recentlyCrashed.add(playerUuid);
        } catch (IOException e) {
            System.err.println("[CrashLogger] Failed to decompress crash report from " + report.playerName + ": " + e);
        }
    }

    /**
     * @return true and clears the flag if this player just reported a crash, so
     * a join notification should be sent. False otherwise.
     */
    public boolean consumeRecentCrash(UUID playerUuid) {
        return recentlyCrashed.remove(playerUuid);
    }

    private static String gunzip(byte[] gzipped) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            byte[] buf = new byte[4096];
            int read;
            while ((read = gis.read(buf)) != -1) {
                if (out.size() + read > MAX_REPORT_BYTES) {
                    throw new IOException("Decompressed crash report exceeds " + MAX_REPORT_BYTES + " bytes");
                }
                out.write(buf, 0, read);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Identifies a single in-flight report by the submitting player's UUID
     * together with the client-supplied report ID.
     */
    private static final class PendingKey {
        final UUID playerUuid;
        final long reportId;

        PendingKey(UUID playerUuid, long reportId) {
            this.playerUuid = playerUuid;
            this.reportId = reportId;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PendingKey)) {
                return false;
            }
            PendingKey other = (PendingKey) o;
            return reportId == other.reportId && playerUuid.equals(other.playerUuid);
        }

        @Override
        public int hashCode() {
            return playerUuid.hashCode() * 31 + Long.hashCode(reportId);
        }
    }

    private static final class PendingReport {
        final byte[][] chunks;
        final boolean[] received;
        final String playerName;
        String exceptionClass = "";
        String exceptionMessage = "";
        private int receivedCount = 0;
        final long startedAt = System.currentTimeMillis();

        PendingReport(int chunkCount, String playerName) {
            this.chunks = new byte[chunkCount][];
            this.received = new boolean[chunkCount];
            this.playerName = playerName;
        }

        /**
         * Stores a chunk and returns false WITHOUT mutating the report
         * (including the exception fields) when {@code index} was already received
         * or lies past this report's chunk count, so a duplicate chunk 0 cannot
         * rewrite the report's metadata.
         */
        synchronized boolean addChunk(int index, byte[] data, String exceptionClass, String exceptionMessage) {
            if (index >= received.length || received[index]) {
                return false;
            }
            chunks[index] = data;
            received[index] = true;
            receivedCount++;
            if (index == 0) {
                this.exceptionClass = exceptionClass;
                this.exceptionMessage = exceptionMessage;
            }
            return true;
        }

        synchronized boolean isComplete() {
            return receivedCount == chunks.length;
        }

        synchronized byte[] assemble() {
            int total = 0;
            for (byte[] chunk : chunks) {
                total += chunk.length;
            }
            byte[] result = new byte[total];
            int offset = 0;
            for (byte[] chunk : chunks) {
                System.arraycopy(chunk, 0, result, offset, chunk.length);
                offset += chunk.length;
            }
            return result;
        }
    }
}
