/*
 * Reports whether the iTunes library is set to copy files, using ITunes.detectITunesCopyFlag on
 * the library root and then on its Music subfolder. It returns NOT_FOUND when there is no root.
 * After an exception it returns the last value detected.
 */
package com.elrador.util;

import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ITunesSettingsReader {
    private Log log = LogFactory.getLog("com.elrador.util.ITunesSettingsReader");
    public GenericContants.ITunesCopySettings doesCopy() {
        GenericContants.ITunesCopySettings com = GenericContants.ITunesCopySettings.NOT_FOUND;

        try {
            ITunes iTunes =
                    (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
            File root = iTunes.getRoot();

            if (root == null) {
                return GenericContants.ITunesCopySettings.NOT_FOUND;
            }

            // Try top-level.
            com = iTunes.detectITunesCopyFlag(root);
            // Music is checked only when the root did not give COPY, and its result replaces the
            // root's.
            if (com != GenericContants.ITunesCopySettings.COPY) {
                // Try the Music subfolder.
                com = iTunes.detectITunesCopyFlag(new File(root, "Music"));
            }
        } catch (Exception e) {
            log.error("error checking to see if iTunes copies or not", e);
        }
        return com;
    }
}
