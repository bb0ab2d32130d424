package com.elrador.itunes;

import com4j.Com4jObject;

/**
 * A track in iTunes.
 */
public interface IITTrack extends Com4jObject {
    /**
     * Deletes this track in iTunes through its COM interface.
     */
    void delete();
}
