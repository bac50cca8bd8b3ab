/*
 * Builds one JSON object text in a StringBuilder: beginObject opens it, each put adds a
 * comma-separated member, endObject closes it, and toString returns it. quote also serves other
 * code, such as sendRequest, that embeds text in JavaScript calls.
 */
package com.privizo.insanerockets;

/** Writes one flat JSON object. */
public class JsonWriter {
    private final StringBuilder sb = new StringBuilder();
    private boolean first;

    public void beginObject() {
        sb.append('{');
        first = true;
    }

    public void putString(String name, String value) {
        key(name);
        sb.append(value == null ? "null" : quote(value));
    }

    public void putInt(String name, int value) {
        key(name);
        sb.append(value);
    }

    public void endObject() {
        sb.append('}');
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    private void key(String name) {
        // No comma before the first member after beginObject.
        if (!first)
            sb.append(',');
        first = false;
        sb.append(quote(name)).append(':');
    }

    /** The text as a JSON (and JavaScript) string literal. */
    static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\')
                q.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029')
                q.append(String.format("\\u%04x", (int) c));
            else
                q.append(c);
        }
        return q.append('"').toString();
    }
}
