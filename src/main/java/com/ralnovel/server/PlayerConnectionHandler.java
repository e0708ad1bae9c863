package com.ralnovel.server;

import com.ralnovel.CrashLoggerMod;
import com.ralnovel.network.CrashNotifyPacket;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Listens for player logins. If that player recently reported a client crash,
 * sends them a crash notification packet once.
 */
public class PlayerConnectionHandler {

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        if (ServerCrashService.INSTANCE.consumeRecentCrash(player.func_110124_au())) {
            CrashLoggerMod.network.sendTo(new CrashNotifyPacket(), player);
        }
    }
}
