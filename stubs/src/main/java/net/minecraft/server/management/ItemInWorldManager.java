package net.minecraft.server.management;

import net.minecraft.world.WorldSettings;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class ItemInWorldManager {

    /** Stand-in's own: the player's game mode, set by the host. */
    public WorldSettings.GameType gameType = WorldSettings.GameType.SURVIVAL;

    /** getGameType */
    public WorldSettings.GameType func_73081_b() {
        return gameType;
    }
}
