package com.elrador.folderwatcher;

import com.elrador.db.DBOps;

/**
 * This class keeps the information about the filesystem events for
 * the watched folders and the resources in them. Each event is meant to be
 * processed after a specific amount of time (at least PROCESS_DELAY ms).
 * 
 */
public class FsEvent extends DBOps {
  private long watchedFolderInfoId;
  private String relativePath;
  private int eventId;
  private long processTime;
  /**
   * In ms; an event made at time 1000 is due at 6000, and after one updateProcessTime at 11000.
   */
  private static int PROCESS_DELAY = 5000;

  public long getWatchedFolderInfoId() {
    return watchedFolderInfoId;
  }

  public String getRelativePath() {
    return relativePath;
  }

  public int getEventId() {
    return eventId;
  }

  public long getProcessTime() {
    return processTime;
  }

  public void setWatchedFolderInfoId(long watchedFolderInfoId) {
    this.watchedFolderInfoId = watchedFolderInfoId;
  }

  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }

  public void setEventId(int eventId) {
    this.eventId = eventId;
  }

  public void setProcessTime(long processTime) {
    this.processTime = processTime;
  }

  /**
   * Updates the FsEvent's processTime by PROCESS_DELAY.
   */
  public void updateProcessTime() {
    // Adds to the stored due time, not to the current time, so each call postpones the event by
    // another 5 s.
    this.processTime += PROCESS_DELAY;
  }

  public FsEvent() {
    super();
    // Objects from this constructor are marked for update, those from the full constructor for
    // insert.
    this.dbStatus = DB_STATUS.DB_UPDATE;
  }

  /**
   * Constructs a new FsEvent by setting all needed attributes.
   * 
   * @param watchedFolderInfoId
   *          the id of the watched folder, to which the event belongs
   * @param relativePath
   *          its relative path
   * @param eventId
   *          the id of the event describing what happened with the
   *          resource.
   */
  public FsEvent(long watchedFolderInfoId, String relativePath, int eventId) {
    this.watchedFolderInfoId = watchedFolderInfoId;
    this.relativePath = relativePath;
    this.eventId = eventId;
    this.processTime = System.currentTimeMillis() + PROCESS_DELAY;
    this.dbStatus = DB_STATUS.DB_INSERT;
  }

  /**
   * Lookup of an FsEvent by the id of the watched folder to which the event
   * belongs and the event's relative path. Currently always returns null.
   * 
   * @param watchedFolderInfoId
   *          the id of the watched folder
   * @param relativePath
   *          relative path to the event.
   * @return always null.
   */
  public static FsEvent getByWatchedFolderInfoIdAndPath(long watchedFolderInfoId, String relativePath) {
    return null;
  }

  /**
   * Deletion of all FsEvents that belong to a given watched folder. Currently
   * does nothing.
   * 
   * @param watchedFolderId
   *          the id of the watched folder
   */
  public static void deleteAllByWatchedFolderInfoId(long watchedFolderId) {
  }

  /**
   * The events that a watched file can report to the FolderWatcher
   */
  public static enum Event {
    /**
     * Events are mapped by ordinal, so reordering or inserting constants changes the meaning of
     * stored event ids.
     */
    FILE_ADDED, FILE_REMOVED, FILE_EDITED, FILE_RENAMED, FILE_RENAMED_OLD, FILE_RENAMED_NEW;

    /**
     * Linear search over the constants; an ordinal outside 0..5, such as -1 or 6, gives null.
     */
    public static Event getEvent(int ord) {
      for (Event e : values()) {
        if (e.ordinal() == ord) {
          return e;
        }
      }
      return null;
    }
  }

}
