package cpw.mods.fml.common.event;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class FMLServerStoppingEvent {}
