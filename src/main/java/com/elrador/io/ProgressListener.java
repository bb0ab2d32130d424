package com.elrador.io;

import com.elrador.file.RemoteFile;

/**
 * Receives progress, completion and file-change events for the file being transferred.
 */
public interface ProgressListener {
  public void progressUpdate(RemoteFile currentFile, long total, long totalBytes);
  public void progressComplete(RemoteFile currentFile);
  public void currentFileChanged(RemoteFile currentFile);
}
