package net.minecraft.client.gui;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class FontRenderer {

    /** getStringWidth: 6 pixels a character. */
    public int func_78256_a(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** drawString: nothing is drawn; the text is printed with its position and colour. */
    public int func_78276_b(String text, int x, int y, int color) {
        System.out.println(String.format("[drawString] (%d,%d) #%08x %s", x, y, color, text));
        return x + func_78256_a(text);
    }
}
