package com.elrador.folderwatcher;

/**
 * The events the native folder watcher reports through FolderWatcher.FWCallback.
 */
public class FsEvent {

  /**
   * Codes as the native watcher sends them: 1 added, 2 removed, 3 edited, 4 and 5 the old and new
   * names of a rename, 6 a rename reported at once (the new relative path in the extra argument).
   */
  public enum Event {
    FILE_ADDED(1),
    FILE_REMOVED(2),
    FILE_EDITED(3),
    FILE_RENAMED_OLD(4),
    FILE_RENAMED_NEW(5),
    FILE_RENAMED(6),
    UNKNOWN(0);

    private final int code;

    private Event(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    /** Never null: an unknown code gives UNKNOWN. */
    public static Event getEvent(int code) {
      for (Event e : values()) {
        if (e.code == code) {
          return e;
        }
      }
      return UNKNOWN;
    }
  }
}
