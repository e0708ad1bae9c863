package net.minecraft.command;

import java.util.List;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public abstract class CommandBase implements ICommand {

    @Override
    public List func_71514_a() {
        return null;
    }

    /** Ops of level 4 only, unless a command says otherwise. */
    @Override
    public boolean func_71519_b(ICommandSender sender) {
        return sender.func_70003_b(4, func_71517_b());
    }

    @Override
    public List func_71516_a(ICommandSender sender, String[] args) {
        return null;
    }

    @Override
    public boolean func_82358_a(String[] args, int index) {
        return false;
    }
}
