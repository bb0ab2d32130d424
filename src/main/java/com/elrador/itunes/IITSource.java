package com.elrador.itunes;

import com4j.Com4jObject;

/**
 * A source of media in iTunes, such as the library.
 */
public interface IITSource extends Com4jObject {
    /**
     * The playlists of this source, looked up by name.
     */
    IITPlaylistCollection playlists();
}
