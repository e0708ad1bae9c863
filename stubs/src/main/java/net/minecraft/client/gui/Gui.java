package net.minecraft.client.gui;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class Gui {

    /** drawRect: nothing is drawn. */
    public static void func_73734_a(int left, int top, int right, int bottom, int color) {}
}
