/*
 * Three nested enums naming external file system actions, chunk types and file types.
 */
package com.elrador.filesystem;

public class Constants {

    /**
     *  External file system actions
     */
    public static enum ExternalFsAction {
        ADDED, REMOVED, MODIFIED
    }

    public enum ChunkType {
        STANDARD, METADATA
    }

    public enum FileType {
        FILE, DIRECTORY, SYMLINK
    }
}
