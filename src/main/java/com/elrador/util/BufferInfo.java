package com.elrador.util;

/**
 * The bytes returned by one file system read, as journaled by FSLogger.
 */
public class BufferInfo {
    private byte[] buffer;
    private int size;

    /**
     * @param buffer the read buffer, or null when no data was read
     * @param size the number of bytes returned
     */
    public BufferInfo(byte[] buffer, int size) {
        this.buffer = buffer;
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public boolean hasData() {
        return buffer != null && size > 0;
    }

    /**
     * The returned bytes as Base64 text.
     */
    public String encodeBuffer() {
        if (!hasData()) {
            return "";
        }
        byte[] data = new byte[Math.min(size, buffer.length)];
        System.arraycopy(buffer, 0, data, 0, data.length);
        return Base64.encodeBytes(data);
    }
}
