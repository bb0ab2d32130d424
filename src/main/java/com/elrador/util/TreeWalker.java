package com.elrador.util;

import java.io.File;

/**
 * Walks the files under a local folder.
 */
public abstract class TreeWalker {
    public abstract void processFile(File file);

    /**
     * Calls processFile for each file (not folder) in root, and in its subfolders when recursive.
     */
    public void walk(File root, boolean recursive) {
        File[] children = root.listFiles();
        // listFiles gives null when root is not a folder or cannot be read; then nothing is
        // processed.
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Folders are never passed to processFile.
            if (child.isDirectory()) {
                if (recursive) {
                    walk(child, true);
                }
            } else {
                processFile(child);
            }
        }
    }
}
