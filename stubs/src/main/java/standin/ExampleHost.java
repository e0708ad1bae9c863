/*
 * Runs one mod without the game: it finds the @Mod class, fills its proxy fields and fires its
 * lifecycle events, then a loop thread ticks about every 50 ms and handles each line read from
 * standard input as chat, a command or a host action.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;
import net.minecraft.world.WorldSettings;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.entity.player.PlayerDropsEvent;

/**
 * Example host: a stand-in for the game's mod loader and game loop, for runs without the game; not
 * the game's code. {@code ExampleHost client [name] [opLevel]} runs a client joined to a server in
 * one process, {@code ExampleHost server} a dedicated server alone; the working directory is the
 * game folder. Each line typed is chat; {@code reconnect} leaves and joins again, {@code use}
 * right-clicks the held item and {@code inventory} lists the stacks held with their tooltips.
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
        // FML also fires FMLPostInitializationEvent after this event and
        // FMLServerAboutToStartEvent before the server starts; neither is fired here.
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
        // Lines typed before the end of input are still handled before the loop stops.
        for (long tick = 0; running || !typed.isEmpty(); tick++) {
            long start = System.currentTimeMillis();
            for (String line; (line = typed.poll()) != null; ) {
                type(line);
            }
            tick();
            // The game posts overlay render events every frame, often several times per tick; here
            // one is posted every 20 ticks, about once a second.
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
        // The game posts player and client ticks in both the START and END phases; only END is
        // posted here.
        for (EntityPlayerMP p : server.func_71203_ab().field_72404_b) {
            bus.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        bus.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        if (client) {
            // In the game, a throw in the client tick ends the game once the report is saved; here
            // ticking carries on.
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
        } else if ("use".equals(line)) {
            use();
        } else if ("inventory".equals(line)) {
            printInventory();
        } else if (!line.startsWith("/")) {
            System.out.println("<" + player + "> " + line);
        } else if (ClientCommandHandler.instance.func_71556_a(player, line) == 0) {
            String[] words = line.substring(1).trim().split(" +");
            // The game's permission checks are not rebuilt: any name passes, and runs after the event.
            CommandEvent event = new CommandEvent(gameCommand(words[0]), player, Arrays.copyOfRange(words, 1, words.length));
            MinecraftForge.EVENT_BUS.post(event);
            // In Forge a listener can cancel a CommandEvent, and the command then does not run;
            // this CommandEvent has no cancelling, so the command always runs, with any parameters
            // the listeners changed.
            event.command.func_71515_b(player, event.parameters);
        }
    }

    /** Right-clicks with the held item; the item may hand back another stack for the slot. */
    private void use() {
        InventoryPlayer inventory = player.field_71071_by;
        ItemStack held = inventory.field_70462_a[inventory.field_70461_c];
        if (held == null) {
            System.out.println("[host] nothing in hand");
            return;
        }
        ItemStack result = held.func_77973_b().func_77659_a(held, player.field_70170_p, player);
        if (result != held) {
            inventory.func_70299_a(inventory.field_70461_c, result);
        }
    }

    /** Each stack held, with the tooltip lines its item adds, without their colour codes. */
    private void printInventory() {
        ItemStack[] slots = player.field_71071_by.field_70462_a;
        if (Arrays.stream(slots).allMatch(stack -> stack == null)) {
            System.out.println("[host] the inventory is empty");
        }
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                System.out.println("[host] slot " + slot + ": " + slots[slot].func_82833_r() + " x" + slots[slot].field_77994_a);
                List<String> tooltip = new ArrayList<>();
                slots[slot].func_77973_b().func_77624_a(slots[slot], player, tooltip, false);
                for (String text : tooltip) {
                    System.out.println("[host]     " + text.replaceAll("\u00a7.", ""));
                }
            }
        }
    }

    /** The few game commands the example does: /gamemode, /give and /kill; any other does nothing. */
    private void runGameCommand(String name, EntityPlayerMP sender, String[] args) {
        if ("gamemode".equals(name) && args.length > 0) {
            // The game's /gamemode also takes adventure mode and short forms; only survival and
            // creative, by name or number, are handled here.
            boolean creative = "creative".equals(args[0]) || "1".equals(args[0]);
            if (creative || "survival".equals(args[0]) || "0".equals(args[0])) {
                sender.field_71134_c.gameType = creative ? WorldSettings.GameType.CREATIVE : WorldSettings.GameType.SURVIVAL;
                System.out.println("[host] " + sender + "'s game mode is now " + sender.field_71134_c.gameType);
            }
        } else if ("give".equals(name) && args.length > 1) {
            EntityPlayerMP target = onlinePlayer(args[0]);
            Item item = (Item) Item.field_150901_e.getObject(args[1]);
            int amount = args.length > 2 && args[2].matches("[1-9]\\d{0,3}") ? Integer.parseInt(args[2]) : 1;
            if (target == null || item == null) {
                System.out.println("[host] no online player " + args[0] + " or no item " + args[1]);
                return;
            }
            ItemStack stack = new ItemStack(item, amount, 0);
            if (!target.field_71071_by.func_70441_a(stack)) {
                target.func_71019_a(stack, false);
            }
            System.out.println("[host] gave " + amount + " " + args[1] + " to " + target);
        } else if ("kill".equals(name)) {
            kill(sender);
        }
    }

    private EntityPlayerMP onlinePlayer(String name) {
        for (EntityPlayerMP p : server.func_71203_ab().field_72404_b) {
            if (p.func_146103_bH().getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The player dies: every stack held drops where the player stands, and those drops are posted. */
    private void kill(EntityPlayerMP victim) {
        ItemStack[] slots = victim.field_71071_by.field_70462_a;
        ArrayList<EntityItem> drops = new ArrayList<>();
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                drops.add(victim.func_71019_a(slots[slot], false));
                victim.field_71071_by.func_70299_a(slot, null);
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerDropsEvent(victim, new DamageSource("outOfWorld"), drops));
        System.out.println("[host] " + victim + " died and dropped " + drops.size() + " stack(s)");
    }

    private CommandBase gameCommand(final String name) {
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
            public void func_71515_b(ICommandSender sender, String[] args) {
                runGameCommand(name, (EntityPlayerMP) sender, args);
            }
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
