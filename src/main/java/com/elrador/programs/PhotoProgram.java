package com.elrador.programs;

/**
 * A media program that keeps a photo library.
 */
public abstract class PhotoProgram extends MediaProgram {
}
