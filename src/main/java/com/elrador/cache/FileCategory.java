/*
 * Sorts files into categories by the lowercase text after the last dot in their name, and gives
 * each category a numeric value and a display plural. The category constants are built first, then
 * the static extension sets, in the order they are declared; sets that copy others with addAll
 * must stay below the sets they copy. detectCategory checks the sets in a fixed order and stops at
 * the first match, so an extension listed in two sets gets the category that is checked first. The
 * public getters give callers the same set instances that classification reads.
 */
package com.elrador.cache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Each constant's value is what getFileType matches on; CombinedAggregate uses Integer.MAX_VALUE
 * and is the only constant that sets skipValue to true.
 */
public enum FileCategory {
    Music(0, "Songs"),
    Other(1),
    Photo(2),
    Document(3),
    Video(4),
    CombinedAggregate(Integer.MAX_VALUE, true);

    private final int value;
    private final String plural;
    private boolean skipValue;

    private FileCategory(int value) {
        this(value, null);
    }

    private FileCategory(int value, String plural) {
        this(value,plural, false);
    }

    private FileCategory(int value, boolean skipValue) {
        this(value,null, skipValue);
    }

    private FileCategory(int value, String plural, boolean skipValue) {
        this.value = value;
        this.plural = plural;
        this.skipValue = skipValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * Without an explicit plural, "s" is appended to the constant name, so Photo gives "Photos",
     * while Music uses its given plural "Songs".
     */
    public String getPluralName() {
        if (plural == null) return name() + "s";
        return plural;
    }

    public boolean shouldSkipValue() {
        return skipValue;
    }

    /**
     * Scans every constant in turn and returns null when no constant has the given value, for
     * example 5.
     */
    public static FileCategory getFileType(int value) {
        for (FileCategory fileType : FileCategory.values()) {
            if (fileType.getValue() == value) {
                return fileType;
            }
        }
        return null;
    }

    public static FileCategory detectCategory(File file) {
        return detectCategory(file.getName());
    }

    public static FileCategory detectCategory(String fileName) {
        // A name without a dot gives an empty extension, which matches no set and falls through to
        // Other.
        String ext = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
        // Video is checked before Music, so "test.MP4" becomes "mp4", which is in both the video
        // and the m4a music sets, and is classed as Video.
        if (VIDEO_FILE_EXTENSIONS.contains(ext)) return Video;
        if (MUSIC_FILE_EXTENSIONS.contains(ext)) return Music;
        if (PHOTO_FILE_EXTENSIONS.contains(ext)) return Photo;
        if (DOCUMENT_FILE_EXTENSIONS.contains(ext)) return Document;
        return Other;
    }

    private static final Set<String> ALPHA_PHOTO_FILE_EXTENSIONS = new HashSet<String>() {{
        add("gif");
        add("png");
    }};

    /**
     * Must stay below ALPHA_PHOTO_FILE_EXTENSIONS, because addAll copies that set's contents while
     * this set is being built.
     */
    private static final Set<String> PHOTO_FILE_EXTENSIONS = new HashSet<String>() {{
        addAll(ALPHA_PHOTO_FILE_EXTENSIONS);
        add("jpg");
        add("jpeg");
        add("psd");
        add("bmp");
        add("tif");
        add("tiff");     
    }};

    private static final Set<String> DOCUMENT_FILE_EXTENSIONS = new HashSet<String>() {{
        add("pdf");
        add("doc");
        add("ppt");
        add("xls");
        add("docx");
        add("pptx");
        add("xlsx");
        add("odt");
        add("odp");
        add("ods");
        add("odg");
        add("pages");
        add("numbers");
        add("key");
    }};

    private static final Set<String> M4A_MUSIC_FILE_EXTENSIONS = new HashSet<String>() {{
        add("mp4");
        add("m4a");
        add("m4b");
        add("m4p");
        add("m4r");
    }};

    private static final Set<String> MP4_VIDEO_FILE_EXTENSIONS = new HashSet<String>() {{
        add("mp4");
        add("m4v");
    }};

    private static final Set<String> OGG_MUSIC_FILE_EXTENSIONS = new HashSet<String>() {{
        add("ogg");
        add("oga");
    }};

    /**
     * Copies the m4a and ogg sets, so both must be declared above it; "m4p" ends up here, so such
     * files are classed as Music.
     */
    private static final Set<String> MUSIC_FILE_EXTENSIONS = new HashSet<String>() {{
        add("mp3");
        add("flac");
        add("wav");
        add("wma");
        add("aif");
        add("aiff");
        add("aifc");
        add("wv");
        add("aac");
        addAll(M4A_MUSIC_FILE_EXTENSIONS);
        addAll(OGG_MUSIC_FILE_EXTENSIONS);
    }};

    private static final Set<String> VIDEO_FILE_EXTENSIONS = new HashSet<String>() {{
        add("avi");
        add("mp4");
        add("m4v");
        add("flv");
        add("f4v");
        add("mkv");
        add("mov");
        add("hdmov");
        add("mpg");
        add("mpeg");
        add("mts");
        add("mp");
        add("m2p");
        add("m2ts");
        add("vob");
        add("tp");
        add("ts");
        add("wmv");
        add("asf");
        add("asx");
        add("divx");
        add("3gp");
        add("3gpp");
        add("3g2");
        add("3gp2");
        add("ogv");
        add("ogm");
        add("ogx");
    }};

    /**
     * Not read by detectCategory; it is only handed out through getProtectedExtensions.
     */
    private static final Set<String> DRM_FILE_EXTENSIONS = new HashSet<String>() {{        
        add("m4p");
    }};

    public static Set<String> getM4aExtensions() {
        return M4A_MUSIC_FILE_EXTENSIONS;
    }

    public static Set<String> getOgaExtensions() {
        return OGG_MUSIC_FILE_EXTENSIONS;
    }

    public static Set<String> getMp4VideoExtensions() {
        return MP4_VIDEO_FILE_EXTENSIONS;
    }

    public static Set<String> getProtectedExtensions() {
        return DRM_FILE_EXTENSIONS;
    }

    public static Set<String> getAlphaImageExtensions() {
        return ALPHA_PHOTO_FILE_EXTENSIONS;
    }
}
