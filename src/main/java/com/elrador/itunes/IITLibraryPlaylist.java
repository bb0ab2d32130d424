package com.elrador.itunes;

/**
 * The main library playlist.
 */
public interface IITLibraryPlaylist extends IITPlaylist {
    /** Adds a file to the library. */
    IITOperationStatus addFile(String filePath);
}
