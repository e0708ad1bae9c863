package com.ralnovel.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

/**
 * Companion to {@link TestCrashCommand}: once a test crash is scheduled, throws at the end of
 * the next client tick.
 */
public class TestCrashTickHandler {

    /**
     * Set from the command and read in the tick handler.
     */
    private static volatile boolean pending = false;

    public static void scheduleTestCrash() {
        pending = true;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && pending) {
            // Cleared before throwing, so one schedule causes at most one crash.
            pending = false;
            throw new RuntimeException("[CrashLogger] Simulated crash triggered by /testcrash");
        }
    }
}
