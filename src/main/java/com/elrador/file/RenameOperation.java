/*
 * Carries out a rename or move of a RemoteFile as a transactional operation stored in the
 * TransactionalOperation table. The constructor records the source id, the destination record, the
 * path and two origin flags, and the flags live in the otherProperties hashtable rather than in
 * their own columns. doOperation saves the destination id first. It then takes the global move
 * lock, the source lock and the destination lock in that order, reloading each record after
 * locking to catch deletions. It clears any conflicting destination unless the operation is a
 * rerun or came from the folder watcher, moves the source, and releases every lock in reverse
 * order.
 */
package com.elrador.file;

import com.elrador.filesystem.FileLock;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import net.sf.persist.annotations.NoColumn;
import net.sf.persist.annotations.Table;

@Table(name="TransactionalOperation")
public class RenameOperation extends TransactionalOperation {

  /**
   * Keys under which the two origin flags are stored in the otherProperties hashtable.
   */
  public static String FROM_FW = "fw";
  public static String FROM_SERVER = "server";

  boolean reRun = true; //reRun is set to true so that when deciding to delete the destination file or not, doesn't get deleted.


  /**
   * Destination record; when it is null, doOperation fills it through loadDest from the stored
   * destination id or path.
   */
  RemoteFile dest;
  
  public RenameOperation() {}

  public RenameOperation(long sourceFileId, RemoteFile dest, String destPath, boolean fromServer, boolean fromFW) {
    super(sourceFileId, Action.RENAME);
    this.dest = dest;
    setDestPath(destPath);
    // A newly built operation is not a rerun, so the destination-clearing steps in doOperation
    // apply to it.
    this.reRun = false;
    this.setFromServer(fromServer);
    this.setFromFW(fromFW);
  }

  @Override
  public void doOperation() throws Exception {
    FileLock srcLock = null, dstLock = null;
    Lock lock = FileLock.getMoveLock();
    try {
      boolean fromServer = this.getFromServer();
      boolean fromFW = this.getFromFW();
      if(dest!=null) {
        if(!dest.existsInDb()) {
          dest.save();
        }
        setDestFileId(dest.getId());
        save(); //so that if anything happens file is in a consistent state
      } else {
        loadDest();
      }
      // Serialises moves: every RenameOperation holds this shared lock before it locks the source
      // and destination files.
      lock.lock();
      RemoteFile source = RemoteFile.getById(getSourceFileId());
      srcLock = new FileLock(source);
      dstLock = new FileLock(dest);  

      srcLock.acquire();
      // The record is reloaded after the lock is acquired, because it may have changed while
      // waiting; a null result means it was deleted.
      source = source.reload();
      //check if file was deleted while waiting for the lock.
      if(source==null) {
        log.info("Source file with id: "+getSourceFileId()+" is null. Move cannot happen");
        throw new IOException("Source file is deleted");
      }
      boolean success = false;
      // An equal source and destination means only the letter case differs, so the file is renamed
      // in place using the last name component of destPath, e.g. a destPath ending in Report.txt
      // renames it to Report.txt.
      if(source.equals(dest)) {//rename with different case
        File destFile = new File(destPath);
        success = source.renameToUnderParent(dest, fromServer, fromFW, destFile.getName());
      } else {
        
        dstLock.acquire();
        dest = dest.reload();
        //just in case check dest is being deleted at the same....
        //highly unlikely but just in case.
        if (dest == null) {
          dstLock.release();
          log.warn("after reloading dest is null");
          // loadDest looks the destination up again by stored id, falling back to destPath, before
          // the lock is tried once more.
          loadDest();
          dstLock.acquire();
          dest = dest.reload();
          if (dest == null) {
            throw new IOException("Dest is null after reload");
          }
        }

        // A server-originated rename onto a destination that exists and has local changes keeps
        // the local file: the source is removed locally and from the database instead of
        // overwriting it.
        if (!reRun && fromServer && !dest.getIsDeleted() && dest.getIsLocalContentOrMetadataChanged()) {
          log.warn("While renaming to " + dest + " another file with that name already exists and is localChanged");
          log.info("hard deleting since " + this + " was renamed to from server");
          source.deleteLocalAndDb();
          return;
        }

        // Reruns and folder-watcher events skip this step; otherwise an existing destination is
        // removed first. A directory is cleared only when it is ignored, deleted or has no
        // children, and a plain file is deleted locally.
        if (!reRun && !fromFW) {
          if (dest.getIsDir()) {
            if (dest.shouldIgnoreRecursive() || dest.getIsDeleted() || dest.getChildrenCount() <= 0) {
              success = dest.deleteAllFromDb();
              dstLock.release();
              if (success) {
                dest = RemoteFile.getByPath(getDestPath(), true, fromServer);
                // An id of -2 is followed by a save and a fresh lock; any other id is taken as a
                // destination created by another thread and fails the move.
                if (dest.getId() == -2L) {
                  dest.save();
                  dstLock = new FileLock(dest);
                  dstLock.acquire();
                  dest = dest.reload();
                } else {
                  log.error("Another dest was created on another thread. Fail this move to " + dest);
                  success = false;
                }
              }
            } else {
              log.error("Cannot move to a folder that already exists and is non empty.");
              success = false;
            }
          } else {
            success = dest.deleteLocal(fromServer);
          }
          if (!success) {
            log.error(dest + " exists and is not deletable. But trying to rename " + source + " to " + dest);
            throw new IOException("Could not rename since it destination file exists, but we couldn't delete it for " + dest);
          }
        }
        if (dest != null) {
          success = source.move(dest, fromServer, fromFW);
        }
      }
      if(!success) {
        log.error("Error renaming "+ source + " to " + dest);
        // On failure the destination record is removed from the database, except for a case-only
        // rename, where the destination is the source itself.
        if(!source.equals(dest)) {
          dest.deleteAllFromDb();
        }
        throw new IOException("Could not rename "+source+" to "+dest);
      } else {
        log.info("***********successfully renamed to "+dest);
        // A linked node moved under the trash path, compared in lower case, is no longer watched
        // by the folder watcher.
        if(source.isLinkedNode() && destPath.toLowerCase(Locale.ENGLISH).startsWith(FileUtility.MAC_TRASH.getAbsolutePath())) {
          FolderWatcher.getWatcher().unWatchFolders(source);
        }
        // Defers the next upload by 7.5 seconds, then invalidates the cached entries along the
        // path so later lookups see the new location.
        source.setNextUploadTime(System.currentTimeMillis() + 7500L);
        source.save();
        source.invalidateAllInPath();
      }
    } finally {
      // Locks are released in reverse order of acquisition: destination, source, then the global
      // move lock.
      if (dstLock != null) {
        dstLock.release();
      }
      if (srcLock != null) {
        srcLock.release();
      }
      if (lock != null) {
        lock.unlock();
      }
    }
  }


  @NoColumn
  public boolean getFromServer() {
    // Returns false when there are no other properties or the key is absent; the stored value is
    // an autoboxed Boolean.
    Hashtable ht =getOtherProperties();
    if(ht!=null && ht.containsKey(FROM_SERVER)) {
      return (Boolean)(ht.get(FROM_SERVER));
    }
    return false;
  }

  @NoColumn
  public boolean getFromFW() {
    Hashtable ht =getOtherProperties();
    if(ht!=null && ht.containsKey(FROM_FW)) {
      return (Boolean)(ht.get(FROM_FW));
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  public void setFromServer(boolean b) {
    // Creates the hashtable on first use and writes it back, so the flag is kept together with the
    // other properties.
    Hashtable ht =getOtherProperties();
    if(ht==null)
      ht = new Hashtable();
    ht.put(FROM_SERVER,b);
    setOtherProperties(ht);
  }

  @SuppressWarnings("unchecked")
  public void setFromFW(boolean b) {
    Hashtable ht =getOtherProperties();
    if(ht==null)
      ht = new Hashtable();
    ht.put(FROM_FW,b);
    setOtherProperties(ht);
  }

  /**
   * Does nothing when dest is already set; otherwise it looks dest up by the stored destination
   * id, then by path, and leaves it null if neither matches.
   */
  private void loadDest() {
    if (dest != null) {
      return;
    }
    dest = RemoteFile.getById(getDestFileId());
    if (dest == null && getDestPath() != null) {
      //fall back to looking up the destination by its path
      dest = RemoteFile.getByPath(getDestPath(),true,this.getFromServer());
    }
  }
}
