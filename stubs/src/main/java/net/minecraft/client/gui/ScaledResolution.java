package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class ScaledResolution {

    private final int scaledWidth;

    /** The GUI scale grows while the screen stays at least 320x240 scaled pixels. */
    public ScaledResolution(Minecraft mc, int width, int height) {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        this.scaledWidth = width / scale;
    }

    /** getScaledWidth */
    public int func_78326_a() {
        return scaledWidth;
    }
}
