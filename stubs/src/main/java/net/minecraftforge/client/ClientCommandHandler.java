package net.minecraftforge.client;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

/** Stand-in for Forge's class of this name, for builds and runs without the game; not Forge's code. */
public class ClientCommandHandler {

    public static final ClientCommandHandler instance = new ClientCommandHandler();

    private final Map<String, ICommand> commands = new ConcurrentHashMap<>();

    /** registerCommand: under its name and aliases. */
    public ICommand func_71560_a(ICommand command) {
        commands.put(command.func_71517_b(), command);
        List<?> aliases = command.func_71514_a();
        if (aliases != null) {
            for (Object alias : aliases) {
                commands.put(String.valueOf(alias), command);
            }
        }
        return command;
    }

    /** executeCommand: runs a typed "/name args" line if it names a client command; 1 if it ran, else 0. */
    public int func_71556_a(ICommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" +");
        ICommand command = commands.get(words[0]);
        if (command == null) {
            return 0;
        }
        if (!command.func_71519_b(sender)) {
            sender.func_145747_a(new ChatComponentText("You do not have permission to use this command."));
            return 1;
        }
        command.func_71515_b(sender, Arrays.copyOfRange(words, 1, words.length));
        return 1;
    }
}
