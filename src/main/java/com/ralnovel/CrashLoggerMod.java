/*
 * Sets up the mod across its lifecycle. preInit loads the config, registers an item, opens one
 * network channel with two message types and registers event handlers on the FML and Forge buses,
 * then calls the sided proxy. The tick tracker and the death-return poller are fields created with
 * the mod instance. The bus receives those same objects, and serverStarting and serverStopping
 * start and stop them alongside the load reporting service.
 */
package com.ralnovel;

import com.ralnovel.handlers.CrashLoggerConfig;
import com.ralnovel.items.ReturnBoxItem;
import com.ralnovel.network.CrashNotifyPacket;
import com.ralnovel.network.CrashReportPacket;
import com.ralnovel.proxy.CommonProxy;
import com.ralnovel.server.CreativeItemGrantTracker;
import com.ralnovel.server.DeathReturnPoller;
import com.ralnovel.server.PlayerConnectionHandler;
import com.ralnovel.server.PlayerDeathTracker;
import com.ralnovel.server.PlayerLoginTracker;
import com.ralnovel.server.PrivilegedCommandWatcher;
import com.ralnovel.server.sampler.LoadReportingService;
import com.ralnovel.server.sampler.TickTimeTracker;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import cpw.mods.fml.relauncher.Side;

import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = CrashLoggerMod.MODID, version = CrashLoggerMod.VERSION, name = CrashLoggerMod.NAME)
public class CrashLoggerMod {

    public static final String MODID = "crashlogger";
    public static final String NAME = "CrashLogger";
    public static final String VERSION = "1.0.0";

    public static final Logger logger = LogManager.getLogger(NAME);

    /**
     * Stays null until preInit assigns it, so any sendToServer call such as the one in CrashHook
     * only works after preInit has run.
     */
    public static SimpleNetworkWrapper network;

    /**
     * FML fills this with one of the two named classes depending on the side. A wrong class name
     * only shows up at load time.
     */
    @SidedProxy(
        clientSide = "com.ralnovel.proxy.ClientProxy",
        serverSide = "com.ralnovel.proxy.CommonProxy"
    )
    public static CommonProxy proxy;

    private final TickTimeTracker tickTimeTracker = new TickTimeTracker();
    /**
     * Gets the same tracker instance that preInit registers on the FML bus, so it reads the tick
     * timings that object records.
     */
    private final LoadReportingService loadReportingService = new LoadReportingService(tickTimeTracker);
    private final DeathReturnPoller deathReturnPoller = new DeathReturnPoller();

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Runs first so every later step and handler sees loaded values, for example CrashHook
        // checking enableCrashReporting.
        CrashLoggerConfig.load(event);

        ReturnBoxItem.register();

        // One channel for both directions: the client sends CrashReportPacket to the server,
        // and the server sends CrashNotifyPacket to the client.
        network = NetworkRegistry.INSTANCE.newSimpleChannel(CrashLoggerMod.NAME);
        // Discriminators 0 and 1 must be unique on this channel and registered the same way on
        // both sides. The Side argument names the side whose handler receives the message.
        network.registerMessage(CrashReportPacket.Handler.class, CrashReportPacket.class, 0, Side.SERVER);
        network.registerMessage(CrashNotifyPacket.Handler.class, CrashNotifyPacket.class, 1, Side.CLIENT);

        FMLCommonHandler.instance().bus().register(new PlayerConnectionHandler());
        FMLCommonHandler.instance().bus().register(new PlayerLoginTracker());
        FMLCommonHandler.instance().bus().register(tickTimeTracker);
        FMLCommonHandler.instance().bus().register(new CreativeItemGrantTracker());
        FMLCommonHandler.instance().bus().register(deathReturnPoller);
        MinecraftForge.EVENT_BUS.register(new PrivilegedCommandWatcher());
        MinecraftForge.EVENT_BUS.register(new PlayerDeathTracker());

        // Called last, after the channel and all bus handlers are registered.
        proxy.preInit();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Paired with stop() in serverStopping, so each server start and stop cycle runs both
        // services once.
        loadReportingService.start();
        deathReturnPoller.start();
    }

    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        loadReportingService.stop();
        deathReturnPoller.stop();
    }
}
