/*
 * Reads heap, non-heap and garbage-collector totals from the platform MXBeans in a single capture
 * call. The results are kept as immutable megabyte and count figures for the load-snapshot
 * payload.
 */
package com.ralnovel.server.sampler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * Point-in-time memory + GC figures sampled from MXBeans. GC counts and times
 * are cumulative across all collectors since JVM start.
 */
public class MemorySnapshot {

    /**
     * Whole mebibytes rounded down by toMb, and 0 where the JVM reports no defined size.
     */
    public final long heapUsedMb;
    public final long heapMaxMb;
    public final long nonHeapUsedMb;
    public final long nonHeapMaxMb;
    public final long gcCount;
    public final long gcTimeMs;

    private MemorySnapshot(long heapUsedMb, long heapMaxMb, long nonHeapUsedMb, long nonHeapMaxMb, long gcCount, long gcTimeMs) {
        this.heapUsedMb = heapUsedMb;
        this.heapMaxMb = heapMaxMb;
        this.nonHeapUsedMb = nonHeapUsedMb;
        this.nonHeapMaxMb = nonHeapMaxMb;
        this.gcCount = gcCount;
        this.gcTimeMs = gcTimeMs;
    }

    public static MemorySnapshot capture() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heap = memoryBean.getHeapMemoryUsage();
        MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

        long gcCount = 0;
        long gcTimeMs = 0;
        for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gcBean.getCollectionCount();
            long time = gcBean.getCollectionTime();
            // A collector reports -1 when its count or time is undefined, so negative values are
            // left out rather than lowering the sums.
            if (count > 0) {
                gcCount += count;
            }
            if (time > 0) {
                gcTimeMs += time;
            }
        }

        return new MemorySnapshot(
                toMb(heap.getUsed()),
                toMb(heap.getMax()),
                toMb(nonHeap.getUsed()),
                toMb(nonHeap.getMax()),
                gcCount,
                gcTimeMs
        );
    }

    /**
     * Example: 536,870,912 bytes gives 512, and 1,572,864 bytes (1.5 MB) truncates to 1. getMax
     * returns -1 when no limit is defined, and that becomes 0.
     */
    private static long toMb(long bytes) {
        return bytes < 0 ? 0 : bytes / (1024L * 1024L);
    }
}
