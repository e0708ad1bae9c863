package cpw.mods.fml.common.network;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class FMLNetworkEvent {

    /** Posted on the client when it joins a server; isLocal is true for the integrated server. */
    public static class ClientConnectedToServerEvent extends FMLNetworkEvent {
        public final boolean isLocal;

        public ClientConnectedToServerEvent(boolean isLocal) {
            this.isLocal = isLocal;
        }
    }
}
