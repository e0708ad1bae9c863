package com.ralnovel.items;

import com.ralnovel.CrashLoggerMod;
import com.ralnovel.server.DeathItemCodec;
import com.ralnovel.server.MiniJson;

import cpw.mods.fml.common.registry.GameRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;

/**
 * The "return box" item: a single, non-stackable item given to a player in place of loose items when items are returned to them.
 * Right-clicking it unpacks ALL of the items stored inside it into the player's inventory (any that don't fit are dropped at the
 * player's feet), and the box itself is consumed once opened.
 *
 * <p>The full list of lost items is stored as a JSON string in the item stack's NBT (key {@value #NBT_ITEMS_KEY}). Nothing is
 * decoded/"re-created" until the player actually right-clicks the box -- the box itself is just a container.
 */
public class ReturnBoxItem extends Item {

	/**
	 * createFilled writes this key and readItemsJson reads it, so both must use the same name.
	 */
	private static final String NBT_ITEMS_KEY = "crashlogger_items";

	public ReturnBoxItem() {
		func_111206_d("crashlogger:return_box");
		func_77655_b("crashlogger_return_box");
		func_77637_a(CreativeTabs.field_78026_f);
		func_77625_d(1);
	}

	public static void register() {
		GameRegistry.registerItem(new ReturnBoxItem(), "return_box");
	}

	/** Builds a fresh return-box item stack with the given items JSON baked in. */
	public static ItemStack createFilled(String itemsJson) {
		// Looks the item up under the name that register() uses, so register() must have run first
		// and both names must stay in sync.
		ItemStack stack = new ItemStack(GameRegistry.findItem(CrashLoggerMod.MODID, "return_box"));
		NBTTagCompound tag = new NBTTagCompound();
		tag.func_74778_a(NBT_ITEMS_KEY, itemsJson);
		stack.func_77982_d(tag);
		return stack;
	}

	@Override
	public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
		if (world.field_72995_K)
			return stack;
		try {
			// A missing tag and an empty string both count as an empty box, which is then kept.
			String itemsJson = readItemsJson(stack);
			if (itemsJson == null) {
				player.func_145747_a(new ChatComponentText("[CrashLogger] \u042d\u0442\u043e\u0442 \u0441\u0443\u043d\u0434\u0443\u0447\u043e\u043a \u043f\u0443\u0441\u0442."));
				return stack;
			}

			// If anything below throws before the slot is cleared, the box stays in the held slot.
			int given = giveAll(player, itemsJson);
			// Consume the box by clearing the currently held slot, then resync the inventory to the client.
			player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
			player.field_71071_by.func_70296_d();
			if (player instanceof EntityPlayerMP)
				((EntityPlayerMP) player).func_71120_a(player.field_71069_bz);
			player.func_145747_a(new ChatComponentText("[CrashLogger] \u0422\u0435\u0431\u0435 \u0432\u0435\u0440\u043d\u0443\u043b\u0438 " + given + " \u043f\u0440\u0435\u0434\u043c\u0435\u0442(\u043e\u0432) \u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u0441\u043c\u0435\u0440\u0442\u0438."));
		} catch (Throwable t) {
			System.err.println("[CrashLogger] Failed to unpack a return box: " + t);
			player.func_145747_a(new ChatComponentText("[CrashLogger] \u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0443\u043d\u0434\u0443\u0447\u043e\u043a: " + t));
		}
		return stack;
	}

	@SuppressWarnings("unchecked")
	private static int giveAll(EntityPlayer player, String itemsJson) {
		// The expected shape is a JSON array of objects, each holding a base64 "nbt" field. Any
		// other top-level value gives no items.
		Object parsed = MiniJson.parse(itemsJson);
		if (!(parsed instanceof List))
			return 0;
		int count = 0;
		for (Object o : (List<Object>) parsed) {
			if (!(o instanceof Map))
				continue;
			// Each entry has its own try, so one undecodable entry is logged and skipped while the
			// rest are still given.
			try {
				// String.valueOf turns a missing "nbt" into the text "null" rather than a null
				// reference.
				String nbtBase64 = String.valueOf(((Map<?, ?>) o).get("nbt"));
				ItemStack itemStack = DeathItemCodec.decode(nbtBase64);
				if (itemStack == null)
					continue;
				// Stacks that do not fit are dropped at the player's feet and still counted in the
				// total.
				if (!player.field_71071_by.func_70441_a(itemStack))
					player.func_71019_a(itemStack, false);
				count++;
			} catch (Throwable t) {
				System.err.println("[CrashLogger] Failed to decode one item from a return box: " + t);
			}
		}
		return count;
	}

	private static String readItemsJson(ItemStack stack) {
		if (!stack.func_77942_o())
			return null;
		String json = stack.func_77978_p().func_74779_i(NBT_ITEMS_KEY);
		return (json == null || json.isEmpty()) ? null : json;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void func_77624_a(ItemStack stack, EntityPlayer player, List list, boolean advanced) {
		String itemsJson = readItemsJson(stack);
		if (itemsJson == null)
			return;
		// The JSON is parsed again on every tooltip call; nothing is cached on the stack.
		Object parsed = MiniJson.parse(itemsJson);
		if (!(parsed instanceof List))
			return;
		List<Object> items = (List<Object>) parsed;
		list.add("\u00a76\u0421\u043e\u0434\u0435\u0440\u0436\u0438\u043c\u043e\u0435:");
		int shown = 0;
		// At most 8 entries are listed. With 12 entries, the final line reports the remaining 4.
		for (Object o : items) {
			if (!(o instanceof Map) || shown >= 8)
				continue;
			Map<?, ?> item = (Map<?, ?>) o;
			Object name = item.get("itemName");
			Object amount = item.get("amount");
			list.add("\u00a77x" + amount + " \u00a7f" + name);
			shown++;
		}
		if (items.size() > shown)
			list.add("\u00a78...\u0438 \u0435\u0449\u0451 " + (items.size() - shown) + ".");
	}
}
