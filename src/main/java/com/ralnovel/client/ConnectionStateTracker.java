package com.ralnovel.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

/**
 * Remembers whether the server this client last joined was a remote one. The flag is not cleared
 * on disconnect, so it still holds after the disconnect a crash brings.
 */
public class ConnectionStateTracker {

    /** Set on the network thread and read by the crash hooks on other threads. */
    private static volatile boolean inMultiplayer = false;

    public static boolean wasInMultiplayer() {
        return inMultiplayer;
    }

    @SubscribeEvent
    public void onClientConnected(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        inMultiplayer = !event.isLocal;
    }
}
