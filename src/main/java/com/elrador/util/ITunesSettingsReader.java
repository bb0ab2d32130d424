package com.elrador.util;

import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;

/**
 * Finds whether iTunes copies the files added to it into its own music folder.
 */
public class ITunesSettingsReader {

    /**
     * Adds the test song to iTunes and looks for iTunes' copy of it in its music folder.
     */
    public GenericContants.ITunesCopySettings doesCopy() {
        // The instance for Type.iTunes is cast to ITunes; any other class would throw
        // ClassCastException.
        ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
        try {
            return iTunes.detectITunesCopyFlag(iTunes.getRoot());
        } catch (InterruptedException e) {
            // An interrupted check reads as NOT_FOUND rather than COPY or NOT_COPY.
            return GenericContants.ITunesCopySettings.NOT_FOUND;
        }
    }
}
