/*
 * Starts client-side crash reporting during preInit: it installs the uncaught-exception hook,
 * registers the tick and connection listeners on the FML bus and the toast renderer on the Forge
 * bus, adds the test command to the client command handler, and starts the crash-file watcher.
 */
package com.ralnovel.proxy;

import com.ralnovel.client.ConnectionStateTracker;
import com.ralnovel.client.CrashFileWatcher;
import com.ralnovel.client.TestCrashCommand;
import com.ralnovel.client.TestCrashTickHandler;
import com.ralnovel.client.UncaughtCrashHandler;
import com.ralnovel.client.gui.CrashToastRenderer;

import cpw.mods.fml.common.FMLCommonHandler;

import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.common.MinecraftForge;

/**
 * Client proxy: starts the client-side crash reporting.
 */
public class ClientProxy extends CommonProxy {

    @Override
    public void preInit() {
        UncaughtCrashHandler.install();
        FMLCommonHandler.instance().bus().register(new TestCrashTickHandler());
        // The tracker's listener is an instance method, so an instance must be on the bus or
        // wasInMultiplayer never turns true.
        FMLCommonHandler.instance().bus().register(new ConnectionStateTracker());
        MinecraftForge.EVENT_BUS.register(new CrashToastRenderer());
        ClientCommandHandler.instance.func_71560_a(new TestCrashCommand());
        CrashFileWatcher.init();
    }
}
