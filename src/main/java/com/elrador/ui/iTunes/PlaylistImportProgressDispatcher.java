package com.elrador.ui.iTunes;

import com.elrador.io.ProgressListener;

/**
 * Since the playlist dialog has more detailed information, we give the listener a little more than the base class to work with.
 * Ideally, the listener here is a playlist listener, but if it's not, then the progress dispatch will look the same as the
 * base progress dispatcher class.
 *
 */
public class PlaylistImportProgressDispatcher extends ImportProgressDispatcher {
  /**
   * Stays null until setPlaylistInfo is first called, so playlist listeners receive a null name
   * before then.
   */
  private String playlistName;

  // Sets the current playlist name and its total; the completed count is reset to zero.
  public void setPlaylistInfo(String playlistName, long total) {
    this.playlistName = playlistName;
    setTotal(total);
    setCompleted(0);
  }

  /**
   * Playlist listeners receive startSize plus amtComplete, along with the playlist name. Any other
   * listener gets the base class update.
   */
  protected void updateListener(ProgressListener listener, long amtComplete, long total) {
    if (listener instanceof PlaylistProgressListener) {
      ((PlaylistProgressListener) listener).progressUpdate((startSize + amtComplete), total, playlistName);
    }
    else {
      super.updateListener(listener, amtComplete, total);
    }
  }
}
