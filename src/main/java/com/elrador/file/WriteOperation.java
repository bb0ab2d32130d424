/*
 * Transactional write records kept in the shared TransactionalOperation table; at startup, each
 * leftover one has its source file auto-corrected and saved.
 */
package com.elrador.file;

import com.elrador.transactions.TransactionalOperation;

import java.util.List;

import net.sf.persist.annotations.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Table(name = "TransactionalOperation")
public class WriteOperation extends TransactionalOperation{
	protected static Log logger = LogFactory.getLog(WriteOperation.class);

	public WriteOperation() {}
	
	public WriteOperation(long id) {
		super(id, TransactionalOperation.Action.WRITE);
	}
	
	public static void performStartupOps() {
		// Each leftover operation is ended in finally, whether its correction failed or its source
		// no longer exists.
		List<WriteOperation> writeops = getByAction(WriteOperation.class, TransactionalOperation.Action.WRITE);
		if(writeops!=null) {
			for(WriteOperation op: writeops) {
				try {
					RemoteFile sourceFile = RemoteFile.getById(op.getSourceFileId());
					if(sourceFile!=null)  {
						RemoteFile.autoCorrectAndSave(sourceFile);
					}
				} catch(Exception e) {
					logger.error("error while resizing operation.", e);
				} finally {
					op.endTransaction();
				}
			}
		}
	}

}
