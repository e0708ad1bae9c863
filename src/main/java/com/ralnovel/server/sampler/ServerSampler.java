/*
 * Profiles the whole JVM by stack sampling and periodically reports a call tree and per-thread CPU
 * shares to one listener. start schedules sampleOnce every samplerIntervalMs, which adds each live
 * thread's stack into the tree under root. It also schedules flush every samplerReportIntervalMs,
 * which swaps that tree out, serialises it through writeChildren and writeNode, adds
 * sampleCpuUsage's list and calls the listener. lock guards root and totalStackSamples, the only
 * state both tasks touch, while lastCpuTimeNs and lastCpuSampleAtNanos are used by flush alone.
 */
package com.ralnovel.server.sampler;

import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.server.JsonUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Samples every live thread's stack at a fixed interval and builds an
 * aggregated call tree (each node tracks total-time and self-time as
 * fractions of all stack samples taken in the reporting window).
 *
 * Every samplerReportIntervalMs, measures each thread's CPU-time delta using
 * the ThreadMXBean, hands both the call-tree JSON and the per-thread CPU list
 * to the listener, then resets the tree for the next window (CPU deltas
 * keep their baseline across flushes).
 */
public class ServerSampler {

    public static class ThreadActivity {
        public final String name;
        public final double cpuPercent;

        ThreadActivity(String name, double cpuPercent) {
            this.name = name;
            this.cpuPercent = cpuPercent;
        }
    }

    public interface SnapshotListener {
        void onSnapshot(String callTreeJson, List<ThreadActivity> threads, int totalSamples);
    }

    private final Object lock = new Object();
    private SampleNode root = new SampleNode("root");
    /**
     * Counts thread stacks, not ticks: one sampleOnce over three non-empty threads adds 3. It is
     * the denominator for every percentage in the tree.
     */
    private int totalStackSamples = 0;

    /**
     * CPU time per thread id as read at the previous flush, used as the baseline for the next
     * delta.
     */
    private Map<Long, Long> lastCpuTimeNs = new HashMap<>();
    private long lastCpuSampleAtNanos = System.nanoTime();

    private ScheduledExecutorService scheduler;
    private SnapshotListener listener;

    public void start(SnapshotListener listener) {
        this.listener = listener;

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // getThreadCpuTime returns -1 while measurement is disabled, so it is switched on where
        // supported; otherwise every thread is skipped in sampleCpuUsage.
        if (threadBean.isThreadCpuTimeSupported() && !threadBean.isThreadCpuTimeEnabled()) {
            threadBean.setThreadCpuTimeEnabled(true);
        }

        // Two threads let sampling and flushing run independently, and daemon status keeps them
        // from holding the JVM open.
        scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CrashLogger-Sampler-" + counter.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }
        });

        scheduler.scheduleAtFixedRate(
                this::sampleOnce,
                0,
                CrashLoggerConfig.samplerIntervalMs,
                TimeUnit.MILLISECONDS
        );

        scheduler.scheduleAtFixedRate(
                this::flush,
                CrashLoggerConfig.samplerReportIntervalMs,
                CrashLoggerConfig.samplerReportIntervalMs,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * shutdownNow interrupts the running tasks; before start there is no scheduler and this does
     * nothing.
     */
    public void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    private void sampleOnce() {
        try {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            ThreadInfo[] infos = threadBean.dumpAllThreads(false, false);

            synchronized (lock) {
                for (ThreadInfo info : infos) {
                    if (info == null) {
                        continue;
                    }
                    StackTraceElement[] stack = info.getStackTrace();
                    if (stack.length == 0) {
                        continue;
                    }

                    // Counted only after empty stacks are skipped, so threads with no frames do
                    // not dilute the percentages.
                    totalStackSamples++;

                    SampleNode node = root;
                    // dumpAllThreads lists the current frame first and callers
                    // after it, so walking it from the end inward reaches the
                    // outermost caller first and works down to the current frame.
                    for (int i = stack.length - 1; i >= 0; i--) {
                        StackTraceElement frame = stack[i];
                        String frameName = frame.getClassName() + "." + frame.getMethodName();
                        // Nodes are keyed by the path from the outermost frame, so one method
                        // reached from two callers becomes two nodes. Every frame on the path gets
                        // totalCount, and only the innermost frame gets selfCount.
                        node = node.child(frameName);
                        node.totalCount++;
                    }
                    node.selfCount++;
                }
            }
        } catch (Throwable t) {
            System.err.println("[CrashLogger] Sampler tick failed: " + t);
        }
    }

    private void flush() {
        SampleNode snapshotRoot;
        int snapshotStackSamples;

        // Swapping in a fresh root under the lock lets sampling continue into the new tree while
        // the old one is serialised outside the lock. The early return also means writeNode never
        // divides by zero.
        synchronized (lock) {
            if (totalStackSamples == 0) {
                return;
            }
            snapshotRoot = root;
            snapshotStackSamples = totalStackSamples;
            root = new SampleNode("root");
            totalStackSamples = 0;
        }

        try {
            StringBuilder sb = new StringBuilder();
            writeChildren(sb, snapshotRoot, snapshotStackSamples, 0);
            List<ThreadActivity> threads = sampleCpuUsage();
            if (listener != null) {
                listener.onSnapshot(sb.toString(), threads, snapshotStackSamples);
            }
        } catch (Throwable t) {
            System.err.println("[CrashLogger] Failed to build sampler snapshot: " + t);
        }
    }

    private List<ThreadActivity> sampleCpuUsage() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long now = System.nanoTime();
        // Measured from the previous flush, or from construction on the first call, so the first
        // window also covers the delay before the first report.
        double windowSeconds = (now - lastCpuSampleAtNanos) / 1_000_000_000.0;

        Map<Long, Long> currentCpuTimeNs = new HashMap<>();
        List<ThreadActivity> threads = new ArrayList<>();

        for (long id : threadBean.getAllThreadIds()) {
            long cpuTimeNs = threadBean.getThreadCpuTime(id);
            if (cpuTimeNs < 0) {
                continue;
            }
            currentCpuTimeNs.put(id, cpuTimeNs);

            Long previousCpuTimeNs = lastCpuTimeNs.get(id);
            // A thread first seen at this flush has no baseline and is listed from the next flush
            // on, so the very first call returns an empty list.
            if (previousCpuTimeNs == null || windowSeconds <= 0) {
                continue;
            }
            long deltaNs = cpuTimeNs - previousCpuTimeNs;
            if (deltaNs < 0) {
                continue;
            }

            // Example: 250 ms of CPU over a 5 s window gives 0.25 / 5 × 100 = 5%. The cap keeps
            // the value at 100.
            double percent = Math.min(100.0, (deltaNs / 1_000_000_000.0) / windowSeconds * 100.0);
            ThreadInfo info = threadBean.getThreadInfo(id);
            // getThreadInfo returns null for a thread that ended after getAllThreadIds was read,
            // hence the id-based fallback name.
            String name = info != null ? info.getThreadName() : "thread-" + id;
            threads.add(new ThreadActivity(name, percent));
        }

        // Replacing the map rather than updating it drops the ids of threads that have ended.
        lastCpuTimeNs = currentCpuTimeNs;
        lastCpuSampleAtNanos = now;

        threads.sort(Comparator.comparingDouble((ThreadActivity a) -> a.cpuPercent).reversed());
        return threads;
    }

    private void writeNode(StringBuilder sb, SampleNode node, int totalSamples, int depth) {
        // Both shares use the window's stack count: with 600 samples, a node seen in 150 gets
        // totalPercent 25.
        double totalPercent = 100.0 * node.totalCount / totalSamples;
        double selfPercent = 100.0 * node.selfCount / totalSamples;

        sb.append('{');
        JsonUtil.appendField(sb, "name", node.frameName, true);
        JsonUtil.appendField(sb, "totalPercent", JsonUtil.formatNumber(totalPercent), false);
        JsonUtil.appendField(sb, "selfPercent", JsonUtil.formatNumber(selfPercent), false);
        sb.append("\"children\":");
        writeChildren(sb, node, totalSamples, depth + 1);
        sb.append('}');
    }

    private void writeChildren(StringBuilder sb, SampleNode parent, int totalSamples, int depth) {
        sb.append('[');
        // Root's children are at depth 0 and each level adds one, so samplerMaxDepth 2 writes
        // three levels of frames; below that, nodes get an empty children array. Only the
        // samplerMaxChildrenPerNode busiest children by totalCount are written.
        if (depth <= CrashLoggerConfig.samplerMaxDepth && !parent.children.isEmpty()) {
            List<SampleNode> children = new ArrayList<>(parent.children.values());
            children.sort((a, b) -> Integer.compare(b.totalCount, a.totalCount));

            int limit = Math.min(children.size(), CrashLoggerConfig.samplerMaxChildrenPerNode);
            for (int i = 0; i < limit; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                writeNode(sb, children.get(i), totalSamples, depth);
            }
        }
        sb.append(']');
    }
}
