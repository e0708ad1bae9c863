package standin;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.registry.GameRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

/**
 * Example host: a stand-in for the game's mod loader and game loop, for runs without the game; not
 * the game's code. {@code ExampleHost client [name] [opLevel]} runs a client joined to a server in
 * one process, {@code ExampleHost server} a dedicated server alone; the working directory is the
 * game folder. Each line typed is chat; {@code reconnect} leaves and joins again.
 */
public final class ExampleHost {

    public final boolean client;
    public final File gameDir;
    public final World world = new World("world");
    public MinecraftServer server;
    public EntityPlayerMP player;
    private Class<?> modClass;
    private Object mod;
    private final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public ExampleHost(boolean client, File gameDir) {
        this.client = client;
        this.gameDir = gameDir;
    }

    public static void main(String[] args) throws Exception {
        boolean client = args.length == 0 || !"server".equals(args[0]);
        ExampleHost host = new ExampleHost(client, new File("."));
        host.start();
        if (client) {
            host.join(args.length > 1 ? args[1] : "Steve", args.length > 2 ? Integer.parseInt(args[2]) : 4);
        }
        // The game's threads sit in the top thread group, so their uncaught exceptions reach the
        // default handler; a launcher's own group (exec:java has one) would keep them.
        ThreadGroup top = Thread.currentThread().getThreadGroup();
        while (top.getParent() != null) {
            top = top.getParent();
        }
        Thread loop = new Thread(top, host::loop, "Client thread");
        loop.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.typed.add(line);
        }
        host.running = false;
        loop.join();
        host.stop();
        System.exit(0);
    }

    /** Loads the mod as FML does, then starts the server. */
    public void start() throws Exception {
        if (client) {
            new Minecraft(gameDir);
        }
        modClass = findMod();
        Mod info = modClass.getAnnotation(Mod.class);
        GameRegistry.activeModId = info.modid();
        StatCollector.loadLanguage(info.modid());
        mod = modClass.newInstance();
        for (Field field : modClass.getDeclaredFields()) {
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null) {
                field.setAccessible(true);
                field.set(mod, Class.forName(client ? proxy.clientSide() : proxy.serverSide()).newInstance());
            }
        }
        fire(new FMLPreInitializationEvent(new File(gameDir, "config")));
        fire(new FMLInitializationEvent());
        server = new MinecraftServer();
        fire(new FMLServerStartingEvent());
    }

    public void stop() throws Exception {
        fire(new FMLServerStoppingEvent());
    }

    /** The first class with {@link Mod} among the classes compiled beside this one. */
    private static Class<?> findMod() throws Exception {
        Path root = Paths.get(ExampleHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(root)) {
            Iterator<Path> classes = files.filter(p -> p.toString().endsWith(".class")).iterator();
            while (classes.hasNext()) {
                String name = root.relativize(classes.next()).toString().replace(File.separatorChar, '.');
                Class<?> candidate = Class.forName(name.substring(0, name.length() - 6), false, ExampleHost.class.getClassLoader());
                if (candidate.isAnnotationPresent(Mod.class)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("No @Mod class under " + root);
    }

    private void fire(Object event) throws Exception {
        for (Method method : modClass.getMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
                method.invoke(mod, event);
            }
        }
    }

    /** The player joins: offline-mode UUID from the name, IP 127.0.0.1, survival. */
    public void join(String name, int opLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        player = new EntityPlayerMP(world, new GameProfile(id, name), "127.0.0.1");
        player.opLevel = opLevel;
        connect();
    }

    private void connect() {
        NetworkRegistry.connection = player.field_71135_a;
        FMLCommonHandler.instance().bus().post(new FMLNetworkEvent.ClientConnectedToServerEvent(false));
        server.func_71203_ab().field_72404_b.add(player);
        FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Leaves and joins again, as after a restart of the client. */
    public void reconnect() {
        server.func_71203_ab().field_72404_b.remove(player);
        NetworkRegistry.connection = null;
        connect();
    }

    private void loop() {
        for (long tick = 0; running; tick++) {
            long start = System.currentTimeMillis();
            for (String line; (line = typed.poll()) != null; ) {
                type(line);
            }
            tick();
            if (tick % 20 == 0) {
                render();
            }
            try {
                Thread.sleep(Math.max(0, start + 50 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One game tick; a throw on the client tick becomes a crash-report file and the game goes on. */
    public void tick() {
        EventBus bus = FMLCommonHandler.instance().bus();
        world.totalTime++;
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        for (EntityPlayerMP p : server.func_71203_ab().field_72404_b) {
            bus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        if (client) {
            try {
                bus.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            } catch (Throwable t) {
                writeCrashReport(t);
            }
        }
    }

    public void render() {
        if (client) {
            MinecraftForge.EVENT_BUS.post(new RenderGameOverlayEvent.Post(RenderGameOverlayEvent.ElementType.ALL));
        }
    }

    /** What the player types in chat: a command goes to the client's handler first, then to the server. */
    public void type(String line) {
        if (player == null) {
            System.out.println("[host] no player here to type: " + line);
        } else if ("reconnect".equals(line)) {
            reconnect();
        } else if (!line.startsWith("/")) {
            System.out.println("<" + player + "> " + line);
        } else if (ClientCommandHandler.instance.func_71556_a(player, line) == 0) {
            String[] words = line.substring(1).trim().split(" +");
            // The game's own commands and their permission checks are not rebuilt: any name passes.
            MinecraftForge.EVENT_BUS.post(new CommandEvent(gameCommand(words[0]), player, Arrays.copyOfRange(words, 1, words.length)));
        }
    }

    private static CommandBase gameCommand(final String name) {
        return new CommandBase() {
            @Override
            public String func_71517_b() {
                return name;
            }

            @Override
            public String func_71518_a(ICommandSender sender) {
                return "/" + name;
            }

            @Override
            public void func_71515_b(ICommandSender sender, String[] args) {}
        };
    }

    private void writeCrashReport(Throwable cause) {
        StringWriter trace = new StringWriter();
        cause.printStackTrace(new PrintWriter(trace));
        Date now = new Date();
        File file = new File(gameDir, "crash-reports/crash-" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(now) + "-client.txt");
        String text = "---- Minecraft Crash Report ----\nTime: " + new SimpleDateFormat("M/d/yy h:mm a").format(now)
                + "\nDescription: Unexpected error\n\n" + trace;
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            System.out.println("[host] The client crashed; report saved to " + file);
        } catch (Exception e) {
            System.err.println("[host] Could not save the crash report: " + e);
        }
    }
}
