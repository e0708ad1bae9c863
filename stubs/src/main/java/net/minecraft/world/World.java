package net.minecraft.world;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.Entity;
import net.minecraft.world.storage.WorldInfo;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class World {

    /** isRemote: false for the server's world */
    public boolean field_72995_K;
    /** provider */
    public final WorldProvider field_73011_w = new WorldProvider();
    /** Stand-in's own: the world time in ticks, advanced by the host. */
    public volatile long totalTime;
    /** Stand-in's own: entities put into the world, such as dropped items. */
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final WorldInfo worldInfo;

    public World(String name) {
        this.worldInfo = new WorldInfo(name);
    }

    /** getTotalWorldTime */
    public long func_82737_E() {
        return totalTime;
    }

    /** getWorldInfo */
    public WorldInfo func_72912_H() {
        return worldInfo;
    }
}
