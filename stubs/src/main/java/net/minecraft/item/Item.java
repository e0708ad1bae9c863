package net.minecraft.item;

import java.util.List;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.World;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class Item {

    /** itemRegistry */
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();

    static {
        // A few of the game's own items, so there is something to hold, give and drop.
        field_150901_e.register("minecraft:diamond", new Item().func_77655_b("diamond"));
        field_150901_e.register("minecraft:apple", new Item().func_77655_b("apple"));
    }

    private String unlocalizedName = "";

    /** setTextureName: kept by the game's renderer, which the stand-in has not. */
    public Item func_111206_d(String textureName) {
        return this;
    }

    /** setUnlocalizedName */
    public Item func_77655_b(String name) {
        this.unlocalizedName = name;
        return this;
    }

    /** setCreativeTab: the stand-in has no creative screen. */
    public Item func_77637_a(CreativeTabs tab) {
        return this;
    }

    /** setMaxStackSize: the stand-in's inventory doesn't merge stacks. */
    public Item func_77625_d(int size) {
        return this;
    }

    /** onItemRightClick */
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        return stack;
    }

    /** addInformation: tooltip lines */
    public void func_77624_a(ItemStack stack, EntityPlayer player, List list, boolean advanced) {}

    /** getUnlocalizedName */
    public String func_77667_c(ItemStack stack) {
        return "item." + unlocalizedName;
    }
}
