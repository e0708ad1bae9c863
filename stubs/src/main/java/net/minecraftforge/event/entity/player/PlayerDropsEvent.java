package net.minecraftforge.event.entity.player;

import java.util.ArrayList;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.DamageSource;

/** Stand-in for Forge's class of this name, for builds and runs without the game; not Forge's code. */
public class PlayerDropsEvent {

    public final EntityPlayer entityPlayer;
    public final DamageSource source;
    public final ArrayList<EntityItem> drops;

    public PlayerDropsEvent(EntityPlayer entityPlayer, DamageSource source, ArrayList<EntityItem> drops) {
        this.entityPlayer = entityPlayer;
        this.source = source;
        this.drops = drops;
    }
}
