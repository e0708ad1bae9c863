package com.ralnovel.client;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

/**
 * Client command that simulates crashes to test the crash reporting: one on the main client
 * thread and one on a raw background thread.
 */
public class TestCrashCommand extends CommandBase {

    @Override
    public String func_71517_b() {
        return "testcrash";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/testcrash - simulates a client crash to test CrashLogger's interception hook";
    }

    @Override
    public List func_71514_a() {
        return null;
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        // Path 1: throw on the main client thread at the end of the next client tick.
        sender.func_145747_a(new ChatComponentText("[CrashLogger] Triggering a test crash on the next tick..."));
        // This only sets a flag. The throw happens later, inside the client tick.
        TestCrashTickHandler.scheduleTestCrash();

        // Path 2: throw on a raw background thread to exercise the uncaught-exception handler.
        sender.func_145747_a(new ChatComponentText("[CrashLogger] Also throwing on a raw thread to test the uncaught-exception fallback..."));
        // The exception escapes run(), so the default uncaught-exception handler receives it.
        Thread rawCrashThread = new Thread(() -> {
            throw new RuntimeException("[CrashLogger] Simulated crash on a raw thread triggered by /testcrash");
        }, "CrashLogger-TestCrash");
        rawCrashThread.start();
    }

    @Override
    public boolean func_71519_b(ICommandSender sender) {
        // Always allowed.
        return true;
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
