/*
 * Narrower tests of the rules the features depend on: the crash packet's byte layout and length
 * checks, chunk reassembly and per-player caps in ServerCrashService, extraction of the crash
 * summary from report text, choice of moderation target, the TPS formula and HTTP retry counts.
 * Tests that reach the backend start the shared Harness host first. They match requests by a
 * unique player name or report text.
 */
package com.ralnovel;

import com.mojang.authlib.GameProfile;
import com.ralnovel.client.CrashHook;
import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.network.CrashReportPacket;
import com.ralnovel.server.HttpJsonClient;
import com.ralnovel.server.ModerationActionData;
import com.ralnovel.server.ModerationCommandParser;
import com.ralnovel.server.ServerCrashService;
import com.ralnovel.server.sampler.TickTimeTracker;

import cpw.mods.fml.common.gameevent.TickEvent;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import net.minecraft.entity.player.EntityPlayerMP;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the jobs rest on. */
class RulesTest {

    private static final String CRASHES = "/api/v1/crashes";

    @Test
    void crashReportPacketRoundTripsAndRejectsBadLengths() {
        ByteBuf written = Unpooled.buffer();
        // The reads below check the layout: a long, two ints, a length-prefixed byte array, then a
        // length-prefixed UTF-8 string. The é takes two UTF-8 bytes, so that length exceeds the
        // char count.
        new CrashReportPacket(42L, 1, 3, new byte[]{7, 8, 9}, "caf\u00e9.Error", null).toBytes(written);
        // Copies the written bytes before the reads below advance the reader index.
        byte[] bytes = Arrays.copyOf(written.array(), written.writerIndex());
        assertEquals(42L, written.readLong());
        assertEquals(1, written.readInt());
        assertEquals(3, written.readInt());
        assertEquals(3, written.readInt());
        written.skipBytes(3);
        assertEquals("caf\u00e9.Error".getBytes(StandardCharsets.UTF_8).length, written.readInt());

        CrashReportPacket read = new CrashReportPacket();
        read.fromBytes(Unpooled.wrappedBuffer(bytes));
        ByteBuf rewritten = Unpooled.buffer();
        read.toBytes(rewritten);
        // Reading and rewriting must reproduce the original bytes exactly.
        assertArrayEquals(bytes, Arrays.copyOf(rewritten.array(), rewritten.writerIndex()));

        // A negative length and a length of 4 over only 3 bytes must both throw
        // IndexOutOfBoundsException.
        for (int badLength : new int[]{-1, 4}) {
            ByteBuf buf = Unpooled.buffer().writeLong(1).writeInt(0).writeInt(1).writeInt(badLength).writeBytes(new byte[3]);
            assertThrows(IndexOutOfBoundsException.class, () -> new CrashReportPacket().fromBytes(buf));
        }
        // An empty byte array followed by a string length of 50 with only 10 bytes behind it.
        ByteBuf longString = Unpooled.buffer().writeLong(1).writeInt(0).writeInt(1).writeInt(0).writeInt(50).writeBytes(new byte[10]);
        assertThrows(IndexOutOfBoundsException.class, () -> new CrashReportPacket().fromBytes(longString));
    }

    @Test
    void serverReassemblesChunksInAnyOrderAndIgnoresDuplicates() throws Exception {
        Harness.host();
        EntityPlayerMP player = player("Chunky");
        String text = "Description: three chunks\n" + randomText(3000);
        // Three gzip slices of one report, delivered out of order below.
        byte[][] chunks = split(gzip(text), 3);
        ServerCrashService service = ServerCrashService.INSTANCE;
        service.onChunkReceived(player, 5L, 2, 3, chunks[2], "", "");
        service.onChunkReceived(player, 5L, 0, 3, chunks[0], "first.Exception", "m");
        // Repeats index 0 with other data and summary fields. The first arrival is kept, so the
        // report still gets first.Exception and m.
        service.onChunkReceived(player, 5L, 0, 3, chunks[1], "second.Exception", "dup");
        service.onChunkReceived(player, 5L, 1, 3, chunks[1], "", "");

        Map<String, Object> crash = Harness.await(CRASHES, b -> "Chunky".equals(b.get("playerName")));
        assertEquals(text, crash.get("reportText"));
        assertEquals("first.Exception", crash.get("exceptionClass"));
        assertEquals("m", crash.get("exceptionMessage"));
    }

    @Test
    void serverRejectsChunksOutOfBoundsAndCapsReportsPerPlayer() throws Exception {
        Harness.host();
        EntityPlayerMP player = player("Bounds");
        ServerCrashService service = ServerCrashService.INSTANCE;
        byte[] small = gzip("Description: too late");
        // Each is rejected: index equal to total, a negative index, a total of zero, and totals of
        // 257 and 300.
        service.onChunkReceived(player, 1L, 1, 1, small, "", "");
        service.onChunkReceived(player, 2L, -1, 1, small, "", "");
        service.onChunkReceived(player, 3L, 0, 0, small, "", "");
        service.onChunkReceived(player, 4L, 0, 257, small, "", "");
        service.onChunkReceived(player, 5L, 0, 300, small, "", "");
        byte[] big = gzip(randomText(90 * 1024));
        // Checks the premise that this single chunk is over 64 KiB, a size that must be rejected.
        assertTrue(big.length > 64 * 1024);
        service.onChunkReceived(player, 6L, 0, 1, big, "", "");
        // Only this report from the player is accepted; the none check below confirms the others
        // never arrive.
        service.onChunkReceived(player, 7L, 0, 1, gzip("Description: in bounds"), "", "");
        Harness.await(CRASHES, b -> "Description: in bounds".equals(b.get("reportText")));
        // A later chunk can't claim more chunks than the report started with.
        EntityPlayerMP grown = player("Grown");
        byte[][] halves = split(gzip("Description: two halves"), 2);
        service.onChunkReceived(grown, 8L, 0, 2, halves[0], "", "");
        // Claims 8 chunks for a report begun with 2. It is ignored, and the two halves still
        // complete.
        service.onChunkReceived(grown, 8L, 5, 8, small, "", "");
        service.onChunkReceived(grown, 8L, 1, 2, halves[1], "", "");
        Harness.await(CRASHES, b -> "Description: two halves".equals(b.get("reportText")));
        Harness.none(CRASHES, b -> "Bounds".equals(b.get("playerName")) && !"Description: in bounds".equals(b.get("reportText")));

        // Two unfinished reports fill the player's cap; a third is dropped until one completes.
        EntityPlayerMP capped = player("Capped");
        byte[][] first = split(gzip("Description: first"), 2);
        service.onChunkReceived(capped, 10L, 0, 2, first[0], "", "");
        // Report 11 reuses half a payload only to hold a second pending slot.
        service.onChunkReceived(capped, 11L, 0, 2, first[0], "", "");
        service.onChunkReceived(capped, 12L, 0, 1, gzip("Description: third"), "", "");
        service.onChunkReceived(capped, 10L, 1, 2, first[1], "", "");
        Harness.await(CRASHES, b -> "Description: first".equals(b.get("reportText")));
        // Report 10 has completed and freed a slot, so this one is accepted.
        service.onChunkReceived(capped, 13L, 0, 1, gzip("Description: fourth"), "", "");
        Harness.await(CRASHES, b -> "Description: fourth".equals(b.get("reportText")));
        Harness.none(CRASHES, b -> "Description: third".equals(b.get("reportText")));

        // Reports a client left unfinished expire and free the cap.
        service.onChunkReceived(capped, 14L, 0, 2, first[0], "", "");
        // Uses reflection to reach the private pending map and backdate every unfinished report by
        // six minutes.
        Field pending = ServerCrashService.class.getDeclaredField("pending");
        pending.setAccessible(true);
        for (Object report : ((Map<?, ?>) pending.get(service)).values()) {
            Field startedAt = report.getClass().getDeclaredField("startedAt");
            startedAt.setAccessible(true);
            startedAt.setLong(report, System.currentTimeMillis() - 6 * 60 * 1000);
        }
        // Accepted only if the expired entries are dropped before the cap is checked.
        service.onChunkReceived(capped, 15L, 0, 1, gzip("Description: after expiry"), "", "");
        Harness.await(CRASHES, b -> "Description: after expiry".equals(b.get("reportText")));
    }

    @Test
    void crashSummaryIsParsedFromTheReport() throws Exception {
        Harness.host();
        // Each row gives the report, the expected class and the expected message. A class is taken
        // from a "name: message" line near the description; a bare exception line, or one several
        // lines further down, leaves the class empty and uses the description as the message. With
        // no Description line both are empty.
        String[][] cases = {
                {"Description: d1\n\norg.x.Outer$InnerException: boom: twice\n", "org.x.Outer$InnerException", "boom: twice"},
                {"Description: d2\r\njava.io.IOException: crlf\r\n", "java.io.IOException", "crlf"},
                {"Description: d3\n\njava.lang.NullPointerException\n\tat x.y(Z.java)\n", "", "d3"},
                {"Description: d4\n1\n2\n3\n4\n5\nfoo.LateError: late\n", "", "d4"},
                {"No description here\njava.lang.Error: e\n", "", ""},
        };
        for (String[] c : cases) {
            CrashHook.reportCrash(c[0]);
            Map<String, Object> crash = Harness.await(CRASHES, b -> c[0].equals(b.get("reportText")));
            assertEquals(c[1], crash.get("exceptionClass"), c[0]);
            assertEquals(c[2], crash.get("exceptionMessage"), c[0]);
        }
    }

    @Test
    void moderationTargetIsFirstArgumentOrSecondForGamemode() {
        UUID id = UUID.randomUUID();
        // The command name matches case-insensitively and comes back lower-case.
        ModerationActionData ban = ModerationCommandParser.parse("BAN", new String[]{"Griefer", "x"}, id, "Op", 1L);
        assertEquals("ban", ban.actionType);
        assertEquals("Griefer", ban.targetName);
        // For gamemode the target is the second argument; with only one argument, as with gm here,
        // it is the executor.
        assertEquals("Bob", ModerationCommandParser.parse("gamemode", new String[]{"1", "Bob"}, id, "Op", 1L).targetName);
        assertEquals("Op", ModerationCommandParser.parse("gm", new String[]{"1"}, id, "Op", 1L).targetName);
        assertNull(ModerationCommandParser.parse("kick", new String[0], id, "Op", 1L).targetName);
        // Commands that are not moderation commands give null.
        assertNull(ModerationCommandParser.parse("time", new String[]{"set"}, id, "Op", 1L));
    }

    @Test
    void tpsIsTwentyUntilTicksRunOverFiftyMilliseconds() throws Exception {
        TickTimeTracker tracker = new TickTimeTracker();
        // With no ticks yet the tracker reports the cap of 20.
        assertEquals(20.0, tracker.getTps());
        tick(tracker, 80);
        tick(tracker, 80);
        assertTrue(tracker.getAverageMspt() >= 80);
        // Above 50 ms, tps is 1000 divided by mspt; 80 ms gives 12.5.
        assertEquals(1000.0 / tracker.getAverageMspt(), tracker.getTps(), 1e-9);
        // A hundred near-instant ticks pull the average below 50 ms, and tps returns to the cap.
        for (int i = 0; i < 100; i++) tick(tracker, 0);
        assertTrue(tracker.getAverageMspt() < 50);
        assertEquals(20.0, tracker.getTps());
    }

    @Test
    void httpRetriesOnErrorStatusUpToTheConfiguredAttempts() throws Exception {
        Harness.host();
        // Two failures then a success should make exactly three requests with httpRetries at 3.
        Harness.failures.put("/api/v1/flaky", new AtomicInteger(2));
        HttpJsonClient.INSTANCE.postAsync("/api/v1/flaky", "{\"n\":1}", "flaky");
        // The predicate ignores the body and waits for the third request.
        Harness.await("/api/v1/flaky", b -> Harness.count("/api/v1/flaky") == 3);
        Harness.none("/api/v1/flaky", b -> Harness.count("/api/v1/flaky") > 3);

        // With no retries a failing request is sent once. The static config value is restored to 3
        // in finally.
        CrashLoggerConfig.httpRetries = 0;
        try {
            Harness.failures.put("/api/v1/broken", new AtomicInteger(5));
            HttpJsonClient.INSTANCE.postAsync("/api/v1/broken", "{}", "broken");
            Harness.await("/api/v1/broken", b -> true);
            Harness.none("/api/v1/broken", b -> Harness.count("/api/v1/broken") > 1);
        } finally {
            CrashLoggerConfig.httpRetries = 3;
        }
    }

    private static void tick(TickTimeTracker tracker, long millis) throws InterruptedException {
        tracker.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        Thread.sleep(millis);
        tracker.onServerTick(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    private static EntityPlayerMP player(String name) {
        // Each call gets a fresh profile with a random UUID, so the name tells its requests apart.
        return new EntityPlayerMP(Harness.host.world, new GameProfile(UUID.randomUUID(), name), "127.0.0.1");
    }

    private static String randomText(int length) {
        // Seeded by length, so equal lengths give equal text; the characters range over codes 32
        // to 121.
        Random random = new Random(length);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = (char) (' ' + random.nextInt(90));
        return new String(chars);
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static byte[][] split(byte[] data, int parts) {
        byte[][] chunks = new byte[parts][];
        // Ceiling division: 100 bytes in 3 parts gives a size of 34 and slices 0–34, 34–68 and
        // 68–100. min keeps every slice inside the array, even when a slice comes out empty.
        int size = (data.length + parts - 1) / parts;
        for (int i = 0; i < parts; i++) chunks[i] = Arrays.copyOfRange(data, Math.min(data.length, i * size), Math.min(data.length, (i + 1) * size));
        return chunks;
    }
}
