/*
 * Handles each player login: if the config flag allows it and the player is an EntityPlayerMP, it
 * gathers four values from the player plus the current time into a PlayerLoginData and passes it
 * to PlayerLoginClient.INSTANCE.submit.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Logs each player login with the player's IP to the CrashLogger backend, when
 * {@code loginTrackingEnabled} is set.
 */
public class PlayerLoginTracker {

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!CrashLoggerConfig.loginTrackingEnabled) {
            return;
        }
        // Other player objects are skipped because the cast below needs an EntityPlayerMP.
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        try {
            EntityPlayerMP player = (EntityPlayerMP) event.player;
            PlayerLoginData data = new PlayerLoginData(
                player.func_110124_au(),
                player.func_146103_bH().getName(),
                player.func_71114_r(),
                System.currentTimeMillis()
            );
            PlayerLoginClient.INSTANCE.submit(data);
        } catch (Throwable t) {
            System.err.println("[CrashLogger] Failed to log player login: " + t);
        }
    }
}
