package com.ralnovel.server;

import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.items.ReturnBoxItem;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;

/**
 * Short-polling loop that delivers pending item returns.
 *
 * <p>Every few seconds this asks the backend
 * {@code GET /api/v1/deaths/pending-returns?serverId=...} for pending returns
 * on this server and, if the player is currently online, hands them a filled
 * return box via a vanilla inventory add (dropping the box if the inventory
 * is full). The player list and inventories are only touched on the server thread, at its next
 * tick.
 *
 * <p>After the box is handed out the service calls
 * {@code POST /api/v1/deaths/{id}/mark-returned}.
 */
public class DeathReturnPoller {

    private static final long POLL_INTERVAL_SECONDS = 5;

    private ScheduledExecutorService executor;

    /** Work for the server thread, run on its next tick. */
    private final Queue<Runnable> serverTasks = new ConcurrentLinkedQueue<>();

    /** Ids whose box was handed out but whose mark-returned has not yet succeeded. */
    private final Set<Long> handedOut = ConcurrentHashMap.newKeySet();

    /**
     * When tracking is disabled, executor stays null, which stop tolerates. Each call replaces the
     * executor field, so start should be called once per stop.
     */
    public void start() {
        if (!CrashLoggerConfig.deathTrackingEnabled) return;
        // A daemon thread keeps the JVM from being held open if stop is never called.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CrashLogger-DeathReturnPoller");
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay, each poll starts 5 seconds after the previous one finishes, so slow
        // backend calls never overlap.
        executor.scheduleWithFixedDelay(this::pollOnce,
                POLL_INTERVAL_SECONDS, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    public void stop() {
        if (executor != null) {
            // Interrupts a poll in progress and cancels later runs.
            executor.shutdownNow();
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        Runnable task;
        while ((task = serverTasks.poll()) != null) {
            task.run();
        }
    }

    /** Runs work on the server thread and waits for its result. */
    private <T> T onServerThread(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        serverTasks.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            // Stop interrupted the poll: the rest of its entries fail at once instead of waiting
            // for ticks that a stopped server never runs.
            Thread.currentThread().interrupt();
            throw e;
        } finally {
            // A poll interrupted by stop leaves nothing to run at a later tick.
            task.cancel(false);
        }
    }

    private void pollOnce() {
        try {
            String path = "/api/v1/deaths/pending-returns?serverId=" + urlEncode(CrashLoggerConfig.serverId);
            String responseJson = HttpJsonClient.INSTANCE.getSync(path);
            Object parsed = MiniJson.parse(responseJson);
            // A response that is not a JSON array is ignored. Non-object entries inside it are
            // skipped.
            if (!(parsed instanceof List)) return;
            List<?> pending = (List<?>) parsed;
            for (Object o : pending) {
                if (!(o instanceof Map)) continue;
                processPendingDeath((Map<?, ?>) o);
            }
        } catch (Throwable t) {
            // A failed poll must never throw out and kill the scheduler thread.
            System.err.println("[CrashLogger] Failed to poll for pending item returns: " + t);
        }
    }

    private void processPendingDeath(Map<?, ?> death) {
        try {
            // A missing or non-numeric id, or a malformed playerUuid, throws. The catch below
            // skips that entry and the others still run.
            long id = ((Number) death.get("id")).longValue();
            UUID playerUuid = UUID.fromString(String.valueOf(death.get("playerUuid")));

            boolean given = handedOut.contains(id) || onServerThread(() -> {
                EntityPlayerMP target = findOnlinePlayer(playerUuid);
                // The entry stays pending on the backend and is tried again on each poll until the
                // player is online.
                if (target == null) return false; // check again next poll

                String itemsJson = String.valueOf(death.get("itemsJson"));
                ItemStack box = ReturnBoxItem.createFilled(itemsJson);

                if (!target.field_71071_by.func_70441_a(box)) {
                    // Inventory full: drop the box so the gear is still recoverable.
                    target.func_71019_a(box, false);
                }

                // The box is given before mark-returned is sent. If that POST fails, the backend
                // still lists the entry, and a later poll sends it again without another box.
                target.func_145747_a(new ChatComponentText(
                        "[CrashLogger] Тебе выдан сундучок возврата вещей с последней смерти - ПКМ, чтобы открыть."));
                handedOut.add(id);
                return true;
            });
            if (!given) return;

            // Only after the box is handed out, tell the backend it was returned.
            HttpJsonClient.INSTANCE.postSync("/api/v1/deaths/" + id + "/mark-returned", "{}");
            handedOut.remove(id);
        } catch (Throwable t) {
            // Catching here limits a failure to this single entry.
            System.err.println("[CrashLogger] Failed to process a pending item return: " + t);
        }
    }

    /**
     * Returns null when there is no server instance or no online player has this UUID.
     */
    private static EntityPlayerMP findOnlinePlayer(UUID uuid) {
        if (MinecraftServer.func_71276_C() == null) return null;
        for (Object o : MinecraftServer.func_71276_C().func_71203_ab().field_72404_b) {
            EntityPlayerMP candidate = (EntityPlayerMP) o;
            if (candidate.func_110124_au().equals(uuid)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * UTF-8 is always supported by Java. A null value makes encode throw, so null comes back and
     * the caller concatenates it as the text null.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
