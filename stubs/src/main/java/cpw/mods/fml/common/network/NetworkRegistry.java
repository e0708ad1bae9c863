package cpw.mods.fml.common.network;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

import net.minecraft.network.NetHandlerPlayServer;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class NetworkRegistry {

    public static final NetworkRegistry INSTANCE = new NetworkRegistry();

    /** Stand-in's own: the client's connection to the server, set by the host; null when not joined. */
    public static volatile NetHandlerPlayServer connection;

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        return new SimpleNetworkWrapper(name);
    }
}
