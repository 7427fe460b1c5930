package com.elrador.programs;

/**
 * A media program that keeps a music library.
 */
public abstract class MusicProgram extends MediaProgram {

  public abstract float getHoursOfPlay();

  public abstract long getPlaylistCount();

  public abstract long getSongCount();
}
