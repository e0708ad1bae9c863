/*
 * Serializes one chunk of a crash report (report id, chunk index and count, raw bytes, exception
 * class and message) into a length-prefixed binary layout. On the server it forwards each chunk,
 * along with the sending player, to ServerCrashService.onChunkReceived. fromBytes must read the
 * fields in exactly the order toBytes writes them. Chunks are not combined here; each is forwarded
 * as it arrives.
 */
package com.ralnovel.network;

import com.ralnovel.server.ServerCrashService;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Client -> Server packet that carries one chunk of a crash report. A report
 * is sent as chunkCount packets and handed chunk by chunk to
 * ServerCrashService.
 */
public class CrashReportPacket implements IMessage {

    private long reportId;
    private int chunkIndex;
    private int chunkCount;
    private byte[] data;
    private String exceptionClass;
    private String exceptionMessage;

    /**
     * The network layer uses this constructor before fromBytes fills the fields. An instance built
     * this way and never read has null fields, so toBytes needs the full constructor or fromBytes
     * first.
     */
    public CrashReportPacket() {}

    public CrashReportPacket(long reportId, int chunkIndex, int chunkCount, byte[] data,
                             String exceptionClass, String exceptionMessage) {
        this.reportId = reportId;
        this.chunkIndex = chunkIndex;
        this.chunkCount = chunkCount;
        this.data = data;
        // Nulls become empty strings so writeString can call getBytes without a check. The
        // receiver therefore cannot tell a null from an empty text.
        this.exceptionClass = exceptionClass == null ? "" : exceptionClass;
        this.exceptionMessage = exceptionMessage == null ? "" : exceptionMessage;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        reportId = buf.readLong();
        chunkIndex = buf.readInt();
        chunkCount = buf.readInt();
        // readLength rejects a negative length or one longer than the bytes left, so a corrupt
        // prefix throws before a large array is allocated.
        int len = readLength(buf);
        data = new byte[len];
        buf.readBytes(data);
        exceptionClass = readString(buf);
        exceptionMessage = readString(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(reportId);
        buf.writeInt(chunkIndex);
        buf.writeInt(chunkCount);
        buf.writeInt(data.length);
        buf.writeBytes(data);
        writeString(buf, exceptionClass);
        writeString(buf, exceptionMessage);
    }

    /**
     * Reads the 4-byte length prefix and checks it against what remains. For example, a prefix of
     * 10 with only 6 readable bytes throws IndexOutOfBoundsException.
     */
    private static int readLength(ByteBuf buf) {
        int len = buf.readInt();
        if (len < 0 || len > buf.readableBytes()) {
            throw new IndexOutOfBoundsException("Invalid length " + len + ", readable bytes " + buf.readableBytes());
        }
        return len;
    }

    private static String readString(ByteBuf buf) {
        int len = readLength(buf);
        byte[] b = new byte[len];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeString(ByteBuf buf, String s) {
        // The prefix counts UTF-8 bytes, not characters, so "é" is written with length 2 followed
        // by two bytes.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        buf.writeInt(b.length);
        buf.writeBytes(b);
    }

    public static class Handler implements IMessageHandler<CrashReportPacket, IMessage> {
        @Override
        public IMessage onMessage(CrashReportPacket message, MessageContext ctx) {
            // The sender comes from the server-side handler, so this handler only applies to
            // packets received by the server.
            EntityPlayerMP sender = ctx.getServerHandler().field_147369_b;
            ServerCrashService.INSTANCE.onChunkReceived(
                    sender, message.reportId, message.chunkIndex, message.chunkCount,
                    message.data, message.exceptionClass, message.exceptionMessage);
            return null;
        }
    }
}
