/*
 * Delivers messages in-process to the receiving side's handler, where FML sends a network packet.
 */
package cpw.mods.fml.common.network.simpleimpl;

import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.relauncher.Side;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class SimpleNetworkWrapper {

    private final String name;
    /** Per receiving side: message class to its handler. */
    private final Map<Side, Map<Class<?>, IMessageHandler<IMessage, ?>>> handlers = new HashMap<>();

    public SimpleNetworkWrapper(String name) {
        this.name = name;
        for (Side side : Side.values()) {
            handlers.put(side, new HashMap<>());
        }
    }

    @SuppressWarnings("unchecked")
    public <REQ extends IMessage, REPLY extends IMessage> void registerMessage(
            Class<? extends IMessageHandler<REQ, REPLY>> handlerClass, Class<REQ> messageClass, int discriminator, Side side) {
        try {
            handlers.get(side).put(messageClass, (IMessageHandler<IMessage, ?>) handlerClass.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create handler " + handlerClass, e);
        }
    }

    public void sendToServer(IMessage message) {
        NetHandlerPlayServer connection = NetworkRegistry.connection;
        if (connection == null) {
            System.out.println("[" + name + "] not connected, dropped " + message.getClass().getSimpleName());
            return;
        }
        deliver(message, Side.SERVER, connection);
    }

    public void sendTo(IMessage message, EntityPlayerMP player) {
        NetHandlerPlayServer connection = NetworkRegistry.connection;
        if (connection == null || connection.field_147369_b != player) {
            System.out.println("[" + name + "] " + player + " has no client here, dropped " + message.getClass().getSimpleName());
            return;
        }
        deliver(message, Side.CLIENT, connection);
    }

    /** Writes the message to bytes and hands a copy read back from them to the receiving side's handler. */
    private void deliver(IMessage message, Side side, NetHandlerPlayServer connection) {
        IMessageHandler<IMessage, ?> handler = handlers.get(side).get(message.getClass());
        if (handler == null) {
            System.out.println("[" + name + "] no " + side + " handler for " + message.getClass().getSimpleName());
            return;
        }
        ByteBuf buf = Unpooled.buffer();
        message.toBytes(buf);
        try {
            IMessage received = message.getClass().newInstance();
            received.fromBytes(buf);
            // The returned reply is dropped, unlike FML, which sends a non-null reply back to the
            // sender.
            handler.onMessage(received, new MessageContext(connection));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
