package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;

/**
 * The iTunes application, through its COM interface.
 */
@IID("{9DD6680B-3EDC-40DB-A771-E6FE4832E34A}")
public interface IiTunes extends Com4jObject {
    /** The source that holds the main library. */
    IITSource librarySource();

    /** The main library playlist. */
    IITLibraryPlaylist libraryPlaylist();

    /** Creates a new user playlist in the main library. */
    IITPlaylist createPlaylist(String playlistName);

    /**
     * Asks the running iTunes application to quit, through its COM interface.
     */
    void quit();
}
