/*
 * Holds a width and height that the constructor sets and this class never changes; toString prints
 * them as, e.g., 640x480.
 */
package com.elrador.util;

/**
 * A width and height in pixels.
 */
public class Dimensions {
    private int width;
    private int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
