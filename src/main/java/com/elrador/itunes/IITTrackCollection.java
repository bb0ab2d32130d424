package com.elrador.itunes;

import com4j.Com4jObject;

/**
 * A collection of tracks.
 */
public interface IITTrackCollection extends Com4jObject {
    /** @return the track of that name, or null */
    IITTrack itemByName(String name);
}
