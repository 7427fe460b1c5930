package com.elrador.ui;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** The sizes that the tray, the storage bar (over quota too) and the status page show. */
public class UIHelperTest {

    @Test
    public void readableBytes() {
        Locale.setDefault(Locale.US);
        assertEquals("512 bytes", UIHelper.readableBytes(512));
        assertEquals("1.5 KB", UIHelper.readableBytes(1536));
        assertEquals("2 GB", UIHelper.readableBytes(2L * 1024 * 1024 * 1024, 0));
        assertEquals("-1.5 KB", UIHelper.readableBytes(-1536, 1));
        assertEquals("2048.0 TB", UIHelper.readableBytes(2048L << 40));
    }
}
