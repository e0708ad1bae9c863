package com.ralnovel.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Serializes a single item stack to/from a base64 string of its compressed
 * NBT, written and read with vanilla {@link CompressedStreamTools}, so custom
 * NBT, enchantments, etc are kept.
 */
public final class DeathItemCodec {

    private DeathItemCodec() {}

    /**
     * stack must be non-null, and stream errors propagate as IOException. The base64 output fits
     * in a JSON string without escaping.
     */
    public static String encode(ItemStack stack) throws IOException {
        NBTTagCompound tag = new NBTTagCompound();
        stack.func_77955_b(tag);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CompressedStreamTools.func_74799_a(tag, baos);
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /**
     * This is the inverse of encode. The input must be standard base64 of compressed NBT, or the
     * decoder throws.
     */
    public static ItemStack decode(String base64) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(base64);
        NBTTagCompound tag = CompressedStreamTools.func_74796_a(new ByteArrayInputStream(bytes));
        return ItemStack.func_77949_a(tag);
    }
}
