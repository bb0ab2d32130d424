package com.elrador.util;

import com.elrador.file.RemoteFile;

/**
 * Walks a remote file and everything below it.
 */
public abstract class RemoteTreeWalker {
    public abstract void processFile(RemoteFile file);

    /**
     * Calls processFile for the root and each of its descendants, files when files is set and folders when folders is
     * set.
     */
    public void walk(RemoteFile root, boolean files, boolean folders) {
        // Children are processed before their folder, so a folder is handled after everything it
        // contains.
        if (root.getIsDir()) {
            for (RemoteFile child : root.getChildren()) {
                walk(child, files, folders);
            }
            if (folders) {
                processFile(root);
            }
        } else if (files) {
            processFile(root);
        }
    }
}
