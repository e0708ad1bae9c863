package net.minecraft.world.storage;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class WorldInfo {

    private final String worldName;

    public WorldInfo(String worldName) {
        this.worldName = worldName;
    }

    /** getWorldName */
    public String func_76065_j() {
        return worldName;
    }
}
