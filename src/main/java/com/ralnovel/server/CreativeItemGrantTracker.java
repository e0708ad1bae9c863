package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldSettings;

/**
 * Detects items obtained by a player while in
 * {@link WorldSettings.GameType#CREATIVE} and reports them as
 * {@code CREATIVE}-source grants.
 *
 * <p><b>Detection method:</b> we periodically snapshot each creative-mode
 * player's inventory, and compare against the previous snapshot to find quantities
 * which grew.
 *
 * <p>The snapshot is throttled to every 40 ticks of world time.
 */
public class CreativeItemGrantTracker {

    /**
     * Measured in world time, not per-player ticks. For example, a check at 1000 means the next
     * one runs at 1040 or later.
     */
    private static final int CHECK_INTERVAL_TICKS = 40;

    /**
     * Both maps are keyed by player UUID. Entries are dropped whenever the player is seen outside
     * creative.
     */
    private final Map<UUID, Map<String, Integer>> snapshots = new ConcurrentHashMap<UUID, Map<String, Integer>>();
    private final Map<UUID, Long> lastCheckTick = new ConcurrentHashMap<UUID, Long>();

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!CrashLoggerConfig.itemGrantAuditEnabled) return;
        // Only the END phase is handled, so each player is checked once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Client-side player objects are ignored; only server players are audited.
        if (!(event.player instanceof EntityPlayerMP)) return;

        EntityPlayerMP player = (EntityPlayerMP) event.player;
        UUID uuid = player.func_110124_au();
        if (player.field_71134_c.func_73081_b() != WorldSettings.GameType.CREATIVE) {
            // Not in creative - drop stale state so a later creative session starts fresh.
            snapshots.remove(uuid);
            lastCheckTick.remove(uuid);
            return;
        }

        long now = player.field_70170_p.func_82737_E();
        Long last = lastCheckTick.get(uuid);
        // If world time is lower than the stored value, the difference is negative and checks stay
        // skipped until time passes last + 40.
        if (last != null && now - last < CHECK_INTERVAL_TICKS) return;
        lastCheckTick.put(uuid, now);

        Map<String, Integer> current = captureInventory(player);
        // put returns the old snapshot, so the new one is stored and the previous one fetched in a
        // single step.
        Map<String, Integer> previous = snapshots.put(uuid, current);
        if (previous == null) return; // first snapshot for this session; nothing to diff yet

        // Only growth is reported; shrinking or vanished items are ignored. Moving stacks between
        // slots keeps the total, so it reports nothing. For example, 10 stone becoming 74 reports
        // 64.
        for (Map.Entry<String, Integer> entry : current.entrySet()) {
            int currentQty = entry.getValue();
            int previousQty = previous.getOrDefault(entry.getKey(), 0);
            int delta = currentQty - previousQty;
            if (delta > 0) {
                reportGrant(player, entry.getKey(), delta);
            }
        }
    }

    private static Map<String, Integer> captureInventory(EntityPlayerMP player) {
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Empty slots are null and skipped. Stacks sharing a key across slots are summed into one
        // count.
        for (ItemStack stack : player.field_71071_by.field_70462_a) {
            if (stack == null) continue;
            counts.merge(itemKey(stack), stack.field_77994_a, Integer::sum);
        }
        return counts;
    }

    private static void reportGrant(EntityPlayerMP player, String itemKey, int amount) {
        try {
            String playerName = player.func_146103_bH().getName();
            // The item key is sent as both id and name, and the player is recorded as their own
            // executor.
            ItemGrantData data = new ItemGrantData(
                    player.func_110124_au(),
                    playerName,
                    itemKey,
                    /* itemName */ itemKey,
                    amount,
                    "CREATIVE",
                    /* executorName */ playerName,
                    System.currentTimeMillis());
            ItemGrantClient.INSTANCE.submit(data);
        } catch (Throwable t) {
            // Logged and swallowed so a failed audit never breaks the tick.
            System.err.println("[CrashLogger] Failed to log creative item grant: " + t);
        }
    }

    /**
     * The key is name plus damage, so damage 3 gives "<name>:3". If the lookup throws or returns
     * null, the fallback name is used, and the two forms can differ for the same item.
     */
    private static String itemKey(ItemStack stack) {
        try {
            Object name = Item.field_150901_e.func_148750_c(stack.func_77973_b());
            if (name != null) {
                return name + ":" + stack.func_77960_j();
            }
        } catch (Throwable ignored) {
            // fall through to the generic key
        }
        // Fall back to the item's unlocalized name plus damage value.
        return stack.func_77973_b().func_77667_c(stack) + ":" + stack.func_77960_j();
    }
}
