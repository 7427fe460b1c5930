package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.media.Media;
import com.elrador.media.MediaType;
import com.elrador.os.Platform;
import com.elrador.util.FileUtility;
import com.elrador.util.TreeWalker;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Picasa.java
 * <p/>
 * - What it DOES: Provides functions for decoding magic filenames and transforming some of the
 * strings decoded from picasa2albums db dir contents to useful file objects. Also used for
 * detecting the presence of picasa in the system in some contexts.
 * <p/>
 * - What it DOES NOT: Provide any help in the automatic installation of Picasa, when we have to
 * install it.
 */
public class Picasa extends PhotoProgram {
  protected static I18n i18n = I18nFactory.getI18n(Picasa.class, "com.elrador.i18n.Messages");
  /**
   * Matches a whole path part like "[D]" with one upper-case letter, which is captured as group 1.
   */
  static Pattern magicDrive = Pattern.compile("\\[([A-Z])\\]");

  /**
   * Mappings for converting magical user directories into real paths.
   */
  static Map<String, String> magicUserDirectories = new LinkedHashMap<String, String>(5);

  /**
   * XP/Vista+ mapping from "$Magic Name" to a path relative to the user's home directory.
   */
  static {
    // From Vista on, these folders sit directly under the home directory. On XP most sit under My
    // Documents.
    if (Platform.isWindowsVistaOrHigher()) {
      magicUserDirectories.put("$My Pictures", "Pictures");
      magicUserDirectories.put("$Desktop", "Desktop");
      magicUserDirectories.put("$My Documents", "Documents");
      magicUserDirectories.put("$My Music", "Music");
      magicUserDirectories.put("$My Videos", "Videos");
    } else {
      magicUserDirectories.put("$My Pictures", "My Documents\\My Pictures");
      magicUserDirectories.put("$Desktop", "Desktop");
      magicUserDirectories.put("$My Documents", "My Documents");
      magicUserDirectories.put("$My Music", "My Documents\\My Music");
      magicUserDirectories.put("$My Videos", "My Documents\\My Videos");
    }
  }

  /**
   * Filled once by getScanRoots. If the watched folders file is missing it stays an empty set and
   * is never read again.
   */
  protected Set<File> _cachedScanRoots = null;

  public boolean isInstalled() {
    return WindowsAPI.isPicasaInstalled();
  }

  public long getAlbumCount() {
    return 0;
  }

  public long getPhotoCount() {
    // A one-element array so the anonymous walker can add to the count.
    final long[] count = {0};
    for (File scanRoot : getScanRoots()) {
      TreeWalker walker = new TreeWalker() {
        @Override
        public void processFile(File file) {
          if (Media.getExtensions(MediaType.Photo).contains(FileUtility.getExtension(file))) {
            count[0] += 1;
          }
        }
      };
      walker.walk(scanRoot, true);
    }
    return count[0];
  }

  /**
   * Determine which directories Picasa hath scanned. XXX: Assumes default path for the watched
   * folders file.
   */
  public Set<File> getScanRoots() {
    // Each line of watchedfolders.txt becomes one root exactly as written, without passing through
    // decodeFilename.
    if (_cachedScanRoots == null) {
      String home = System.getProperty("user.home");
      File f;
      if (Platform.isWindowsVistaOrHigher()) {
        f = new File(new File(new File(new File(new File(
                home, "AppData"), "Local"), "Google"), "Picasa2Albums"), "watchedfolders.txt");
      } else {
        f = new File(new File(new File(new File(new File(
                home, "Local Settings"), "Application Data"), "Google"), "Picasa2Albums"), "watchedfolders.txt");
      }
      _cachedScanRoots = new HashSet<File>();
      try {
        Scanner scanner = new Scanner(f);
        try {
          while (scanner.hasNextLine()) {
            _cachedScanRoots.add(new File(scanner.nextLine()));
          }
        } finally {
          scanner.close();
        }
      } catch (IOException ex) {
        // no watched folders file, so no scan roots
      }
    }
    return _cachedScanRoots;
  }

  public String getIconPath() {
    return "wizard/media/picasa_icon_medium.png";
  }

  public String getProgramName() {
    return i18n.tr("Picasa");
  }

  public boolean doScan() {
    return true;
  }

  public File getRoot() {
    return null;
  }

  public String getRootIconPath() {
    return null;
  }

  /**
   * There aren't any of these yet.
   */
  public Set<File> getExclusions() {
    return new HashSet<File>();
  }

  public Set<File> getBlacklist() {
    return new HashSet<File>();
  }

  public File getDefaultDirectory() {
    if (Platform.isWindowsVistaOrHigher()) {
      return new File(new File(new File(new File(System.getProperty("user.home"), "AppData"), "Local"), "Google"), "Picasa2");
    } else {
      return new File(new File(new File(new File(System.getProperty("user.home"), "Local Settings"), "Application Data"), "Google"), "Picasa2");
    }
  }

  /**
   * Picasa2Albums is a sibling of the default directory. Returns null when the default directory
   * is null or missing.
   */
  public File getAlbumDirectory(File defaultDirectory) {
    if (defaultDirectory != null && defaultDirectory.exists()) {
      return new File(defaultDirectory.getParentFile(), "Picasa2Albums");
    } else {
      return null;
    }
  }

  /**
   * Decodes a filename whose first part is a magic user directory (e.g. "$My Pictures") or a
   * magic drive (e.g. "[C]") into a real path; other filenames are returned unchanged.
   */
  public File decodeFilename(File encoded) {
    // Only the first part is decoded. On Vista, "$My Pictures\2008\a.jpg" becomes
    // <home>\Pictures\2008\a.jpg. On XP the mapped value "My Documents\My Pictures" goes in as a
    // single part.
    List<String> fileParts = FileUtility.splitFilename(encoded);
    if (fileParts.size() > 0) {
      if (magicUserDirectories.containsKey(fileParts.get(0))) {
        fileParts.set(0, magicUserDirectories.get(fileParts.get(0)));
        fileParts.add(0, System.getProperty("user.home"));
        encoded = FileUtility.joinFilename(fileParts);
      } else {
        Matcher m = magicDrive.matcher(fileParts.get(0));
        if (m.matches()) {
          // "[D]" becomes "D:\", so "[D]\photos" joins to D:\photos.
          fileParts.set(0, String.format("%s:\\", m.group(1)));
          encoded = FileUtility.joinFilename(fileParts);
        }
      }
    }
    return encoded;
  }
}
