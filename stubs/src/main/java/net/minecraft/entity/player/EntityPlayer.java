package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class EntityPlayer extends Entity implements ICommandSender {

    private final GameProfile profile;
    /** inventory */
    public final InventoryPlayer field_71071_by = new InventoryPlayer();
    /** inventoryContainer */
    public final Container field_71069_bz = new Container();
    /** Stand-in's own: the op level, set by the host. */
    public int opLevel;

    public EntityPlayer(World world, GameProfile profile) {
        super(world, profile.getId());
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile func_146103_bH() {
        return profile;
    }

    /** dropPlayerItemWithRandomChoice: the stack lands in the world at the player's feet. */
    public EntityItem func_71019_a(ItemStack stack, boolean randomly) {
        EntityItem item = new EntityItem(field_70170_p, field_70165_t, field_70163_u, field_70161_v, stack);
        field_70170_p.entities.add(item);
        return item;
    }

    @Override
    public void func_145747_a(IChatComponent message) {
        System.out.println("[chat to " + profile.getName() + "] " + message.func_150260_c());
    }

    @Override
    public boolean func_70003_b(int level, String command) {
        return opLevel >= level;
    }

    @Override
    public String toString() {
        return profile.getName();
    }
}
