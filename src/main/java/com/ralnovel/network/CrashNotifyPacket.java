/*
 * Carries an empty message whose only effect is that its handler calls
 * CrashToastRenderer.showToast on the receiving side. Serialization reads and writes no bytes, so
 * sender and receiver need only agree on the message type.
 */
package com.ralnovel.network;

import com.ralnovel.client.gui.CrashToastRenderer;

import cpw.mods.fml.common.network.simpleimpl.IMessage;
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler;
import cpw.mods.fml.common.network.simpleimpl.MessageContext;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import io.netty.buffer.ByteBuf;

/**
 * Server -> Client notice with no payload.
 * Shows the crash toast on the client.
 */
public class CrashNotifyPacket implements IMessage {

    /**
     * The network layer needs a no-argument constructor to create the instance before calling
     * fromBytes.
     */
    public CrashNotifyPacket() {}

    @Override
    public void fromBytes(ByteBuf buf) {}

    @Override
    public void toBytes(ByteBuf buf) {}

    public static class Handler implements IMessageHandler<CrashNotifyPacket, IMessage> {
        @Override
        @SideOnly(Side.CLIENT)
        public IMessage onMessage(CrashNotifyPacket message, MessageContext ctx) {
            CrashToastRenderer.showToast();
            // Returning null sends no reply message.
            return null;
        }
    }
}
