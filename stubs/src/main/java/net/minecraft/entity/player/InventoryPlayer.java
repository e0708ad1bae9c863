package net.minecraft.entity.player;

import net.minecraft.item.ItemStack;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class InventoryPlayer {

    /** mainInventory: 36 slots, null when empty */
    public final ItemStack[] field_70462_a = new ItemStack[36];
    /** currentItem: the held slot */
    public int field_70461_c;

    /** setInventorySlotContents */
    public void func_70299_a(int slot, ItemStack stack) {
        field_70462_a[slot] = stack;
    }

    /** markDirty */
    public void func_70296_d() {}

    /** addItemStackToInventory: into the first empty slot; false when none is free. */
    public boolean func_70441_a(ItemStack stack) {
        for (int i = 0; i < field_70462_a.length; i++) {
            if (field_70462_a[i] == null) {
                field_70462_a[i] = stack;
                return true;
            }
        }
        return false;
    }
}
