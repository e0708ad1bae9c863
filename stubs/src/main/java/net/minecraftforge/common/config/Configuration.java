/*
 * Keeps config values in memory by category and name, and reads and writes them as a cfg file in a
 * simplified form of Forge's layout.
 */
package net.minecraftforge.common.config;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Forge's class of this name, for builds and runs without the game; not Forge's code. */
public class Configuration {

    private final File file;
    private final String configVersion;
    private final boolean caseSensitiveCustomCategories;
    /** Category to name to {type, value, comment}; values read from the file have no comment yet. */
    private final Map<String, Map<String, String[]>> categories = new LinkedHashMap<>();
    private final Map<String, String> categoryComments = new LinkedHashMap<>();

    /**
     * Forge's constructor reads the file itself, but this one reads nothing, so load must run
     * before the getters can see saved values.
     */
    public Configuration(File file, String configVersion, boolean caseSensitiveCustomCategories) {
        this.file = file;
        this.configVersion = configVersion;
        this.caseSensitiveCustomCategories = caseSensitiveCustomCategories;
    }

    /** Reads the cfg file; a missing or unreadable file leaves every value at its default. */
    public void load() {
        categories.clear();
        if (!file.isFile()) return;
        try {
            String category = null;
            for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("~")) continue;
                if (line.endsWith("{")) {
                    category = category(line.substring(0, line.length() - 1).trim().replace("\"", ""));
                } else if (line.equals("}")) {
                    category = null;
                } else if (category != null && line.length() > 2 && line.charAt(1) == ':' && line.indexOf('=') > 2) {
                    int eq = line.indexOf('=');
                    properties(category).put(line.substring(2, eq), new String[]{line.substring(0, 1), line.substring(eq + 1), null});
                }
            }
        } catch (IOException e) {
            System.err.println("[Configuration] Cannot read " + file + ", using defaults: " + e);
            categories.clear();
        }
    }

    public void save() {
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            out.println("# Configuration file");
            out.println();
            out.println("~CONFIG_VERSION: " + configVersion);
            for (Map.Entry<String, Map<String, String[]>> category : categories.entrySet()) {
                out.println();
                String comment = categoryComments.get(category.getKey());
                if (comment != null) out.println("# " + comment);
                out.println("\"" + category.getKey() + "\" {");
                for (Map.Entry<String, String[]> property : category.getValue().entrySet()) {
                    String[] p = property.getValue();
                    if (p[2] != null) out.println("    # " + p[2]);
                    out.println("    " + p[0] + ":" + property.getKey() + "=" + p[1]);
                }
                out.println("}");
            }
        } catch (IOException e) {
            System.err.println("[Configuration] Cannot write " + file + ": " + e);
        }
    }

    public void addCustomCategoryComment(String category, String comment) {
        categoryComments.put(category(category), comment);
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get("S", name, category, defaultValue, comment);
    }

    /** The value is clamped to min..max; a value that isn't a number takes the default. */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        String value = get("I", name, category, String.valueOf(defaultValue),
                comment + " [range: " + minValue + " ~ " + maxValue + ", default: " + defaultValue + "]");
        int parsed;
        try {
            parsed = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            parsed = defaultValue;
        }
        return Math.max(minValue, Math.min(maxValue, parsed));
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        String value = get("B", name, category, String.valueOf(defaultValue), comment + " [default: " + defaultValue + "]");
        return "true".equalsIgnoreCase(value.trim()) || (!"false".equalsIgnoreCase(value.trim()) && defaultValue);
    }

    private String get(String type, String name, String category, String defaultValue, String comment) {
        Map<String, String[]> properties = properties(category(category));
        String[] property = properties.get(name);
        if (property == null) {
            property = new String[]{type, defaultValue, null};
            properties.put(name, property);
        }
        property[2] = comment;
        return property[1];
    }

    private String category(String name) {
        return caseSensitiveCustomCategories ? name : name.toLowerCase();
    }

    private Map<String, String[]> properties(String category) {
        return categories.computeIfAbsent(category, k -> new LinkedHashMap<>());
    }
}
