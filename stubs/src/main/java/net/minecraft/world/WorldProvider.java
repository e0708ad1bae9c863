package net.minecraft.world;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class WorldProvider {

    /** getDimensionName */
    public String func_80007_l() {
        return "Overworld";
    }
}
