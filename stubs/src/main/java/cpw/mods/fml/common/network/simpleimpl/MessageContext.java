package cpw.mods.fml.common.network.simpleimpl;

import net.minecraft.network.NetHandlerPlayServer;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class MessageContext {

    private final NetHandlerPlayServer serverHandler;

    public MessageContext(NetHandlerPlayServer serverHandler) {
        this.serverHandler = serverHandler;
    }

    /** The sender's connection, on the server. */
    public NetHandlerPlayServer getServerHandler() {
        return serverHandler;
    }
}
