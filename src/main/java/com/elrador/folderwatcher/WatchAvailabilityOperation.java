/*
 * A persisted transaction that asks the folder watcher to switch one folder's watch state. The
 * constructor records the folder's id, the action and a watched ancestor id, which is kept in the
 * operation's extra property table. When run, doOperation looks the folder up again by the stored
 * id and throws if the switch fails.
 */
package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;
import com.elrador.transactions.TransactionalOperation;

import java.util.Hashtable;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

/**
 * Transaction that switches the watch state of a folder.
 * 
 * @see com.elrador.transactions.TransactionalOperation
 */
@Table(name = "TransactionalOperation")
public class WatchAvailabilityOperation extends TransactionalOperation {

  /**
   * Key under which the ancestor id is kept in the extra properties.
   */
  private static String WATCHED_ANCESTOR_ID = "watched_ancestor_id";

  public WatchAvailabilityOperation() {
    super();
  }

  /**
   * The constructor
   * 
   * @param file
   *          - the file to be watched
   * @param watchedAncestorId
   *          - the id of an ancestor watched folder
   */
  public WatchAvailabilityOperation(RemoteFile file, long watchedAncestorId) {
    super(file.getId(), Action.WATCH_AVAILABLITY);
    setWatchedAncestorId(watchedAncestorId);
  }

  @Override
  public void doOperation() throws Exception {
    RemoteFile remoteFile = RemoteFile.getById(getSourceFileId());

    if (!FolderWatcher.getWatcher().switchWatchState(remoteFile, getWatchedAncestorId()))
      throw new Exception("Could not switch watched state for  " + remoteFile);
  }

  @NoColumn
  public long getWatchedAncestorId() {
    Hashtable<String, Object> props = getOtherProperties();
    // A missing table or key yields -2, the value meaning "no watched ancestor".
    if ((props == null) || !props.containsKey(WATCHED_ANCESTOR_ID))
      return -2;
    else
      return (Long) props.get(WATCHED_ANCESTOR_ID);
  }

  public void setWatchedAncestorId(long watchedAncestorId) {
    // An existing table is reused, so its other properties are kept.
    Hashtable<String, Object> props = getOtherProperties();
    if (props == null)
      props = new Hashtable<String, Object>();

    // The long is boxed to a Long, which the getter casts back.
    props.put(WATCHED_ANCESTOR_ID, watchedAncestorId);
    setOtherProperties(props);
  }
}
