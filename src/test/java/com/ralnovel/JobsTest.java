/*
 * End-to-end tests, one per feature. Each test drives the shared host from Harness by typing
 * commands, posting events, ticking, reconnecting or writing files, then waits for the matching
 * JSON request at the loopback backend and checks its fields. The host, the player and the
 * recorded requests are shared across tests, so each test matches on a value only it produces
 * instead of on request counts. setUp empties the player's main inventory so slot checks start
 * clean.
 */
package com.ralnovel;

import com.ralnovel.client.CrashHook;
import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.items.ReturnBoxItem;
import com.ralnovel.server.DeathItemCodec;
import com.ralnovel.server.MiniJson;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.ExampleHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job, through the mod as the example host loads and drives it. */
class JobsTest {

    /**
     * Items looked up by registry name, used for the inventory, grant and death checks.
     */
    private static final Item DIAMOND = (Item) Item.field_150901_e.getObject("minecraft:diamond");
    private static final Item APPLE = (Item) Item.field_150901_e.getObject("minecraft:apple");
    /**
     * The poll path; its request count shows when the mod has asked for pending returns.
     */
    private static final String POLL = "/api/v1/deaths/pending-returns";

    private ExampleHost host;
    private EntityPlayerMP steve;

    @BeforeEach
    void setUp() throws Exception {
        host = Harness.host();
        steve = host.player;
        // Nulls every main-inventory slot so tests that inspect slot 0 or 1 see only what they put
        // there.
        Arrays.fill(steve.field_71071_by.field_70462_a, null);
    }

    @Test
    void configIsWrittenWithEveryKeyAndReadBackClamped() throws Exception {
        String cfg = new String(Files.readAllBytes(new File(host.gameDir, "config/CrashLogger.cfg").toPath()), StandardCharsets.UTF_8);
        for (String key : new String[]{"S:BackendBaseUrl=" + Harness.baseUrl, "S:ApiKey=", "S:ServerId=", "I:HttpConnectTimeoutMs=",
                "I:HttpReadTimeoutMs=", "I:HttpRetries=", "B:EnableCrashReporting=", "I:ToastDurationMs=", "I:SampleIntervalMs=",
                "I:ReportIntervalMs=1000", "I:MaxTreeDepth=", "I:MaxChildrenPerNode=", "I:OpLevel="}) {
            assertTrue(cfg.contains(key), key);
        }
        // Counts B:Enabled= entries by splitting with limit -1, which keeps trailing empty pieces
        // so a match at the very end still counts. Five entries are expected.
        assertEquals(5, cfg.split("B:Enabled=", -1).length - 1);
        assertEquals(Harness.baseUrl, CrashLoggerConfig.backendBaseUrl);
        assertEquals(1000, CrashLoggerConfig.samplerReportIntervalMs);
        // The file set ToastDurationMs to 1, yet it reads back as 1000, so the loaded value has
        // been raised.
        assertEquals(1000, CrashLoggerConfig.toastDurationMs);
    }

    @Test
    void crashReportFileIsSentAndArchived() throws Exception {
        // The exception line carries a quote, a backslash and a tab, so the JSON escaping is
        // exercised end to end.
        String text = "---- Minecraft Crash Report ----\nDescription: Rendering screen\n\n"
                + "java.lang.IllegalStateException: \"quoted\" \\ back\tslash\n\tat a.b.C.d(C.java:1)\n";
        File reports = new File(host.gameDir, "crash-reports");
        File file = new File(reports, "crash-2026-01-02_03.04.05-client.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));

        // Matches on the whole report text because other tests also post crashes.
        Map<String, Object> crash = Harness.await("/api/v1/crashes", b -> text.equals(b.get("reportText")));
        assertEquals("java.lang.IllegalStateException", crash.get("exceptionClass"));
        assertEquals("\"quoted\" \\ back\tslash", crash.get("exceptionMessage"));
        assertEquals("Steve", crash.get("playerName"));
        // Gives the watcher up to about five seconds to move the file out.
        for (int i = 0; i < 50 && file.exists(); i++) Thread.sleep(100);
        assertFalse(file.exists());
        assertTrue(new File(reports, "processed/" + file.getName()).isFile());
    }

    @Test
    void uncaughtExceptionOnRawThreadSendsQuickReport() throws Exception {
        // An exception on a plain thread must still produce a report whose description names the
        // thread.
        Thread thread = new Thread(() -> {
            throw new UnsupportedOperationException("raw boom");
        }, "raw-worker");
        thread.start();
        thread.join();

        Map<String, Object> crash = Harness.await("/api/v1/crashes", b -> "raw boom".equals(b.get("exceptionMessage")));
        assertEquals(UnsupportedOperationException.class.getName(), crash.get("exceptionClass"));
        assertTrue(((String) crash.get("reportText")).startsWith("Description: Uncaught exception on thread raw-worker\n\n"));
    }

    @Test
    void testCrashCommandCrashesNextTickAndRawThread() throws Exception {
        // The command crashes a raw thread at once, so that report is awaited before any tick.
        host.type("/testcrash");
        Harness.await("/api/v1/crashes", b -> "[CrashLogger] Simulated crash on a raw thread triggered by /testcrash".equals(b.get("exceptionMessage")));

        // The second crash happens only on the next tick, which the host runs here.
        host.tick();
        Map<String, Object> crash = Harness.await("/api/v1/crashes",
                b -> "[CrashLogger] Simulated crash triggered by /testcrash".equals(b.get("exceptionMessage")));
        assertEquals("java.lang.RuntimeException", crash.get("exceptionClass"));
        assertTrue(((String) crash.get("reportText")).contains("Description: Unexpected error"));
    }

    @Test
    void nextLoginAfterCrashShowsToast() throws Exception {
        // Sleeps past the 1000 ms toast duration so a toast left from earlier tests has expired
        // before the first check.
        Thread.sleep(1100);
        assertFalse(Harness.printed(host::render).contains("Sorry about the crash!"));
        // Reports a crash directly; the toast must appear only after the reconnect below.
        CrashHook.reportCrash("Description: toast\n");

        host.reconnect();
        Thread.sleep(100);
        String drawn = Harness.printed(host::render);
        assertTrue(drawn.contains("Sorry about the crash!"), drawn);
        assertTrue(drawn.contains("Your crash report has reached the server staff."), drawn);
        assertTrue(drawn.contains("We'll look into it. Thanks for your patience."), drawn);
    }

    @Test
    void loadSnapshotReportsSlowTicks() throws Exception {
        // Fifteen ticks of about 100 ms each, posted straight on the FML bus, push the average
        // tick time well above 50 ms.
        for (int i = 0; i < 15; i++) {
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            Thread.sleep(100);
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        }
        // Only snapshots captured after this moment are sure to include the slow ticks. Reports
        // come every 1000 ms under the harness config.
        long after = System.currentTimeMillis();

        Map<String, Object> load = Harness.await("/api/v1/load-snapshots", b -> ((Number) b.get("capturedAt")).longValue() >= after);
        double mspt = ((Number) load.get("mspt")).doubleValue();
        assertTrue(mspt >= 50, "mspt " + mspt);
        // Below 20 TPS the reported tps is exactly 1000 divided by mspt; for example, 100 ms per
        // tick gives 10.
        assertEquals(1000.0 / mspt, ((Number) load.get("tps")).doubleValue(), 1e-9);
        // The harness sets no ServerId, so the default value is expected.
        assertEquals("default-server", load.get("serverId"));
        assertTrue(((Number) ((Map<?, ?>) load.get("memory")).get("heapMaxMb")).longValue() > 0);
        assertTrue(((Map<?, ?>) ((List<?>) load.get("threads")).get(0)).get("cpuPercent") instanceof Number);
        assertTrue(((Map<?, ?>) ((List<?>) load.get("callTree")).get(0)).get("name") instanceof String);
    }

    @Test
    void opCommandIsLoggedAndNonOpCommandIsNot() throws Exception {
        // This value must come back as the log's x.
        steve.field_70165_t = 12.5;
        host.type("/time set day");
        Map<String, Object> log = Harness.await("/api/v1/command-logs", b -> "time".equals(b.get("commandName")));
        assertEquals("set day", log.get("arguments"));
        assertEquals("Overworld", log.get("dimension"));
        assertEquals(12.5, ((Number) log.get("x")).doubleValue());
        assertEquals(steve.func_110124_au().toString(), log.get("playerUuid"));

        // At op level 1 the command must not be logged. The level is restored in finally because
        // the player is shared.
        steve.opLevel = 1;
        try {
            host.type("/weather clear");
            Harness.none("/api/v1/command-logs", b -> "weather".equals(b.get("commandName")));
        } finally {
            steve.opLevel = 4;
        }
    }

    @Test
    void moderationCommandIsLoggedWithTarget() throws Exception {
        // The target is the first argument, while arguments keeps the whole tail.
        host.type("/kick Griefer spamming");
        Map<String, Object> action = Harness.await("/api/v1/moderation-actions", b -> "kick".equals(b.get("actionType")));
        assertEquals("Griefer", action.get("targetName"));
        assertEquals("Griefer spamming", action.get("arguments"));
        assertEquals("Steve", action.get("executorName"));
    }

    @Test
    void giveCommandIsLoggedAsGrant() throws Exception {
        host.type("/give steve minecraft:diamond 5");
        Map<String, Object> grant = Harness.await("/api/v1/item-grants", b -> "COMMAND".equals(b.get("source")));
        assertEquals("minecraft:diamond", grant.get("itemId"));
        // MiniJson returns integral numbers as Long, hence 5L.
        assertEquals(5L, grant.get("amount"));
        assertEquals("Steve", grant.get("playerName"));
        assertEquals("Steve", grant.get("executorName"));
    }

    @Test
    void creativeInventoryGrowthIsLoggedAsGrant() throws Exception {
        // Creative mode makes inventory growth count as a grant. Survival is restored in finally
        // because the player is shared.
        steve.field_71134_c.gameType = WorldSettings.GameType.CREATIVE;
        try {
            // The first tick records 2 apples as the baseline. Adding 7 and then 1 brings the
            // count to 10, so the grant logged is the growth of 8.
            steve.field_71071_by.func_70441_a(new ItemStack(APPLE, 2, 3));
            host.tick();
            steve.field_71071_by.func_70441_a(new ItemStack(APPLE, 7, 3));
            steve.field_71071_by.func_70441_a(new ItemStack(APPLE, 1, 3));
            // Advances world time before the second tick, which is where the growth is checked.
            host.world.totalTime += 40;
            host.tick();
        } finally {
            steve.field_71134_c.gameType = WorldSettings.GameType.SURVIVAL;
        }
        Map<String, Object> grant = Harness.await("/api/v1/item-grants", b -> "CREATIVE".equals(b.get("source")));
        // The damage value 3 is appended to the item id.
        assertEquals("minecraft:apple:3", grant.get("itemId"));
        assertEquals(8L, grant.get("amount"));
    }

    @Test
    void loginIsLoggedWithIp() throws Exception {
        long before = System.currentTimeMillis();
        host.reconnect();
        // Matched by timestamp because other tests also reconnect.
        Map<String, Object> login = Harness.await("/api/v1/player-logins", b -> ((Number) b.get("occurredAt")).longValue() >= before);
        assertEquals("127.0.0.1", login.get("ip"));
        assertEquals("Steve", login.get("playerName"));
        assertEquals(steve.func_110124_au().toString(), login.get("playerUuid"));
    }

    @Test
    void deathIsLoggedWithDropsAndTheirNbt() throws Exception {
        ItemStack dropped = new ItemStack(DIAMOND, 2, 0);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("display", "Shiny");
        dropped.func_77982_d(tag);
        steve.field_70163_u = 64;
        ArrayList<EntityItem> drops = new ArrayList<>(Arrays.asList(new EntityItem(host.world, 0, 0, 0, dropped)));
        // Posts the drops event directly instead of killing the player.
        MinecraftForge.EVENT_BUS.post(new PlayerDropsEvent(steve, new DamageSource("lava"), drops));

        Map<String, Object> death = Harness.await("/api/v1/deaths", b -> "lava".equals(b.get("cause")));
        assertEquals("world", death.get("world"));
        assertEquals(64.0, ((Number) death.get("y")).doubleValue());
        // itemsJson is a JSON string inside the body, so it is parsed a second time.
        List<?> items = (List<?>) MiniJson.parse((String) death.get("itemsJson"));
        Map<?, ?> item = (Map<?, ?>) items.get(0);
        assertEquals(1, items.size());
        assertEquals("minecraft:diamond", item.get("itemId"));
        assertEquals("item.diamond.name", item.get("itemName"));
        assertEquals(2L, item.get("amount"));
        // The nbt field round-trips through DeathItemCodec and keeps the item, the count and the
        // tag.
        ItemStack decoded = DeathItemCodec.decode((String) item.get("nbt"));
        assertEquals(DIAMOND, decoded.func_77973_b());
        assertEquals(2, decoded.field_77994_a);
        assertEquals("Shiny", decoded.func_77978_p().func_74779_i("display"));
    }

    @Test
    void pendingReturnGivesBoxThenMarksReturned() throws Exception {
        String itemsJson = itemsJson(new ItemStack(APPLE, 4, 0));
        String marked = "/api/v1/deaths/41/mark-returned";
        // The first mark-returned for death 41 gets a 500.
        Harness.failures.put(marked, new AtomicInteger(1));
        long polls = Harness.count(POLL);
        // The items JSON is embedded as a string value, so its quotes are escaped.
        Harness.pendingReturns = "[{\"id\":41,\"playerUuid\":\"" + steve.func_110124_au() + "\",\"playerName\":\"Steve\",\"itemsJson\":\""
                + itemsJson.replace("\"", "\\\"") + "\"}]";
        // The box is handed out on the server thread, at its next tick, and not by the poll itself.
        for (int i = 0; i < 200 && Harness.count(POLL) == polls; i++) Thread.sleep(50);
        // Extra wait after the poll. No server tick has run yet, so slot 0 must still be empty.
        Thread.sleep(500);
        assertNull(steve.field_71071_by.field_70462_a[0]);

        // The first mark-returned fails: the next poll sends it again without a second box.
        // Only the tick's start is posted, so no tick time reaches the load snapshots.
        for (int i = 0; i < 400 && Harness.count(marked) < 2; i++) {
            FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
            Thread.sleep(50);
        }
        // Exactly two marks: the failed one and the successful resend. The success empties
        // pendingReturns, so no further marks follow.
        assertEquals(2, Harness.count(marked));
        ItemStack box = steve.field_71071_by.field_70462_a[0];
        assertTrue(box.func_77973_b() instanceof ReturnBoxItem);
        assertEquals(itemsJson, box.func_77978_p().func_74779_i("crashlogger_items"));
        // Only one box was given, even though the mark was sent twice.
        assertNull(steve.field_71071_by.field_70462_a[1]);
    }

    @Test
    void returnBoxListsAndGivesItsItemsAndIsConsumed() throws Exception {
        ItemStack box = ReturnBoxItem.createFilled(itemsJson(new ItemStack(APPLE, 4, 0), new ItemStack(DIAMOND, 1, 0)));
        // The box sits in the selected hotbar slot 5, so using it must empty that slot while the
        // items land from slot 0 on.
        steve.field_71071_by.field_70461_c = 5;
        steve.field_71071_by.func_70299_a(5, box);
        List<String> tooltip = new ArrayList<>();
        box.func_77973_b().func_77624_a(box, steve, tooltip, false);
        // The first tooltip entry is skipped; the next two list each stack's amount and name in
        // order.
        assertEquals(Arrays.asList("\u00a77x4 \u00a7fitem.apple.name", "\u00a77x1 \u00a7fitem.diamond.name"), tooltip.subList(1, 3));

        // Using the box puts its stacks into the first free slots, here 0 and 1, and consumes the
        // box.
        box.func_77973_b().func_77659_a(box, host.world, steve);
        ItemStack[] slots = steve.field_71071_by.field_70462_a;
        assertNull(slots[5]);
        assertEquals(APPLE, slots[0].func_77973_b());
        assertEquals(4, slots[0].field_77994_a);
        assertEquals(DIAMOND, slots[1].func_77973_b());
    }

    /**
     * Builds items JSON in the shape that deaths carry: name, amount and encoded NBT per stack.
     * sb.length() > 1 means an entry already follows the '['.
     */
    private static String itemsJson(ItemStack... stacks) throws Exception {
        StringBuilder sb = new StringBuilder("[");
        for (ItemStack stack : stacks) {
            sb.append(sb.length() > 1 ? "," : "").append("{\"itemName\":\"").append(stack.func_82833_r())
                    .append("\",\"amount\":").append(stack.field_77994_a).append(",\"nbt\":\"").append(DeathItemCodec.encode(stack)).append("\"}");
        }
        return sb.append(']').toString();
    }
}
