package net.minecraft.util;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class ChatComponentText implements IChatComponent {

    private final String text;

    public ChatComponentText(String text) {
        this.text = text;
    }

    @Override
    public String func_150260_c() {
        return text;
    }
}
