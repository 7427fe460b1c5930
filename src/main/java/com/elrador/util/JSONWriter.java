package com.elrador.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes maps, collections, arrays and plain values as JSON text. Null values are written as
 * null, and characters such as '<' are not escaped. Characters past ASCII are written as unicode escapes,
 * so the text survives the ISO-8859-1 of a servlet response.
 */
public class JSONWriter {
    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public String write(Object object) {
        String json = gson.toJson(object);
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }
}
