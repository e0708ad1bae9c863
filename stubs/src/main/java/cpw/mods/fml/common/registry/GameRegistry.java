package cpw.mods.fml.common.registry;

import net.minecraft.item.Item;

/** Stand-in for FML's class of this name, for builds and runs without the game; not FML's code. */
public class GameRegistry {

    /** Stand-in's own: the id of the mod being loaded, set by the loader. */
    public static String activeModId = "minecraft";

    public static void registerItem(Item item, String name) {
        Item.field_150901_e.register(activeModId + ":" + name, item);
    }

    public static Item findItem(String modId, String name) {
        return (Item) Item.field_150901_e.getObject(modId + ":" + name);
    }
}
