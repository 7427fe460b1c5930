package com.elrador.configuration;

import com.elrador.util.ResourceHelper;

import java.io.File;

/**
 * Use getTestMp3File() anywhere you need an MP3 just for testing purposes.
 */
public class ZumoDriveSongInfo {
    /**
     * The test MP3 is looked up through ResourceHelper. The names below are fixed strings paired
     * with it.
     */
    public static File getTestMp3File() {
        return ResourceHelper.findResource("music/audio.mp3");
    }
    
    public static String getTestMp3TrackName() {
        return "__ZumoDrive_Test_Audio__";
    }
    
    public static String getTestMp3AlbumName() {
        return "__ZumoDrive__";
    }
}
