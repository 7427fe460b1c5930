package com.elrador.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams through FileUtility.copyStream. Neither stream is closed.
 */
public class StreamUtil {

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        FileUtility.copyStream(in, out);
    }

    /**
     * Copies at most maxBytes bytes, fewer if the input ends first.
     */
    public static void copyStream(InputStream in, OutputStream out, long maxBytes) throws IOException {
        FileUtility.copyStream(in, 0, maxBytes, out);
    }
}
