/*
 * A transactional operation, stored in the shared TransactionalOperation table, that deletes the
 * RemoteFile named by its source id through deleteServer. It passes deleteServer a flag read from
 * the extra-properties table under FROM_FW. On success it updates the parent's last-modified time,
 * saves the file and marks Quota's cached local-space figure as expired. On failure it throws.
 */
package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.util.Hashtable;

import net.sf.persist.annotations.Table;

@Table(name = "TransactionalOperation")
public class DeleteOperation extends TransactionalOperation {  
  
  public static String FROM_FW = "fw";
  
  public DeleteOperation() {
    super();
  }

  public DeleteOperation(long sourceFileId) {
    super(sourceFileId, Action.DELETE);
  }

  @Override
  public void doOperation() throws Exception {
    RemoteFile rf = RemoteFile.getById(getSourceFileId());
    // If the file row no longer exists, the operation counts as done and nothing is thrown.
    if (rf == null) {
      return;
    }
    if (rf.deleteServer(getFromFW())) {
      rf.updateParentLastModified();
      rf.save();
      Quota.getQuota().expireLocalSpaceUsedCache();
    } else {
      throw new Exception("Could not delete: " + rf);
    }
  }
  
  public boolean getFromFW() {
    Hashtable<String, Object> otherProperties = getOtherProperties();
    boolean fromFW = false;
    if (otherProperties != null && otherProperties.containsKey(FROM_FW)) {
      fromFW = (Boolean) otherProperties.get(FROM_FW);
    }
    return fromFW;
  }
}
