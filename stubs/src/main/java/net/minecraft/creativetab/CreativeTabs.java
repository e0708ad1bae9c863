package net.minecraft.creativetab;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class CreativeTabs {

    /** tabMisc */
    public static final CreativeTabs field_78026_f = new CreativeTabs();
}
