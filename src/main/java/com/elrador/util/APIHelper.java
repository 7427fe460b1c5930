/*
 * Every typed getter takes the same path. It looks up the key, with a null map counting as empty.
 * It uses the value as it stands when it already has the wanted type. Otherwise it hands the
 * value's text to getLongValueOf or parseBoolean, and those fall back to the default. For
 * requests, createURI adds the query text from formatParams, with keys and values URL-encoded as
 * UTF-8 by encode.
 */
package com.elrador.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads typed values from the maps of service replies and request parameters. Values may come as
 * their own type (JSON numbers and booleans) or as text (URL parameters); a missing, null or
 * unreadable value gives the default.
 */
public class APIHelper {

    public static String getValue(Map<String, ?> map, String key, String defaultValue) {
        Object value = (map == null) ? null : map.get(key);
        return (value == null) ? defaultValue : value.toString();
    }

    public static long getLongValue(Map<String, ?> map, String key, long defaultValue) {
        Object value = (map == null) ? null : map.get(key);
        if (value instanceof Number) {
            // A Double or other fractional number is truncated toward zero, e.g. 4.7 gives 4.
            return ((Number) value).longValue();
        }
        // Text is trimmed before parsing, so " 42 " gives 42, while "4.2" or "abc" gives the
        // default.
        return getLongValueOf((value == null) ? null : value.toString(), defaultValue);
    }

    public static int getIntValue(Map<String, ?> map, String key, int defaultValue) {
        // The cast keeps only the low 32 bits, so a stored 4294967297 (2^32 + 1) gives 1.
        return (int) getLongValue(map, key, defaultValue);
    }

    /**
     * Text counts as true when it is "true" (any case) or "1".
     */
    public static boolean getBooleanValue(Map<String, ?> map, String key, boolean defaultValue) {
        Object value = (map == null) ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number counts as true, including 2 and -1.
            return ((Number) value).longValue() != 0;
        }
        return parseBoolean((value == null) ? null : value.toString(), defaultValue);
    }

    /**
     * A list value with every element cast to the given type.
     */
    public static <T> List<T> getList(Class<T> type, Map<String, ?> map, String key, List<T> defaultValue) {
        Object value = (map == null) ? null : map.get(key);
        // A missing key, a null map or a value that is not a collection all give the default, not
        // an empty list.
        if (!(value instanceof Collection)) {
            return defaultValue;
        }
        List<T> list = new ArrayList<T>();
        for (Object element : (Collection<?>) value) {
            // Class.cast throws ClassCastException on an element of another type, which fails the
            // whole call; null elements pass through.
            list.add(type.cast(element));
        }
        return list;
    }

    public static long getLongValueOf(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanParam(HttpServletRequest request, String name, boolean defaultValue) {
        return parseBoolean(request.getParameter(name), defaultValue);
    }

    /**
     * URL-encoded "key=value" pairs joined by '&'.
     */
    public static String formatParams(Map<String, Object> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // A null value becomes the text "null", and a space encodes as '+', so {a=1, b="x y"}
            // gives "a=1&b=x+y".
            query.append(encode(entry.getKey())).append('=')
                    .append(encode(String.valueOf(entry.getValue())));
        }
        return query.toString();
    }

    public static URI createURI(String uri, Map<String, Object> params) throws URISyntaxException {
        if (params == null || params.isEmpty()) {
            return new URI(uri);
        }
        return new URI(uri + "?" + formatParams(params));
    }

    private static boolean parseBoolean(String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        // Only missing text yields the default; any other present text, such as "yes" or "0",
        // gives false.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
