package com.elrador.folderwatcher;

/**
 * This class holds the information for a watcher event.
 *
 */
public class WatcherEventInfo {
  /**
   * All four values are fixed at construction and there are no setters; nothing is checked, so the
   * strings may be null.
   */
  private int event;
  private long watchedFolderInfoId;
  private String pathFromWatchDir;
  private String additionalParam;

  public WatcherEventInfo(int event, long watchedFolderInfoId, String pathFromWatchDir, String additionalParam) {
    this.event = event;
    this.watchedFolderInfoId = watchedFolderInfoId;
    this.pathFromWatchDir = pathFromWatchDir;
    this.additionalParam = additionalParam;
  }

  public int getEvent() {
    return event;
  }

  public long getWatchedFolderInfoId() {
    return watchedFolderInfoId;
  }

  /**
   * @return the pathFromWatchDir The file path relative to the watched folder
   */
  public String getPathFromWatchDir() {
    return pathFromWatchDir;
  }

  public String getAdditionalParam() {
    return additionalParam;
  }
}
