package net.minecraft.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the game's class of this name, for builds and runs without the game; not the game's code. */
public class StatCollector {

    private static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    /** Stand-in's own: reads assets/&lt;modid&gt;/lang/en_US.lang from the classpath, as the loader does for each mod. */
    public static void loadLanguage(String modId) {
        InputStream in = StatCollector.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_US.lang");
        if (in == null) return;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) TEXTS.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (IOException e) {
            System.err.println("[StatCollector] Cannot read the language file of " + modId + ": " + e);
        }
    }

    /** translateToLocal: the key's text, or the key itself when missing. */
    public static String func_74838_a(String key) {
        String text = TEXTS.get(key);
        return text != null ? text : key;
    }
}
