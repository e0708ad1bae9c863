package net.minecraft.command;

import net.minecraft.util.IChatComponent;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public interface ICommandSender {
    /** addChatMessage */
    void func_145747_a(IChatComponent message);

    /** canCommandSenderUseCommand: true when the sender's op level is at least level. */
    boolean func_70003_b(int level, String command);
}
