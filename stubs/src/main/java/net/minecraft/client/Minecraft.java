package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.FontRenderer;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class Minecraft {

    private static Minecraft instance;

    /** mcDataDir: the game folder. */
    public final File field_71412_D;
    /** fontRenderer */
    public final FontRenderer field_71466_p = new FontRenderer();
    /** displayWidth, displayHeight */
    public int field_71443_c = 854;
    public int field_71440_d = 480;

    public Minecraft(File gameDir) {
        this.field_71412_D = gameDir;
        instance = this;
    }

    /** getMinecraft */
    public static Minecraft func_71410_x() {
        return instance;
    }
}
