package com.elrador.programs;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * A media program installed on this machine (iTunes, Picasa): whether it is there, where it keeps
 * its media and how its folders are scanned. There is one instance per type.
 */
public abstract class MediaProgram {

  public enum Type {
    iTunes, Picasa
  }

  private static final Map<Type, MediaProgram> instances = new EnumMap<Type, MediaProgram>(Type.class);

  public static synchronized MediaProgram getInstance(Type type) {
    MediaProgram program = instances.get(type);
    if (program == null) {
      program = (type == Type.iTunes) ? new ITunes() : new Picasa();
      instances.put(type, program);
    }
    return program;
  }

  public static boolean isInstalled(Type type) {
    return getInstance(type).isInstalled();
  }

  public static boolean areAnyMediaInstalled() {
    for (Type type : Type.values()) {
      if (isInstalled(type)) {
        return true;
      }
    }
    return false;
  }

  public abstract boolean isInstalled();

  public abstract String getIconPath();

  public abstract String getProgramName();

  public abstract File getRoot();

  public abstract boolean doScan();

  public abstract Set<File> getScanRoots();

  public abstract Set<File> getExclusions();

  public abstract String getRootIconPath();

  public abstract Set<File> getBlacklist();
}
