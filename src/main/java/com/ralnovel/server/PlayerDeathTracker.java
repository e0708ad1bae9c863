/*
 * Reacts to the drops event, gathering position, world name, death cause and every dropped stack
 * into a PlayerDeathData that PlayerDeathClient submits. Each dropped stack becomes a small JSON
 * object holding its registry id, display name, count and an encoded copy from DeathItemCodec.
 * Failures are caught and printed, so the event is never interrupted.
 */
package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.io.IOException;
import java.util.List;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;

/**
 * Captures a player's death coordinates and dropped inventory whenever they
 * die, and submits it to the CrashLogger backend if
 * {@code deathTrackingEnabled} is set. When disabled, the listener returns
 * immediately.
 */
public class PlayerDeathTracker {

    @SubscribeEvent
    public void onPlayerDrops(PlayerDropsEvent event) {
        // The flag is read on every event, so a change to it applies from the next death.
        if (!CrashLoggerConfig.deathTrackingEnabled) {
            return;
        }
        try {
            EntityPlayer player = event.entityPlayer;
            List<EntityItem> drops = event.drops;

            String itemsJson = buildItemsJson(drops);
            String cause = describeCause(event);

            PlayerDeathData data = new PlayerDeathData(
                player.func_110124_au(),
                player.func_146103_bH().getName(),
                player.field_70170_p.func_72912_H().func_76065_j(),
                player.field_70165_t,
                player.field_70163_u,
                player.field_70161_v,
                cause,
                itemsJson,
                System.currentTimeMillis()
            );
            PlayerDeathClient.INSTANCE.submit(data);
        } catch (Throwable t) {
            // Catching Throwable keeps any failure here, including one from building the item
            // JSON, from reaching the event bus.
            System.err.println("[CrashLogger] Failed to log player death: " + t);
        }
    }

    private static String describeCause(PlayerDropsEvent event) {
        try {
            return event.source != null ? event.source.func_76355_l() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static String buildItemsJson(List<EntityItem> drops) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < drops.size(); i++) {
            EntityItem entityItem = drops.get(i);
            // Entries with no entity or no stack are skipped and add no comma.
            if (entityItem == null || entityItem.func_92059_d() == null) {
                continue;
            }
            // A length above 1 means something already follows the opening bracket, so commas go
            // only between objects. Drops of [null, A, B] give [{A},{B}], and an empty list gives
            // [].
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(itemToJson(entityItem.func_92059_d()));
        }
        sb.append(']');
        return sb.toString();
    }

    private static String itemToJson(ItemStack stack) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        JsonUtil.appendField(sb, "itemId", itemId(stack), true);
        JsonUtil.appendField(sb, "itemName", stack.func_82833_r(), true);
        JsonUtil.appendField(sb, "amount", String.valueOf(stack.field_77994_a), false);
        JsonUtil.appendField(sb, "nbt", encodeStack(stack), true);
        JsonUtil.trimTrailingComma(sb);
        sb.append('}');
        return sb.toString();
    }

    private static String itemId(ItemStack stack) {
        try {
            // The registry name is preferred. If it is null or the lookup throws, the item's
            // unlocalized name for this stack is used instead.
            Object name = Item.field_150901_e.func_148750_c(stack.func_77973_b());
            if (name != null) {
                return name.toString();
            }
        } catch (Throwable ignored) {
            // fall through to the unlocalized name
        }
        return stack.func_77973_b().func_77667_c(stack);
    }

    private static String encodeStack(ItemStack stack) {
        try {
            return DeathItemCodec.encode(stack);
        } catch (IOException e) {
            System.err.println("[CrashLogger] Failed to serialize a dropped item stack: " + e);
            return "";
        }
    }
}
