package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;

import java.io.File;

/**
 * This is a helper class that aggregates information for a file that was detected to be changed by
 * the <code>FolderWatcher</code>.
 */
class FileInfo {

  /**
   * There are no setters, so the three values stay as the constructor received them; nothing is
   * checked, so null is kept as given.
   */
  private String remotePath;
  private File actualFile;
  private RemoteFile remoteFile;
  
  /**
   * The protected fileInfo constructor.
   * @param actualFile the actual file
   * @param remotePath its remote path
   * @param remoteFile the remote File
   */
  protected FileInfo(final File actualFile, final String remotePath,
      final RemoteFile remoteFile) {
    this.actualFile = actualFile;
    this.remotePath = remotePath;
    this.remoteFile = remoteFile;
  }
  
  /**
   * Gets the local file represented by this instance.
   * @return the file in the local file system represented by this instance
   */
  protected File getActualFile() {
    return this.actualFile;
  }
  
  /**
   * Gets the fileInfo as a RemoteFile
   * @return the RemoteFile version of the fileInfo
   */
  protected RemoteFile getRemoteFile() {
    return this.remoteFile;
  }
  
  /**
   * The remote path of the file.
   * @return the remote path
   */
  protected String getRemotePath() {
    return this.remotePath;
  }
  
}
