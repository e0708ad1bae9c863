package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.inventory.Container;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.World;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class EntityPlayerMP extends EntityPlayer {

    /** theItemInWorldManager */
    public final ItemInWorldManager field_71134_c = new ItemInWorldManager();
    /** playerNetServerHandler */
    public final NetHandlerPlayServer field_71135_a = new NetHandlerPlayServer(this);
    private final String ip;

    public EntityPlayerMP(World world, GameProfile profile, String ip) {
        super(world, profile);
        this.ip = ip;
    }

    /** sendContainerToPlayer: client and server share one inventory here, so there is nothing to resend. */
    public void func_71120_a(Container container) {}

    /** getPlayerIP */
    public String func_71114_r() {
        return ip;
    }
}
