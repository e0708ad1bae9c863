/*
 * Parses JSON text by recursive descent: parse builds an instance, reads one value and then
 * requires that only whitespace remains. The instance's text and cursor are its only state. Each
 * read method starts with the cursor on its opening character and leaves it just past what it
 * consumed, so the methods chain directly. readValue picks the method from the first non-blank
 * character, and anything it doesn't recognise goes to readNumber. Every failure is built by
 * error, so the message carries the cursor offset.
 */
package com.ralnovel.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader for the backend's answers: objects become maps (keys in order), arrays
 * lists, integral numbers Long, other numbers Double. Malformed input throws
 * IllegalArgumentException.
 */
public final class MiniJson {

    private final String text;
    /**
     * Cursor into text. It only moves forward and is the offset quoted in error messages.
     */
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    /**
     * A null argument fails with NullPointerException at the first text.length() call inside
     * readValue.
     */
    public static Object parse(String json) {
        MiniJson parser = new MiniJson(json);
        Object value = parser.readValue();
        parser.skipWhitespace();
        // Rejects input such as "1 2": the value reads as 1, the blank is skipped, and pos stops
        // at the 2, short of the length.
        if (parser.pos != json.length()) {
            throw parser.error("Trailing characters");
        }
        return value;
    }

    private Object readValue() {
        skipWhitespace();
        if (pos >= text.length()) {
            throw error("Unexpected end of input");
        }
        char c = text.charAt(pos);
        // 't', 'f' and 'n' only choose which literal to try. readWord then checks the whole word,
        // so "nul" fails as Unexpected token.
        switch (c) {
            case '{': return readObject();
            case '[': return readArray();
            case '"': return readString();
            case 't': return readWord("true", Boolean.TRUE);
            case 'f': return readWord("false", Boolean.FALSE);
            case 'n': return readWord("null", null);
            // Any other character, including a stray '}' or a letter, goes to readNumber, which
            // reports it when no number characters follow.
            default: return readNumber();
        }
    }

    private Map<String, Object> readObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps over the '{' that readValue already saw.
        pos++;
        skipWhitespace();
        // peek gives '\0' at end of input, so a truncated "{" enters the loop and fails as
        // Expected a key instead of reading past the end.
        if (peek() == '}') {
            pos++;
            return map;
        }
        // A trailing comma, as in {"a":1,}, loops back here and fails as Expected a key, because
        // '}' is not a quote.
        while (true) {
            skipWhitespace();
            if (peek() != '"') {
                throw error("Expected a key");
            }
            String key = readString();
            skipWhitespace();
            expect(':');
            // A duplicate key keeps its first position in the LinkedHashMap but takes the later
            // value.
            map.put(key, readValue());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
            } else {
                // Anything other than ',' or '}' after a value, such as a missing comma, fails
                // here.
                expect('}');
                return map;
            }
        }
    }

    private List<Object> readArray() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipWhitespace();
        // Only an array closed at once is empty. In [1,] the ']' after the comma reaches
        // readNumber and fails there.
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            list.add(readValue());
            skipWhitespace();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        // Steps over the opening quote.
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            // Raw characters below 0x20, such as a literal newline, are rejected; they must arrive
            // escaped.
            if (c < 0x20) {
                throw error("Control character in string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("Unterminated escape");
            }
            char e = text.charAt(pos++);
            switch (e) {
                case '"': case '\\': case '/': sb.append(e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("Bad unicode escape");
                    }
                    // Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two
                    // escapes and is appended one unit at a time.
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: throw error("Bad escape \\" + e);
            }
        }
    }

    private Object readWord(String word, Object value) {
        if (!text.startsWith(word, pos)) {
            throw error("Unexpected token");
        }
        pos += word.length();
        return value;
    }

    private Object readNumber() {
        int start = pos;
        // Collects the longest run of number characters without checking their order. The parse
        // below decides validity, so "1-2" fails there as Bad number.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        if (number.isEmpty()) {
            // Reached when the current character can't start a number. pos is still inside the
            // text here, because readValue checked that before calling.
            throw error("Unexpected character '" + text.charAt(pos) + "'");
        }
        try {
            // With no '.', 'e' or 'E' the text is an integer: "42" gives Long 42, while "42.0" and
            // "1e3" give Double. An integer outside the long range fails as Bad number.
            if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
                return Long.parseLong(number);
            }
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            throw error("Bad number " + number);
        }
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private char peek() {
        // Returns '\0' at end of input, so callers can compare characters without their own bounds
        // check.
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void skipWhitespace() {
        // Character.isWhitespace accepts more characters than JSON's four whitespace characters,
        // so a form feed between tokens is also skipped.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String message) {
        // Returns the exception instead of throwing it, so call sites read as throw error(...).
        return new IllegalArgumentException(message + " at position " + pos);
    }
}
