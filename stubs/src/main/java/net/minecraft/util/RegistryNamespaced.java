package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class RegistryNamespaced {

    private final Map<String, Object> byName = new ConcurrentHashMap<>();
    private final Map<Object, String> names = new ConcurrentHashMap<>();

    /** Stand-in's own: registers the object under "modid:name". */
    public void register(String name, Object object) {
        byName.put(name, object);
        names.put(object, name);
    }

    /** Stand-in's own: the object registered under the name, or null. */
    public Object getObject(String name) {
        return byName.get(name);
    }

    /** getNameForObject: "modid:name", or null when not registered. */
    public String func_148750_c(Object object) {
        return names.get(object);
    }
}
