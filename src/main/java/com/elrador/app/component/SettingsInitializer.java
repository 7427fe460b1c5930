package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.os.Platform;
import com.elrador.util.ResourceHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Security;

public class SettingsInitializer implements StartupComponent {
    public void startup() throws ComponentException {
        // set the location of native libraries for the JNA library
        String medialib = "libmediainfo.dylib";
        // The macOS library name is the default; Windows and Linux replace it.
        if (Platform.isWindows()) {
            medialib = "MediaInfo.dll";
        } else if (Platform.isLinux()) {
            medialib = "libmediainfo.so";
        }
        File libfile = ResourceHelper.findResource(medialib);
        // If the library is not found, jna.library.path is left unset.
        if (libfile != null) {
            File parent = libfile.getParentFile();
            // For a library in directory lib, the path becomes "lib:lib/gstreamer:lib/bin" as
            // absolute paths, with ";" as separator on Windows.
            String[] paths = {parent.getAbsolutePath(),
                        new File(parent, "gstreamer").getAbsolutePath(),
                        new File(parent, "bin").getAbsolutePath()
                    };
            String path = "";
            String sep = Platform.isWindows() ? ";" : ":";
            for (String s : paths) {
                // The separator goes only between entries, never at the start or end.
                if (path.length()>0) {
                    path += sep;
                }
                path += s;
            }
            System.setProperty("jna.library.path", path);
        }

        MiscSettings.setInNullMode(false);
        MiscSettings.setNoUI(false);
        MiscSettings.save();

        File dotSettingsDir = AppSettings.getConfigDirectory();
        // A missing version file (written below) counts as a first run; the directory itself
        // already exists, since getConfigDirectory creates it. If the file exists, an earlier run
        // took place, so the first-upload notifications are marked as shown.
        if (!new File(dotSettingsDir, "version").exists()) {
            dotSettingsDir.mkdirs();
        } else {
            // the settings directory already exists, so mark the first upload
            // notification and first upload finished notification as shown
            UISettings.setFirstUploadNotificationShown();
            UISettings.setFirstUploadFinishedNotificationShown();
        }

        // set the current pid on the application settings file
        AppSettings.writePid();
        // Make sure user file exists
        UserSettings.writeUserFile();

        // writes the current version to the version file in the config directory
        File f = new File(dotSettingsDir, "version");
        try {
            // FileWriter truncates the file, so the old version text is replaced, not appended to.
            f.createNewFile();
            FileWriter out = new FileWriter(f);
            String version = Float.toString(Application.getVersion());
            out.write(version);
            out.close();
        } catch(IOException e) {
            // can't create file or overwrite content, not a big deal
        }

        // Set cache JVM policy for dns query
        // The positive answer is cached for 1 minute,
        // while the negative answer is cached for 2 seconds
        Security.setProperty("networkaddress.cache.ttl", "60");
        // The JVM reads both cache TTL properties when its address cache policy is first used.
        // They only take effect if set before the first host lookup.
        Security.setProperty("networkaddress.cache.negative.ttl", "2");

        // Writes the stored value back through its setter on every launch.
        AppSettings.setRunOnStartup(AppSettings.getRunOnStartup());
    }
}
