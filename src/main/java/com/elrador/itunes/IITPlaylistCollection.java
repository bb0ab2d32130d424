package com.elrador.itunes;

import com4j.Com4jObject;

/**
 * The playlists of a source.
 */
public interface IITPlaylistCollection extends Com4jObject {
    /** @return the playlist of that name, or null */
    IITPlaylist itemByName(String name);
}
