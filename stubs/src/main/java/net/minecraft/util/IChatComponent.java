package net.minecraft.util;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public interface IChatComponent {
    /** getUnformattedText */
    String func_150260_c();
}
