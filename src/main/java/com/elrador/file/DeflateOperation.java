/*
 * A transactional operation, stored in the shared TransactionalOperation table, that loads the
 * RemoteFile named by its source id and runs deflateCore on it. It passes deflateCore a force flag
 * read from the inherited extra-properties table. On success it updates the parent's last-modified
 * time, then saves the file. On failure it throws a plain Exception naming the file.
 */
package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.util.Hashtable;

import net.sf.persist.annotations.Table;

@Table(name = "TransactionalOperation")
public class DeflateOperation extends TransactionalOperation {  
  public static String FORCE_FLAG = "force";
  public DeflateOperation() {
    super();
  }

  public DeflateOperation(long sourceFileId) {
    super(sourceFileId, Action.DEFLATE);
  }

  @Override
  public void doOperation() throws Exception {
    RemoteFile rf = RemoteFile.getById(getSourceFileId());
    if (rf.deflateCore(getForceFlag())) {
      rf.updateParentLastModified();
      rf.save();
    } else {
      throw new Exception("Could not deflate: " + rf);
    }
  }
  
  public boolean getForceFlag() {
    Hashtable<String, Object> otherProperties = getOtherProperties();
    boolean force = false;
    // If the table or the key is absent, force stays false. A value under the key that is not a
    // Boolean fails the cast.
    if (otherProperties != null && otherProperties.containsKey(FORCE_FLAG)) {
      force = (Boolean) otherProperties.get(FORCE_FLAG);
    }
    return force;
  }
}
