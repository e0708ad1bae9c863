package com.ralnovel.server;

/**
 * Hand-rolled JSON building for the backend clients. Every appended field ends with a comma, so
 * callers close an object with {@link #trimTrailingComma} before the closing brace.
 */
public final class JsonUtil {

    private JsonUtil() {}

    /**
     * Appends {@code "name":value,}. A quoted value is escaped; a null value gives JSON null in
     * either form.
     */
    public static void appendField(StringBuilder sb, String name, String value, boolean quoted) {
        appendString(sb, name);
        sb.append(':');
        if (value == null) {
            sb.append("null");
        } else if (quoted) {
            appendString(sb, value);
        } else {
            sb.append(value);
        }
        sb.append(',');
    }

    public static void trimTrailingComma(StringBuilder sb) {
        int last = sb.length() - 1;
        if (last >= 0 && sb.charAt(last) == ',') {
            sb.setLength(last);
        }
    }

    /** NaN and the infinities have no JSON form and become 0. */
    public static String formatNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        return String.valueOf(value);
    }

    private static void appendString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
