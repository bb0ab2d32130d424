/*
 * Supplies a bundled test MP3 file, located through ResourceHelper, together with the fixed track
 * and album names paired with it.
 */
package com.elrador.configuration;

import com.elrador.util.ResourceHelper;

import java.io.File;

public class ZumoDriveSongInfo {

    public static File getTestMp3File() {
        return ResourceHelper.findResource("audio.mp3");
    }

    public static String getTestMp3TrackName() {
        return "__ZumoDrive_Test_Audio__";
    }

    public static String getTestMp3AlbumName() {
        return "__ZumoDrive__";
    }
}
