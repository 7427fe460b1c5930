package com.elrador.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Writes maps, collections, arrays and plain values as JSON text. Null values are written as
 * null, and characters such as '<' are not escaped.
 */
public class JSONWriter {
    private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public String write(Object object) {
        return gson.toJson(object);
    }
}
