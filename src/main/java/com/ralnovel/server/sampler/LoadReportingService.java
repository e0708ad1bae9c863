/*
 * Turns each sampler flush into a JSON load snapshot and posts it to the load-snapshot endpoint
 * through HttpJsonClient. start hands onSnapshot to ServerSampler as its listener. On every
 * report-interval flush, onSnapshot calls buildPayload, which combines the sampler's call tree and
 * per-thread CPU list with TPS and MSPT from the shared TickTimeTracker and a freshly captured
 * MemorySnapshot. stop shuts the sampler down.
 */
package com.ralnovel.server.sampler;

import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.server.HttpJsonClient;
import com.ralnovel.server.JsonUtil;

import java.util.List;

/**
 * Owns the load sampler and hands each flush off to HttpJsonClient
 * as an asynchronous POST.
 */
public class LoadReportingService {

    private static final String PATH = "/api/v1/load-snapshots";

    private final TickTimeTracker tickTimeTracker;
    private final ServerSampler sampler = new ServerSampler();

    public LoadReportingService(TickTimeTracker tickTimeTracker) {
        this.tickTimeTracker = tickTimeTracker;
    }

    public void start() {
        // When the sampler is disabled no scheduler is ever created, so a later stop finds nothing
        // to shut down.
        if (!CrashLoggerConfig.samplerEnabled) {
            return;
        }
        sampler.start(this::onSnapshot);
    }

    public void stop() {
        sampler.stop();
    }

    /**
     * Runs on a sampler thread, and totalSamples is not used in the payload. Catching Throwable
     * keeps a failed payload build from escaping into the sampler's flush.
     */
    private void onSnapshot(String callTreeJson, List<ServerSampler.ThreadActivity> threads, int totalSamples) {
        try {
            String json = buildPayload(callTreeJson, threads);
            HttpJsonClient.INSTANCE.postAsync(PATH, json, "load snapshot");
        } catch (Throwable t) {
            System.err.println("[CrashLogger] Failed to build load snapshot payload: " + t);
        }
    }

    /**
     * The boolean passed to appendField is true for the string values (serverId, thread names) and
     * false for numbers. Threads keep the sampler's order, highest CPU first.
     */
    private String buildPayload(String callTreeJson, List<ServerSampler.ThreadActivity> threads) {
        MemorySnapshot memory = MemorySnapshot.capture();

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        JsonUtil.appendField(sb, "serverId", CrashLoggerConfig.serverId, true);
        JsonUtil.appendField(sb, "capturedAt", String.valueOf(System.currentTimeMillis()), false);
        JsonUtil.appendField(sb, "tps", JsonUtil.formatNumber(tickTimeTracker.getTps()), false);
        JsonUtil.appendField(sb, "mspt", JsonUtil.formatNumber(tickTimeTracker.getAverageMspt()), false);

        sb.append("\"memory\":{");
        JsonUtil.appendField(sb, "heapUsedMb", String.valueOf(memory.heapUsedMb), false);
        JsonUtil.appendField(sb, "heapMaxMb", String.valueOf(memory.heapMaxMb), false);
        JsonUtil.appendField(sb, "nonHeapUsedMb", String.valueOf(memory.nonHeapUsedMb), false);
        JsonUtil.appendField(sb, "nonHeapMaxMb", String.valueOf(memory.nonHeapMaxMb), false);
        JsonUtil.appendField(sb, "gcCount", String.valueOf(memory.gcCount), false);
        JsonUtil.appendField(sb, "gcTimeMs", String.valueOf(memory.gcTimeMs), false);
        JsonUtil.trimTrailingComma(sb);
        sb.append("},");

        sb.append("\"threads\":[");
        for (int i = 0; i < threads.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            ServerSampler.ThreadActivity activity = threads.get(i);
            sb.append('{');
            JsonUtil.appendField(sb, "name", activity.name, true);
            JsonUtil.appendField(sb, "cpuPercent", JsonUtil.formatNumber(activity.cpuPercent), false);
            JsonUtil.trimTrailingComma(sb);
            sb.append('}');
        }
        sb.append("],");

        // callTreeJson is already a complete JSON array, embed it as-is.
        sb.append("\"callTree\":").append(callTreeJson);
        sb.append('}');
        return sb.toString();
    }
}
