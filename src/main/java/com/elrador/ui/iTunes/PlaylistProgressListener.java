package com.elrador.ui.iTunes;

import com.elrador.io.ProgressListener;

/**
 * The progress dispatching for the playlists will need to communicate more information,
 * so this sub-interface will define those new methods.
 *
 */
public interface PlaylistProgressListener extends ProgressListener {

  /**
   * Receives the current playlist's name with every update, together with the completed and total
   * amounts.
   */
  public void progressUpdate(long amtComplete, long total, String currentPlaylistName);
}
