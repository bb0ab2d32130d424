package com.elrador.itunes;

/**
 * A playlist the user made.
 */
public interface IITUserPlaylist extends IITPlaylist {
    /** Adds a file to the library and to this playlist. */
    IITOperationStatus addFile(String filePath);
}
