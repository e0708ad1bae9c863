package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.StatCollector;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class ItemStack {

    /** stackSize */
    public int field_77994_a;
    private final Item item;
    private final int damage;
    private NBTTagCompound tag;

    public ItemStack(Item item) {
        this(item, 1, 0);
    }

    public ItemStack(Item item, int stackSize, int damage) {
        this.item = item;
        this.field_77994_a = stackSize;
        this.damage = damage;
    }

    /** getItem */
    public Item func_77973_b() {
        return item;
    }

    /** getItemDamage */
    public int func_77960_j() {
        return damage;
    }

    /** hasTagCompound */
    public boolean func_77942_o() {
        return tag != null;
    }

    /** getTagCompound */
    public NBTTagCompound func_77978_p() {
        return tag;
    }

    /** setTagCompound */
    public void func_77982_d(NBTTagCompound tag) {
        this.tag = tag;
    }

    /** writeToNBT: the item's registry name, count, damage and tag. */
    public NBTTagCompound func_77955_b(NBTTagCompound nbt) {
        nbt.func_74778_a("id", Item.field_150901_e.func_148750_c(item));
        nbt.setInteger("Count", field_77994_a);
        nbt.setInteger("Damage", damage);
        if (tag != null) nbt.setTag("tag", tag);
        return nbt;
    }

    /** loadItemStackFromNBT: null for an unknown item. */
    public static ItemStack func_77949_a(NBTTagCompound nbt) {
        Item item = (Item) Item.field_150901_e.getObject(nbt.func_74779_i("id"));
        if (item == null) return null;
        ItemStack stack = new ItemStack(item, nbt.getInteger("Count"), nbt.getInteger("Damage"));
        stack.tag = nbt.getCompoundTag("tag");
        return stack;
    }

    /** getDisplayName */
    public String func_82833_r() {
        return StatCollector.func_74838_a(item.func_77667_c(this) + ".name");
    }
}
