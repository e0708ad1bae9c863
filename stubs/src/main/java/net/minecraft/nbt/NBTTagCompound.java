package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class NBTTagCompound {

    private static final int END = 0;
    private static final int STRING = 1;
    private static final int INT = 2;
    private static final int COMPOUND = 3;

    /** Strings, Integers and nested compounds by key. */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** setString */
    public void func_74778_a(String key, String value) {
        values.put(key, value);
    }

    /** getString: "" when absent */
    public String func_74779_i(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : "";
    }

    /** Stand-in's own. */
    public void setInteger(String key, int value) {
        values.put(key, value);
    }

    /** Stand-in's own: 0 when absent. */
    public int getInteger(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Stand-in's own. */
    public void setTag(String key, NBTTagCompound tag) {
        values.put(key, tag);
    }

    /** Stand-in's own: null when absent. */
    public NBTTagCompound getCompoundTag(String key) {
        Object value = values.get(key);
        return value instanceof NBTTagCompound ? (NBTTagCompound) value : null;
    }

    /** The stand-in's own binary form: a type byte, the key and the value per entry, then END. */
    void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            out.writeByte(value instanceof String ? STRING : value instanceof Integer ? INT : COMPOUND);
            out.writeUTF(entry.getKey());
            if (value instanceof String) {
                out.writeUTF((String) value);
            } else if (value instanceof Integer) {
                out.writeInt((Integer) value);
            } else {
                ((NBTTagCompound) value).write(out);
            }
        }
        out.writeByte(END);
    }

    static NBTTagCompound read(DataInput in) throws IOException {
        NBTTagCompound tag = new NBTTagCompound();
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            switch (type) {
                case STRING: tag.values.put(key, in.readUTF()); break;
                case INT: tag.values.put(key, in.readInt()); break;
                case COMPOUND: tag.values.put(key, read(in)); break;
                default: throw new IOException("Unknown tag type " + type);
            }
        }
        return tag;
    }
}
