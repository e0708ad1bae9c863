package net.minecraftforge.common;

import cpw.mods.fml.common.eventhandler.EventBus;

/** Stand-in for Forge's class of this name, for builds and runs without the game; not Forge's code. */
public class MinecraftForge {

    /** The Forge bus, apart from FML's: commands, drops, overlay rendering. */
    public static final EventBus EVENT_BUS = new EventBus();
}
