package com.elrador.itunes;

import com4j.Com4jObject;

/**
 * A playlist in iTunes.
 */
public interface IITPlaylist extends Com4jObject {
    /**
     * Deletes this playlist in iTunes through its COM interface.
     */
    void delete();
}
