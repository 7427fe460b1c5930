/*
 * Keeps small text files in the application config directory rewritten on a schedule. register
 * stores a recurring RunnableManager task that writes the given data to the file every five
 * minutes, keyed by file name in runnableIds. A second register for the same name is ignored, so
 * the first data stays. unregister cancels the task and deletes the file.
 */
package com.elrador.util;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for registering files and updating them every so often.
 */
public class HelperFileWriter {
    private static final Log log =
        LogFactory.getLog("com.elrador.util.HelperFileWriter");

    /**
     * Maps each file name to the id RunnableManager returned for its task. All access is guarded
     * by this map's own monitor.
     */
    private static final Map<String, Long> runnableIds =
        new HashMap<String, Long>();

    public static void register(String configFilename, String data) {
        synchronized(runnableIds) {
            if (!runnableIds.containsKey(configFilename)) {
                runnableIds.put(configFilename,
                                getFileWriterRunnable(configFilename, data));
            }
        }
    }

    /**
     * The file is deleted in finally, so deletion happens even if cancelling the task throws. It
     * also runs for names that were never registered.
     */
    public static void unregister(String configFilename) {
        try {
            synchronized(runnableIds) {
                Long runnableId = runnableIds.remove(configFilename);
                if (runnableId != null) {
                    RunnableManager.getInstance().unregisterRunnable(runnableId);
                }
            }
        } finally {
            // Try to delete the file too.
            File deleteMe = new File(AppSettings.getConfigDirectory(), configFilename);
            if (deleteMe.exists()) {
                deleteMe.delete();
            }
        }
    }

    /**
     * Registers a file writer runnable with the RunnableManager for repeated use.
     *
     * @param fileName
     * @param fileData
     * @return id of the registered runnable
     */
    private static long getFileWriterRunnable(final String fileName,
            final String fileData) {
        // The config directory is created once, at registration time.
        final File configDir = AppSettings.getConfigDirectory();
        if (!configDir.exists()) {
            configDir.mkdirs();
        }
        return RunnableManager.getInstance().registerRunnable(
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    File outFile = new File(configDir, fileName);

                    try {
                        // FileWriter truncates the file and writes the whole data on each run.
                        // Failures are only logged.
                        FileWriter out = new FileWriter(outFile);
                        try {
                            out.write(fileData);
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        log.fatal("Failed to update " + fileName + " file", e);
                    }
                }
            },
            1000 * 60 * 5, // every five minutes
            false);
    }

}
