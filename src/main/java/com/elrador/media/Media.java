package com.elrador.media;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * File extensions of each media type: lower case, without the dot, as FileUtility.getExtension
 * gives them.
 */
public class Media {

    private static final Map<MediaType, Set<String>> EXTENSIONS = new EnumMap<MediaType, Set<String>>(MediaType.class);

    static {
        EXTENSIONS.put(MediaType.Photo, Collections.unmodifiableSet(new HashSet<String>(
                Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "psd"))));
    }

    public static Set<String> getExtensions(MediaType type) {
        return EXTENSIONS.get(type);
    }
}
