package net.minecraft.server;

import net.minecraft.server.management.ServerConfigurationManager;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class MinecraftServer {

    private static MinecraftServer instance;

    private final ServerConfigurationManager configurationManager = new ServerConfigurationManager();

    public MinecraftServer() {
        instance = this;
    }

    /** getServer: null with no server */
    public static MinecraftServer func_71276_C() {
        return instance;
    }

    /** getConfigurationManager */
    public ServerConfigurationManager func_71203_ab() {
        return configurationManager;
    }
}
