package net.minecraft.entity;

import java.util.UUID;

import net.minecraft.world.World;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class Entity {

    private final UUID uniqueId;
    /** worldObj */
    public World field_70170_p;
    /** posX, posY, posZ */
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;

    public Entity(World world, UUID uniqueId) {
        this.field_70170_p = world;
        this.uniqueId = uniqueId;
    }

    /** getUniqueID */
    public UUID func_110124_au() {
        return uniqueId;
    }
}
