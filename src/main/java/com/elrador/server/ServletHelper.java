/*
 * Builds context-menu entries for the files and folders the user selected, then carries out the
 * entry chosen. The generate methods return arrays of maps keyed "id" and "title", where id is a
 * MenuAction ordinal. The execute methods turn that number back through MenuAction.get, so the
 * enum order ties menu building to action handling. Local File selections offer and perform folder
 * linking through FolderWatcher, and RemoteFile selections offer unlinking or removing cached
 * contents.
 */
package com.elrador.server;

import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The shell extension's context menu and overlay icons. A menu item is a map of its action id and
 * title; the extension sends the id back as the data of executeAction.
 */
public class ServletHelper {

    private static Log log = LogFactory.getLog(ServletHelper.class.getName());

    protected static I18n i18n = I18nFactory.getI18n(ServletHelper.class, "com.elrador.i18n.Messages");

    /** The menu actions; the id of each is its ordinal. */
    private enum MenuAction {
        /**
         * Reordering these constants changes every id, since ids are ordinals.
         */
        LINK_FOLDER, UNLINK_FOLDER, REMOVE_LOCAL_COPY;

        static MenuAction get(int id) {
            // An id out of range, such as -1 or 3, gives null, which matches no action, so the
            // execute methods then do nothing.
            return (id >= 0 && id < values().length) ? values()[id] : null;
        }
    }

    public static String getIconOverlayIndex(RemoteFile file) {
        return Integer.toString(file.getIconIndex());
    }

    /**
     * Local folders outside the drive can be linked.
     */
    public static Object[] generateMenuItemsForFiles(ArrayList<File> files) {
        List<Object> items = new ArrayList<Object>();
        boolean allFolders = true;
        for (File file : files) {
            // An empty list leaves allFolders true, so it still gets the link item; a single plain
            // file among folders removes it.
            allFolders &= file.isDirectory();
        }
        if (allFolders) {
            items.add(menuItem(MenuAction.LINK_FOLDER, i18n.tr("Link folder")));
        }
        return items.toArray();
    }

    /**
     * Linked folders can be unlinked; cached files in the drive can give up their local copy.
     */
    public static Object[] generateMenuItems(ArrayList<RemoteFile> rFiles, boolean underExternal) {
        List<Object> items = new ArrayList<Object>();
        if (underExternal) {
            items.add(menuItem(MenuAction.UNLINK_FOLDER, i18n.tr("Unlink folder")));
        } else {
            for (RemoteFile rFile : rFiles) {
                // Directories and uncached files are skipped; the first cached file adds the one
                // item, and the break keeps it from being added once per file.
                if (!rFile.getIsDir() && rFile.isCached()) {
                    items.add(menuItem(MenuAction.REMOVE_LOCAL_COPY, i18n.tr("Remove local copy")));
                    break;
                }
            }
        }
        return items.toArray();
    }

    public static void executeActionForFiles(ArrayList<File> files, int action) {
        if (MenuAction.get(action) == MenuAction.LINK_FOLDER) {
            for (File file : files) {
                FolderWatcher.getWatcher().addFolder(file, true);
            }
        }
    }

    public static void executeAction(ArrayList<RemoteFile> rFiles, int action) {
        MenuAction menuAction = MenuAction.get(action);
        // Each file is checked on its own: unlink applies to every file's local path, while
        // remove-local-copy passes over directories and uncached files in the same selection.
        for (RemoteFile rFile : rFiles) {
            if (menuAction == MenuAction.UNLINK_FOLDER) {
                FolderWatcher.getWatcher().removeFolder(rFile.getLocalFile());
            } else if (menuAction == MenuAction.REMOVE_LOCAL_COPY && !rFile.getIsDir() && rFile.isCached()) {
                // A failed deflate is logged and the loop goes on with the next file.
                try {
                    rFile.deflate(true);
                } catch (IOException e) {
                    log.warn("could not remove the local copy of " + rFile, e);
                }
            }
        }
    }

    public static void executeRemoteAction(RemoteFile rFile, int action) {
        // Wrapping the single file in a list sends it down the same path as a multi-file
        // selection.
        ArrayList<RemoteFile> rFiles = new ArrayList<RemoteFile>();
        rFiles.add(rFile);
        executeAction(rFiles, action);
    }

    private static Map<String, Object> menuItem(MenuAction action, String title) {
        Map<String, Object> item = new HashMap<String, Object>();
        // The ordinal is stored boxed as an Integer.
        item.put("id", action.ordinal());
        item.put("title", title);
        return item;
    }
}
