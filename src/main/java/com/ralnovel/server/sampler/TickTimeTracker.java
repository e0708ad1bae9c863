package com.ralnovel.server.sampler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

/**
 * Tracks how long each server tick takes (milliseconds per tick, MSPT) and
 * derives TPS from that -- at Minecraft's normal 50ms-per-tick target, a
 * server running at or under that budget is at full 20 TPS; going over it
 * means ticks are starting later than intended and TPS drops underneath
 * that same number.
 */
public class TickTimeTracker {

    /**
     * 100 ticks is about 5 seconds at the 50 ms target.
     */
    private static final int WINDOW_SIZE = 100;
    private static final double TARGET_MSPT = 50.0;

    private final double[] window = new double[WINDOW_SIZE];
    private int windowIndex = 0;
    private int windowFilled = 0;
    private long tickStartNanos;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // START only stamps the time, and the END event records the duration.
        if (event.phase == TickEvent.Phase.START) {
            tickStartNanos = System.nanoTime();
            return;
        }
        double durationMs = (System.nanoTime() - tickStartNanos) / 1_000_000.0;
        recordDuration(durationMs);
    }

    private synchronized void recordDuration(double durationMs) {
        window[windowIndex] = durationMs;
        // This is a ring buffer: once all 100 slots are full, the oldest entry is overwritten.
        windowIndex = (windowIndex + 1) % WINDOW_SIZE;
        if (windowFilled < WINDOW_SIZE) {
            windowFilled++;
        }
    }

    /**
     * Average milliseconds-per-tick over the most recent ticks recorded.
     */
    public synchronized double getAverageMspt() {
        if (windowFilled == 0) {
            // With no ticks yet this reports 0 MSPT, which getTps turns into 20.
            return 0;
        }
        double sum = 0;
        // Before the window fills, slots 0 to windowFilled-1 hold exactly the ticks recorded so
        // far, so only those are averaged.
        for (int i = 0; i < windowFilled; i++) {
            sum += window[i];
        }
        return sum / windowFilled;
    }

    /**
     * Ticks per second, capped at the normal 20 TPS the server is trying to
     * hit -- running under budget doesn't mean the server is literally
     * ticking faster than 20 times a second on purpose.
     */
    public double getTps() {
        double mspt = getAverageMspt();
        if (mspt <= TARGET_MSPT) {
            return 20.0;
        }
        // Example: an average of 62.5 ms gives 16 TPS.
        return Math.min(20.0, 1000.0 / mspt);
    }
}
