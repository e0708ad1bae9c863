package cpw.mods.fml.relauncher;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public enum Side { CLIENT, SERVER }
