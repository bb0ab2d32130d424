/*
 * A value object that pairs a folder with a media type. Equality and hashing use both fields, so
 * the same folder with two types makes two distinct set entries.
 */
package com.elrador.media;

import java.io.File;

/**
 * A folder found by the MediaScanner, with the kind of media it holds.
 */
public class MediaRoot {
    private final File file;
    private final MediaType type;

    public MediaRoot(File file, MediaType type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public MediaType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRoot)) {
            return false;
        }
        MediaRoot other = (MediaRoot) o;
        return file.equals(other.file) && type == other.type;
    }

    @Override
    public int hashCode() {
        // A null type adds 0. The file must not be null, because equals and hashCode call its
        // methods directly.
        return file.hashCode() * 31 + (type == null ? 0 : type.hashCode());
    }
}
