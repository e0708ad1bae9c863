/*
 * Audits commands typed by players who pass the configured op-level check, sending up to three
 * records per command. These are a general command log, a moderation action when the name is in
 * ModerationCommandParser's set, and an item grant for give when that audit is on. Each record is
 * built in its own try block, so a failure in one leaves the others and the command itself
 * untouched.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.CommandEvent;

/**
 * Observes {@link CommandEvent} and logs privileged commands (only when
 * {@code auditEnabled} is set).
 * <p>
 * Only commands run by a player at or above the configured op level
 * ({@code auditOpLevel}) are logged. Regular players will not be logged.
 */
public class PrivilegedCommandWatcher {

    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        if (!CrashLoggerConfig.auditEnabled) {
            return;
        }
        // Only EntityPlayerMP senders are handled; any other sender type is ignored.
        if (!(event.sender instanceof EntityPlayerMP)) {
            return;
        }

        EntityPlayerMP player = (EntityPlayerMP) event.sender;
        if (!player.func_70003_b(CrashLoggerConfig.auditOpLevel, "")) {
            return;
        }

        // One timestamp is shared by all three records, so they line up for the same command.
        long now = System.currentTimeMillis();
        String commandName = event.command.func_71517_b();
        try {
            // Arguments are joined with single spaces, so tp Alice Bob gives "Alice Bob".
            String arguments = String.join(" ", event.parameters);
            String dimension = player.field_70170_p.field_73011_w.func_80007_l();

            CommandLogData data = new CommandLogData(
                player.func_110124_au(),
                player.func_146103_bH().getName(),
                commandName,
                arguments,
                dimension,
                player.field_70165_t,
                player.field_70163_u,
                player.field_70161_v,
                now
            );
            CommandLogClient.INSTANCE.submit(data);
        } catch (Throwable t) {
            // Never let audit logging break command execution.
            System.err.println("[CrashLogger] Failed to log privileged command: " + t);
        }

        if (ModerationCommandParser.isModerationCommand(commandName)) {
            try {
                // parse cannot return null here because the name was checked above. For gamemode 1
                // Steve the target is Steve; for a bare gamemode 1 it is the executor.
                ModerationActionData action = ModerationCommandParser.parse(commandName, event.parameters,
                    player.func_110124_au(), player.func_146103_bH().getName(), now);
                ModerationActionClient.INSTANCE.submit(action);
            } catch (Throwable t) {
                // Never let audit logging break command execution.
                System.err.println("[CrashLogger] Failed to log moderation action: " + t);
            }
        }

        // Only the exact name give, in any letter case, is treated as a grant.
        if (CrashLoggerConfig.itemGrantAuditEnabled && "give".equalsIgnoreCase(commandName)) {
            try {
                logGiveCommand(event.parameters, player, now);
            } catch (Throwable t) {
                // Never let audit logging break command execution.
                System.err.println("[CrashLogger] Failed to log /give item grant: " + t);
            }
        }
    }

    private void logGiveCommand(String[] args, EntityPlayerMP executor, long now) {
        // At least a player name and an item are needed, so a bare give Steve records nothing.
        if (args.length < 2) {
            return;
        }

        EntityPlayerMP target = findOnlinePlayerByName(args[0]);
        if (target == null) {
            return;
        }

        String itemId = args[1];
        int amount = 1;
        if (args.length > 2) {
            // A missing or non-numeric count stays 1, so give Steve stone abc records amount 1.
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException ignored) {
                // Leave amount at 1.
            }
        }

        // The raw item argument fills both item slots, and COMMAND marks the grant as coming from
        // a command typed by the executor.
        ItemGrantData data = new ItemGrantData(
            target.func_110124_au(),
            target.func_146103_bH().getName(),
            itemId,
            itemId,
            amount,
            "COMMAND",
            executor.func_146103_bH().getName(),
            now
        );
        ItemGrantClient.INSTANCE.submit(data);
    }

    private static EntityPlayerMP findOnlinePlayerByName(String name) {
        if (MinecraftServer.func_71276_C() == null) {
            return null;
        }
        // The player list is read as raw objects and cast. The first name that matches, ignoring
        // case, wins.
        for (Object obj : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            EntityPlayerMP candidate = (EntityPlayerMP) obj;
            if (candidate.func_146103_bH().getName().equalsIgnoreCase(name)) {
                return candidate;
            }
        }
        return null;
    }
}
