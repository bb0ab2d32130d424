/*
 * Mirrors linked local folders into RemoteFile database records, driven by native watch events and
 * by folder scans. A single instance owns three worker threads. The scanner polls foldersToScan
 * and walks each folder breadth-first, sleeping two seconds between passes. The listener takes
 * WatcherEventInfo items from the events queue and dispatches them to add, edit, remove and rename
 * handlers. The removal thread drains foldersToRemove. Link, unlink and exclusion calls
 * synchronize on the instance. Cancelling a scan in progress uses currentlyScanning,
 * folderToCancel and wait/notify on scanThread. startup sets isRunning and replays pending
 * transactions, cancels and exclusions before it starts any thread.
 */
package com.elrador.folderwatcher;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This class handles filesystem events that come in from folder watcher
 *
 * <p/>
 * This class is thread safe if the events are single threaded.
 * <p/>
 * Adding and removing folders,
 * On rename old is received and then new is received but if in close
 * succession.
 * <p/>
 * Individual files pops from the queue
 * remove is protected.
 * <p/>
 * */

public class FolderWatcher implements StartupComponent, ShutdownComponent,
  Runnable {

  /** Folders waiting to be scanned */
  protected final Queue<RemoteFile> foldersToScan = new ConcurrentLinkedQueue<RemoteFile>();

  /** File system events that have come in from folder watcher */
  protected final BlockingQueue<WatcherEventInfo> events = new LinkedBlockingQueue<WatcherEventInfo>();

  /** Folders to unwatch */
  protected final BlockingQueue<WatchedFolderInfo> foldersToRemove = new LinkedBlockingQueue<WatchedFolderInfo>();

  /**
   * Folder the scanner has just polled and is working on, or null between folders. It is set under
   * the instance lock and cleared under the scanThread monitor. Removal and switch methods compare
   * its watched ancestor id with their folder's to decide whether to wait for the scan to finish.
   */
  protected RemoteFile currentlyScanning = null;

  /** whether the thread is running */
  protected boolean isRunning;

  /** Thread that runs scanning at regular intervals */
  protected final Thread scanThread;

  /** Listens and handles changes to file changes. */
  protected Thread listenerThread;

  /** Listens and handles removing watched folders. */
  protected Thread removalThread;

  /**
   * Set by removeFolderCore and switchWatchState before they wait on scanThread. needToCancel
   * matches it against currentlyScanning by watched ancestor id so the scanner stops early and
   * notifies. It is reset to null once the removal or switch finishes.
   */
  protected RemoteFile folderToCancel;

  /** the id of the scheduled thread */
  protected long runnableId = -1;

  /** handles logging */
  protected static Log log = LogFactory.getLog(FolderWatcher.class);

  /** Handles internalization */
  protected static I18n i18n = I18nFactory.getI18n(FolderWatcher.class, "com.elrador.i18n.Messages");

  /** singleton instance */
  private static FolderWatcher watcher;

  /** A scan thread will sleep for these many millisec */
  private static long SCANNER_SLEEP_TIME = 2000;

  /** Minimun milliseconds between each scan */
  private static long MIN_WAIT_BETWEEN_SCANS = 60000;

  /**
   * The amount of delay between receiving a signal to exclude a file and
   * actually performing the exclusion.
   */
  private static long DELAYED_EXCLUSION_WAIT = 3000;

  /**
   * Helper map for maintaining the ordering of mv old and new for folder
   * watcher.
   */
  private static Hashtable<WatchedFolderInfo, LinkedList<FileInfo>> renameFromList =
    new Hashtable<WatchedFolderInfo, LinkedList<FileInfo>>();

  /** @return the watcher */
  public static FolderWatcher getWatcher() {
    // The first call constructs the single instance and its three threads, which are not started
    // until startup. Later calls return the same object.
    if (watcher == null) watcher = new FolderWatcher();
    return watcher;
  }

  /**
   * Creates the three threads to handle... adding folders, listening to
   * fs events.
   */
  private FolderWatcher() {
    // The scanner thread runs this object's run method, and its Thread object also serves as the
    // monitor for the cancel handshake with removers.
    scanThread = new Thread(this);
    listenerThread = new Thread(new SafeRunnable() {

      @Override
      public void safeRun() {
        // take blocks until an event is queued, so isRunning is re-checked only after each event
        // has been handled.
        while (isRunning) {
          try {
            WatcherEventInfo event;

            event = events.take();

            // Any exception from handleEvent is logged and the loop moves on to the next event, so
            // one bad event does not stop the listener.
            handleEvent(event);
          } catch (InterruptedException e) {
            log.info("taking events is interrupted", e);
          } catch (Exception e) {
            log.error("Error while processing events ", e);
          }
        }
      }
    });
    removalThread = new Thread(new SafeRunnable() {

      @Override
      public void safeRun() {
        while (isRunning) {
          try {
            WatchedFolderInfo info;

            // Entries come from addToUnwatchQueue, which has already marked them pending cancel
            // and stopped the native watch. The heavier tree removal happens here, off the
            // caller's thread.
            info = foldersToRemove.take();

            // Passing false makes removeFolderCore remove the tree with markLocalChange set,
            // rather than calling deleteAllFromDb.
            removeFolder(info, false);
          } catch (InterruptedException e) {
            log.info("taking events is interrupted", e);
          } catch (Exception e) {
            log.error("Exception while removing folder ", e);
          }
        }
      }
    });
  }

  /** starts up and starts the three threads */
  public void startup() throws ComponentException {
    // Repeated calls while running do nothing. An unauthenticated call returns without starting
    // anything, so startup must be called again after authentication.
    if (isRunning) return;
    if (!Authentication.getInstance().isAuthenticated()) return;

    // A failed native initialization is only logged; startup carries on.
    if (!NativeHelper.initNativeWatcher()) {
      log.error("Could not initialize native folder watcher");
    }
    log.info("Initialized native watcher");

    // isRunning must be true before the threads start, or their loops would exit at once.
    isRunning = true;

    // The recovery steps run on the caller's thread before any worker thread exists, so new scans
    // and events cannot interleave with them. Replayed watch-availability transactions come first.
    finishPendingTransactions();

    // Finishes unlinks that were marked pending cancel in an earlier run but never completed.
    removePendingWatches();

    // Replays exclusions whose delayed task never ran.
    removePendingExclusions();

    /* Now it should be safe to start the scanning and event threads. */
    FolderWatcherAvailabilityChecker.getInstance().startUp();
    scanThread.start();
    listenerThread.start();
    removalThread.start();
  }

  /** shuts down the three threads */
  public void shutdown() {
    if (!isRunning) return;

    try {
      // Clearing the flag lets each loop end at its next check. join(1) waits at most one
      // millisecond per thread, so shutdown does not wait for the threads to finish.
      isRunning = false;
      scanThread.join(1);
      FolderWatcherAvailabilityChecker.getInstance().stop();
      listenerThread.join(1);
      removalThread.join(1);

      NativeHelper.shutdownWatcher();
      log.info("Shutdown native watcher");
    } catch (Exception e) {
      log.error("Cannot join threads", e);
    }
  }

  /**
   * Swaps a queued folder for its new record, but only while it is still waiting in the queue. A
   * folder the scanner has already polled is left as it is, which is what the inline comment
   * refers to.
   */
  public void updateScannedFolder(RemoteFile remoteFile, RemoteFile newRemoteFolder) {
    /*
     * If this folder is currently being processed, we can allow it to
     * fall through.
     */
    if (foldersToScan.remove(remoteFile)) {
      foldersToScan.add(newRemoteFolder);
    }
  }

  /**
   * Scanner loop; each pass handles at most one folder. For a linked root, a scan within
   * MIN_WAIT_BETWEEN_SCANS of the last one is deferred and requeued. Example: last scan at 100000
   * ms and now at 130000 gives 100000 + 60000 > 130000, so runLater is true; at 160001 the root is
   * scanned. Folders below a root are scanned at once.
   */
  public void run() {
    try {
      while (isRunning) {
        if (!foldersToScan.isEmpty()) {
          RemoteFile folderToScan;
          boolean runLater = false;
          // Polling and publishing currentlyScanning happen together under the instance lock.
          // removeFolderCore and switchWatchState hold that same lock, so no new folder can be
          // picked up while they run.
          synchronized (this) {
            folderToScan = foldersToScan.poll();
            currentlyScanning = folderToScan;
          }
          // The queue can be emptied by another thread between isEmpty and poll. On null, continue
          // restarts the loop without sleeping.
          if (folderToScan == null) continue;
          if (!needToCancel()) {
            if (folderToScan.isActualWatchedFolder()) {
              WatchedFolderInfo wfi =
                WatchedFolderInfo.getByFolderId(folderToScan.getId());
              // A root without a WatchedFolderInfo is neither scanned nor requeued, so it drops
              // out of the queue.
              if (wfi != null) {
                runLater =
                  wfi.getLastScanTime() + MIN_WAIT_BETWEEN_SCANS > System
                    .currentTimeMillis();
                if (!runLater) {
                  scan(folderToScan);
                } else {
                  log.info("running scanner later on " + folderToScan);
                }
              }
            } else {
              scan(folderToScan);
            }
          } else {
            log.info("need to cancel " + folderToScan);
          }

          // If a remover is waiting on this tree it is woken, and a cancelled folder is not
          // requeued even when deferred. currentlyScanning is cleared under the same monitor that
          // removers check before waiting. A remover therefore either sees the scan still running
          // and is notified here, or sees null and does not wait.
          synchronized (scanThread) {
            if (needToCancel()) {
              scanThread.notifyAll();
            } else if (runLater) {
              foldersToScan.add(folderToScan);
            }
            currentlyScanning = null;
          }
        }
        try {
          // The scanner sleeps after every pass, including when the queue is empty. An interrupt
          // is only logged and the loop continues.
          Thread.sleep(SCANNER_SLEEP_TIME);
        } catch (InterruptedException e) {
          log.info("Interrupted, returning");
        }
      }
    } catch (Exception e) {
      log.error("Exception on scanning thread. Shouldn't happen", e);
    }
  }

  /**
   * True while a folder is queued or being handled by the scanner.
   */
  public boolean hasFilesToScan() {
    return (currentlyScanning != null || !foldersToScan.isEmpty());
  }

  /**
   * Scans a single folder. It returns quietly if the folder's watched ancestor record is missing.
   * If the local folder is gone and it is a linked root, the root is queued for unlinking.
   * Otherwise scanAndModify does the walk, and the root's last scan time, which run uses for its
   * rate limit, is stamped afterward. Exceptions are logged, not thrown.
   */
  public void scan(RemoteFile remoteFolder) {
    try {
      if (remoteFolder == null) return;
      RemoteFile parent = RemoteFile.getById(remoteFolder.getWatchedAncestorId());
      if (parent == null) {
        return;
      }

      File localFolder = remoteFolder.getLocalFile();
      if (!localFolder.exists()) {
        log.error("Folder to scan doesn't exist at "
          + localFolder.getAbsolutePath());
        // Normally this shouldn't happen but if it does, let's remove
        // this watched folder
        if (remoteFolder.isActualWatchedFolder()) {
          WatchedFolderInfo wfi =
            WatchedFolderInfo.getByFolderId(remoteFolder.getId());
          if (wfi != null) {
            addToUnwatchQueue(wfi);
          }
        }
        return;
      }
      log.info("Starting scan for " + remoteFolder
        + " and "
        + localFolder.getAbsolutePath());
      scanAndModify(localFolder, remoteFolder);

      if (remoteFolder.isActualWatchedFolder()) {
        WatchedFolderInfo wfi =
          WatchedFolderInfo.getByFolderId(remoteFolder.getId());
        // The stamp is skipped when an unlink is pending, so a record that is about to be deleted
        // is not saved again.
        if (wfi != null && !wfi.getPendingCancel()) {
          wfi.setLastScanTime(System.currentTimeMillis());
          wfi.save();
        }
      }
    } catch (Exception e) {
      log.error("Exception while scanning. " + remoteFolder, e);
    }
  }

  /**
   * Walks the tree breadth-first using a local queue of local folder and record pairs. An excluded
   * starting folder has its whole subtree removed as a local change. In each folder, records with
   * no matching local file are removed, but only when the folder's modified time has changed since
   * the last scan. Every local child then goes through addEditChild, and real subdirectories are
   * queued. The walk stops as soon as the root is unlinked or a cancel targets this tree.
   */
  protected void scanAndModify(File localFolder, RemoteFile remoteFolder) {
    if (WatchedFolderInfo.isFileExcluded(remoteFolder.getWatchedAncestorId(),
                                         localFolder)) {
      recursivelyRemoveTree(remoteFolder, true);
      return;
    }
    // This local work list shadows the foldersToScan field; inside this method the name refers to
    // the breadth-first queue.
    Queue<FolderRemoteFolder> foldersToScan =
      new LinkedList<FolderRemoteFolder>();

    foldersToScan.add(new FolderRemoteFolder(localFolder, remoteFolder));

    RemoteFile rootFolder = remoteFolder;
    File[] localChildren = null;
    boolean scanContents = false;
    Hashtable<String, RemoteFile> toSkip = null;
    FolderRemoteFolder frf;
    while ((frf = foldersToScan.poll()) != null) {
      // Re-read on every iteration, so a pending cancel set on another thread by
      // prepareWFIForCancel stops the walk before the next folder. rootFolder stays the starting
      // folder throughout.
      WatchedFolderInfo wfi =
        WatchedFolderInfo.getByFolderId(rootFolder.getWatchedAncestorId());
      if (wfi == null || wfi.getPendingCancel()) {
        return;
      }

      localFolder = frf.getFolder();

      remoteFolder = frf.getRemoteFolder();

      // listFiles returns null when the path is not a directory or cannot be read; such folders
      // are skipped.
      localChildren = localFolder.listFiles();
      if (localChildren == null) continue;// probably forbidden or
      // doesn't exist anymore

      toSkip = new Hashtable<String, RemoteFile>();
      long fileLM = localFolder.lastModified();
      // Example: recorded 0 and on disk 1700 gives scanContents true. The deletion pass below is
      // still skipped because the recorded value is 0, but the time is stamped to 1700 at the end
      // of the pass.
      scanContents = remoteFolder.getLocalLastModified() != fileLM;

      if (needToCancel()) {
        return;
      }
      // A recorded time of 0 skips the comparison with database children. Local children are still
      // added below.
      if (scanContents && remoteFolder.getLocalLastModified() != 0) {
        Hashtable<String, File> localFiles = new Hashtable<String, File>();
        for (File child : localChildren) {
          localFiles.put(child.getName(), child);
        }
        if (needToCancel()) {
          return;
        }
        List<RemoteFile> dbChildren = remoteFolder.getChildren();
        if (dbChildren != null && dbChildren.size() > 0) {
          for (RemoteFile dbChild : dbChildren) {
            if (!localFiles.containsKey(dbChild.getName())) {
              log.info("deleting since "
                + dbChild
                + " exists, however there's nothing in linked location for it");
              // Records flagged as server-changed are kept even when missing locally. Others are
              // removed with their subtrees without markLocalChange.
              if (!dbChild.getIsServerChanged()) {
                recursivelyRemoveTree(dbChild, false);
                if (needToCancel()) {
                  return;
                }
              }
            } else {
              // Matched records are cached by name so addEditChild can skip its getChildByName
              // lookup. When scanContents is false, toSkip stays empty and every child is looked
              // up.
              toSkip.put(dbChild.getName(), dbChild);
            }
          }
        }
      }

      for (File child : localChildren) {
        RemoteFile childRemoteFile =
          toSkip.get(child.getName());

        // addEditChild returns null when the child is excluded or no record can be made, and such
        // children are not descended into.
        RemoteFile kid =
          addEditChild(child, remoteFolder, childRemoteFile);
        log.debug("Adding child from Scan " + child.getName());
        // Symlinks are recorded but never followed, so a link to a directory is not walked.
        if (kid == null || NativeHelper.isSymlink(child.getAbsolutePath())) {
          log.debug("Skipping " + child.getName());
          continue;
        }
        if (child.isDirectory()) {
          foldersToScan.add(new FolderRemoteFolder(child, kid));
        }
        if (needToCancel()) {
          return;
        }
      }
      // Under the folder's lock, the record is reloaded and its recorded time is only ever moved
      // forward, so a newer value saved meanwhile is kept. If the record vanished, continue still
      // passes through finally, which releases the lock.
      if (scanContents) {
        RemoteFile rf = remoteFolder;
        FileLock lock = new FileLock(remoteFolder);
        lock.acquire();
        try {
          rf = remoteFolder.reload();
          if (rf == null) continue;
          if (rf.getLocalLastModified() < fileLM) {
            rf.setLocalLastModified(fileLM);
            rf.save();
          }
        } finally {
          lock.release();
        }
      }
    }
  }

  /**
   * Resolves the record for one local child. It uses the record passed in, otherwise looks one up
   * by name under the parent, otherwise creates one through validateAndCreate and addCore, which
   * applies the exclusion check. editCore then brings the record up to date with the file's size
   * and modified time. Returns null when no record exists or can be made.
   */
  protected RemoteFile addEditChild(File localFile, RemoteFile parentRemoteFile,
    RemoteFile child) {
    if (child == null) {
      child = parentRemoteFile.getChildByName(localFile.getName(), false);
    }
    if (child == null) {
      child =
        addCore(parentRemoteFile.validateAndCreate(localFile.getName(), true),
            localFile, parentRemoteFile.getWatchedAncestorId());
    }
    if (child == null) return null;

    editCore(child, localFile);
    return child;
  }

  /**
   * Queues only directory records that have never been scanned, meaning their recorded modified
   * time is 0.
   */
  protected void conditionalAddToScanQueue(RemoteFile remoteFolder) {
    if (remoteFolder == null) return;
    if (!remoteFolder.getIsDir()) return;
    if (remoteFolder.getLocalLastModified() != 0) {
      return;
    }

    addToScanQueue(remoteFolder);
  }

  protected void addToScanQueue(RemoteFile remoteFolder) {
    if (remoteFolder == null) return;
    // Duplicates are detected with RemoteFile equality, so a folder already waiting is not queued
    // twice.
    if (foldersToScan.contains(remoteFolder)) return;
    foldersToScan.add(remoteFolder);
  }

  /**
   * The argument is a WatchedFolderInfo id, not a folder id. The linked root is queued unless its
   * unlink is pending.
   */
  protected void addToScanQueue(long id) {
    WatchedFolderInfo wfi = WatchedFolderInfo.getById(id);
    if (wfi != null && !wfi.getPendingCancel()) {
      RemoteFile watchedFolder =
        RemoteFile.getById(wfi.getFolderId());

      addToScanQueue(watchedFolder);
    }
  }

  private void finishPendingTransactions() {
    // Replays stored WATCH_AVAILABLITY operations of type WatchAvailabilityOperation left from an
    // earlier run.
    TransactionalOperation.performStartupOps(WatchAvailabilityOperation.class,
                                             TransactionalOperation.Action.WATCH_AVAILABLITY,
                                             "On re-running transaction during startup for watch availability");
  }

  private void removePendingWatches() {
    // prepareWFIForCancel saves the pending flag before queueing, so folders still flagged here
    // were interrupted mid-unlink. They are removed synchronously.
    for (WatchedFolderInfo wfi : WatchedFolderInfo.getFoldersPendingCancel()) {
      removeFolder(wfi, false);
    }
  }

  private void removePendingExclusions() {
    // Each stored op marks an exclusion whose delayed second pass may not have run. It is
    // performed, then the op is deleted so it is not replayed again.
    for (ExclusionFileOp fop : ExclusionFileOp.getOps()) {
      performExclusion(fop.getExcludedFile());
      fop.delete();
    }
  }

  /**
   * Asks the native layer to refresh each linked root.
   */
  public void refreshAll() {
    List<WatchedFolderInfo> wfis = WatchedFolderInfo.getAllWFIs();

    if (wfis == null) return;
    for (WatchedFolderInfo wfi : wfis) {
      NativeHelper.refreshFile(RemoteFile.getById(wfi.getFolderId()));
    }
  }

  /**
   * Same checks as canAddFolder, but the reason is logged and false returned instead of thrown.
   */
  public static boolean canAddFolderNoThrow(File folder) {
    try {
      canAddFolder(folder);
      return true;
    } catch (FolderWatcherException ex) {
      log.error("cannot watch folder " + folder, ex);
      return false;
    }
  }

  /**
   * Checks run in this order: protected system folder, symlink, path not on a local root (the
   * message mentions network drives), then each linked folder. The last check rejects an exact
   * match, and rejects a path inside a linked folder unless that folder excludes it. A folder that
   * contains a linked folder passes; addFolder unlinks the nested one.
   */
  public static void canAddFolder(File folder) throws FolderWatcherException {
    if (NativeHelper.isProtectedFolder(folder)) {
      throw new FolderWatcherException(
        i18n.tr("{0} is a system directory and cannot be linked to {1}.",
                folder.getName(),
                GeneralConfig.getBrandName()));
    } else if (NativeHelper.isSymlink(folder.getAbsolutePath())) {
      throw new FolderWatcherException(
        i18n.tr("{0} is a symlink and cannot be linked to {1}.",
                folder.getName(),
                GeneralConfig.getBrandName()));
    } else if (!NativeHelper.getLocalRoots().contains(
                                                    FileUtility.getRoot(folder))) {
      throw new FolderWatcherException(
        i18n.tr("{0} cannot be linked to {1}."
          + "  It may exist on a network drive.",
                folder.getName(),
                GeneralConfig.getBrandName()));
    }

    // An excluded subfolder of a linked folder may itself be linked.
    for (WatchedFolderInfo wfi : WatchedFolderInfo.getAllWFIs()) {
      File checkFolder = new File(wfi.getCachePath());
      if (checkFolder.equals(folder)) {
        throw new FolderWatcherException(
          i18n.tr("{0} is already linked to {1}.",
                  folder.getName(),
                  GeneralConfig.getBrandName()));
      } else if (FileUtility.isChild(checkFolder, folder)
        && !wfi.isFileExcluded(folder)) {
        throw new FolderWatcherException(
          i18n.tr("{0} is a subfolder of {1}, which is already linked to {2}.",
                  folder.getName(),
                  checkFolder.getName(),
                  GeneralConfig.getBrandName()));
      }
    }
  }

  /**
   * Links a local directory, entirely under the instance lock. The record is obtained or created,
   * made its own watched ancestor, and given the path in its WATCHED_FOLDER attribute. It is
   * marked for upload now. If a WatchedFolderInfo already exists for the record, only an exclusion
   * on the folder itself is cleared and the folder requeued. Otherwise nested linked folders are
   * unlinked, a WatchedFolderInfo is created, the native watch is registered and the first scan is
   * queued.
   */
  public boolean addFolder(File folder) {
    synchronized (this) {
      RemoteFile dbFolder = null;
      String path = folder.getAbsolutePath();

      if (!folder.exists() || !folder.isDirectory()) {
        log.error("only directories can be added");
        return false;
      }

      log.info("Linking folder at path: " + path);
      dbFolder = RemoteFile.getFileUnderWatch(folder, true);

      if (dbFolder == null) {
        return false;
      }

      log.debug("Adding folder at path succesful: " + dbFolder.getName());
      // An existing, undeleted record is logged and reused as is.
      if (dbFolder.existsInDb() && !dbFolder.getIsDeleted()) {
        log.error("Folder already exists. File to be watched is: "
          + folder.getPath()
          + " watched file is: "
          + dbFolder);
      } else {
        dbFolder.setIsDeleted(false);
        dbFolder.setIsDir(true);

        // If the record cannot be created, the method returns before any watch state is written.
        if (!dbFolder.createNewFileOrDirFromFW()) {
          log.error("Could not create folder that we wanted to watch");
          return false;
        }
        dbFolder.save();
      }
      // A linked root is its own watched ancestor. Descendants receive this id through addCore and
      // editCore, and removal matches trees by it.
      dbFolder.setWatchedAncestorId(dbFolder.getId());

      dbFolder.setExtendedAttribute(RemoteFile.ExtAttrKeys.WATCHED_FOLDER.toString(),
                                    path);

      dbFolder.setIsLocalChanged(true);
      dbFolder.setNextUploadTime(System.currentTimeMillis());
      dbFolder.save();

      NativeHelper.createWatchedShortcut(dbFolder, path);
      dbFolder.updateParentLastModified();
      WatchedFolderInfo wfi =
        WatchedFolderInfo.getByFolderId(dbFolder.getId());
      // Already linked: the native watch and caches are left untouched and the method returns
      // true.
      if (wfi != null) {
        if (wfi.isFileExcluded(folder)) {
          wfi.removeExcludedFile(folder);
          wfi.save();
          RemoteFile watchedFile = RemoteFile.getFileUnderWatch(folder, false);
          if (watchedFile != null) {
            addToScanQueue(watchedFile);
          }
        }
        return true;
      }

      // Linked folders nested inside the new one are unlinked first, since canAddFolder does not
      // reject them. A failure stops the link before any new WatchedFolderInfo exists.
      if (!unWatchAllChildren(folder)) {
        log.error("Unable to unwatch children " + folder);
        return false;
      }

      // create and save the folderInfo
      wfi = new WatchedFolderInfo(path, dbFolder.getId());
      /* Exclude protected folders from this watched folder. */
      for (File f : NativeHelper.getProtectedFolders().keySet()) {
        if (FileUtility.isChild(folder, f)) {
          wfi.addExcludedFile(f);
        }
      }
      // Saved before registering because its id is handed to the native watcher. FWCallback
      // receives that id back as watchedFolderInfoId, and handleEvent looks the record up by it.
      wfi.save();

      boolean success = NativeHelper.addFolder(path, wfi.getId());
      if (!success) {
        log.error("Could not watch folder " + path);
        return false;
      }

      // we put it in the folders to scan queue
      // and will be scanned in the path.
      addToScanQueue(dbFolder);

      ShellExtCacheHandler.updateFWCaches(path, true);

      NativeHelper.refreshFile(folder);
      SyncManager.getInstance().forceUpload();
      return success;
    }
  };

  /**
   * Exclusion runs twice: once now, and again DELAYED_EXCLUSION_WAIT ms (3000) later in a one-time
   * task. A stored ExclusionFileOp stands for the pending second pass, so removePendingExclusions
   * can replay it at startup if the task never ran. Returns false when the watched folder is not
   * linked.
   */
  public boolean addExclusion(File watchedFolder, final File exclusion) {
    WatchedFolderInfo wfi =
      WatchedFolderInfo.getByCachePath(watchedFolder.getAbsolutePath());

    if (wfi != null) {
      ExclusionFileOp op =
        ExclusionFileOp.findOrCreateOp(wfi.getFolderId(),
                                       exclusion);
      // findOrCreateOp may return an op that already exists; only a new one is saved.
      if (!op.existsInDb()) {
        op.save();
      }

      wfi.addExcludedFile(exclusion);
      wfi.save();
      performExclusion(exclusion);
      // Only the id is captured because the task looks the op up again. If removeExclusion has
      // deleted it by then, the delayed pass is skipped.
      final long opId = op.getId();
      RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {

        @Override
        public void safeRun() {
          performExclusionWithDelete(exclusion, opId);
        }
      }, DELAYED_EXCLUSION_WAIT);
      return true;
    }
    return false;
  }

  /**
   * Lifts an exclusion; protected folders stay excluded. The pending op is deleted under the
   * instance lock, and the delayed task looks for it under the same lock, so that task either ran
   * already or finds nothing. The path then gets a record, which is queued for scanning so its
   * contents come back in.
   */
  public boolean removeExclusion(File watchedFolder, File exclusion) {
    if (NativeHelper.isProtectedFolder(exclusion)) return false;
    WatchedFolderInfo wfi =
      WatchedFolderInfo.getByCachePath(watchedFolder.getAbsolutePath());
    if (wfi != null) {
      ExclusionFileOp op =
        ExclusionFileOp.findOp(wfi.getFolderId(),
                               exclusion);
      if (op != null) {
        synchronized (this) {
          op.delete();
        }
      }
      wfi.removeExcludedFile(exclusion);
      wfi.save();
      RemoteFile watchedFile = RemoteFile.getFileUnderWatch(exclusion, true);
      watchedFile.setIsDir(exclusion.isDirectory());
      watchedFile.save();
      addToScanQueue(watchedFile);
      return true;
    }
    return false;
  }

  /**
   * Unlinks by local path with deletingAll false; unWatchAllChildren uses it.
   */
  private boolean removeFolder(File folder) {
    log.info("Unlinking folder: " + folder);
    return removeFolder(RemoteFile.getFileUnderWatch(folder, false), folder, false);
  }

  /**
   * If rf is the watched shortcut, the shortcut record is marked deleted and its sibling is used
   * instead. A linked node that is not itself a root queues every linked folder for unlinking. A
   * root queues only itself.
   */
  public void unWatchFolders(RemoteFile rf) {
    if (NativeHelper.isWatchedLnk(rf)) {
      rf.setIsDeleted(true);
      rf.save();
      rf = NativeHelper.getWatchedSibling(rf);
    }
    if (rf == null || !rf.isLinkedNode()) return;
    log.info("unWatching all under " + rf);
    if (!rf.isActualWatchedFolder()) {
      for (WatchedFolderInfo wfi : WatchedFolderInfo.getAllWFIs()) {
        addToUnwatchQueue(wfi);
      }
    } else {
      unWatchFolder(rf);
    }
  }

  public boolean removeFolder(RemoteFile remoteFolder) {
    return removeFolder(remoteFolder, null, false);
  }

  /**
   * The WatchedFolderInfo is found by the record's id, falling back to the local path when that
   * fails.
   */
  public boolean removeFolder(RemoteFile remoteFolder, File folder,
    boolean deletingAll) {
    WatchedFolderInfo wfi = null;
    if (remoteFolder != null) {
      wfi = WatchedFolderInfo.getByFolderId(remoteFolder.getId());
    }

    if (wfi == null & folder != null) {
      wfi = WatchedFolderInfo.getByCachePath(folder.getAbsolutePath());
    }
    return removeFolderCore(remoteFolder, wfi, deletingAll);
  }

  /**
   * Same shortcut-to-sibling step as unWatchFolders, then the folder's info is queued for
   * unlinking.
   */
  protected void unWatchFolder(RemoteFile remoteFolder) {
    if (NativeHelper.isWatchedLnk(remoteFolder)) {
      remoteFolder.setIsDeleted(true);
      remoteFolder.save();
      remoteFolder = NativeHelper.getWatchedSibling(remoteFolder);
    }
    WatchedFolderInfo wfi =
      WatchedFolderInfo.getByFolderId(remoteFolder.getId());
    addToUnwatchQueue(wfi);
  }

  /**
   * Marking pending cancel, stopping the native watch and updating shell caches all happen at once
   * on the caller's thread; the tree removal waits for the removal thread. The saved flag makes
   * handleEvent drop further events and scanAndModify stop, and it survives a restart.
   */
  protected void addToUnwatchQueue(WatchedFolderInfo wfi) {
    if (wfi == null) return;
    prepareWFIForCancel(wfi);
    try {
      foldersToRemove.put(wfi);
    } catch (InterruptedException e) {
      log.error("error with putting folders to remove", e);
    }
  }

  /**
   * A null info counts as success.
   */
  private boolean removeFolder(WatchedFolderInfo wfi, boolean deleteFile) {
    if (wfi != null) {
      return removeFolderCore(RemoteFile.getById(wfi.getFolderId()),
                              wfi, deleteFile);
    } else {
      return true;
    }
  }

  /**
   * Unlinks every linked folder below the given folder, stopping at the first failure.
   */
  private boolean unWatchAllChildren(File folder) {
    boolean result = true;
    List<WatchedFolderInfo> wfis = WatchedFolderInfo.getAllWFIs();
    for (WatchedFolderInfo wfi : wfis) {
      File checkFolder = new File(wfi.getCachePath());

      if (FileUtility.isChild(folder, checkFolder)) {
        result = removeFolder(checkFolder);
        if (!result) {
          log.error("unable to unwatch "
            + checkFolder.getAbsolutePath());
          break;
        }
      }
    }
    return result;
  }

  /**
   * The flag is saved before the native watch is removed so removePendingWatches can finish the
   * unlink after a restart.
   */
  private void prepareWFIForCancel(WatchedFolderInfo wfi) {
    if (wfi != null) {
      wfi.setPendingCancel(true);
      wfi.save();
      NativeHelper.removeFolder(wfi);
      ShellExtCacheHandler.updateFWCaches(wfi.getCachePath(), false);
    }
  }

  /**
   * Body of the delayed exclusion task. It runs only while the op still exists, meaning neither
   * removeExclusion nor startup replay has consumed it, and deletes the op afterward.
   */
  private void performExclusionWithDelete(File exclusion, long opId) {
    synchronized (this) {
      ExclusionFileOp fop =
        ExclusionFileOp.getById(opId);
      if (fop != null) {
        performExclusion(exclusion);

        fop.delete();
      }
    }
  }

  /**
   * Removes the excluded path's tree with markLocalChange set, which voids the watched ancestor
   * and resets the local file before each delete, then forces an upload. A path without a record
   * is left alone.
   */
  private void performExclusion(File exclusion) {
    synchronized (this) {
      RemoteFile rf = RemoteFile.getFileUnderWatch(exclusion, false);
      if (rf != null) {
        recursivelyRemoveTree(rf, true);
        SyncManager.getInstance().forceUpload();
      }
    }
  }

  /**
   * Order matters. Mark pending cancel. Delete the shortcut record if it differs from the folder.
   * Clear the WATCHED_FOLDER attribute. Drop queued folders of this tree. If the scanner is inside
   * the tree, wait until run notifies. Then remove the tree or delete it from the database.
   * Finally clear watched ancestor ids and delete the info.
   */
  private boolean removeFolderCore(RemoteFile remoteFolder,
    WatchedFolderInfo wfi, boolean deletingAll) {
    synchronized (this) {
      prepareWFIForCancel(wfi);
      if (remoteFolder != null) {
        RemoteFile oldWorkingNode =
          NativeHelper.getWatchedShortcut(remoteFolder);
        if (oldWorkingNode != null && !oldWorkingNode.equals(remoteFolder)) {
          oldWorkingNode.deleteServerTransaction();
          NativeHelper.reportExternalChanges(oldWorkingNode, Constants.ExternalFsAction.REMOVED);
        }

        remoteFolder.setExtendedAttribute(RemoteFile.ExtAttrKeys.WATCHED_FOLDER.toString(),
                                          null);

        log.info("Removing " + remoteFolder + " from being watched.");
        // ConcurrentLinkedQueue iterators are weakly consistent, so removing entries during this
        // loop does not throw ConcurrentModificationException.
        synchronized (foldersToScan) {
          for (RemoteFile rf : foldersToScan) {
            // Matching is by watched ancestor id, so every queued folder of this linked tree is
            // dropped, not just the root.
            if (rf.getWatchedAncestorId() == remoteFolder.getWatchedAncestorId()) {// it's
              // being
              // recursed.
              foldersToScan.remove(rf);
            }
          }
        }
        // The currentlyScanning check and the wait share the monitor run uses when it clears that
        // field. The scanner's needToCancel then sees folderToCancel, returns early from
        // scanAndModify and calls notifyAll. An interrupt ends the wait and removal proceeds.
        synchronized (scanThread) {
          if (currentlyScanning != null
            && currentlyScanning.getWatchedAncestorId() == remoteFolder.getWatchedAncestorId()) {
            // it's being recursed... let's wait.
            folderToCancel = remoteFolder;
            try {
              scanThread.wait();
            } catch (InterruptedException e) {
            }
          }
        }
        // With deletingAll false, as the removal thread and removePendingWatches pass, the tree is
        // removed as local changes and an upload is forced. With true, the records are deleted
        // from the database.
        if (!deletingAll) {
          log.info("unwatching all the sub files we uploads can be cancelled. Under: "
            + remoteFolder);
          recursivelyRemoveTree(remoteFolder, true);
          SyncManager.getInstance().forceUpload();
        } else {
          log.info("deleting "
            + remoteFolder.getName());
          remoteFolder.deleteAllFromDb();
        }
      }
      if (wfi != null) {
        RemoteFile.removeWatchedAncestor(wfi.getFolderId());
        NativeHelper.refreshFile(wfi.getCachePath());
        wfi.delete();
      }
      // Cleared so needToCancel stops matching once the tree is gone.
      folderToCancel = null;
      return true;
    }
  }

  /**
   * Re-homes a linked folder's tree without deleting it. Like removeFolderCore, it drops queued
   * scans of the tree and waits out a scan in progress. Sync and transfers are paused meanwhile. A
   * positive newWatchedAncestorId recreates the shortcut from the info's path; otherwise the old
   * shortcut record is deleted. Every node is then deflated and given the new ancestor id. The
   * pauses are lifted in finally even if this throws.
   */
  public boolean switchWatchState(RemoteFile remoteFolder,
    long newWatchedAncestorId) {
    synchronized (this) {
      if (remoteFolder != null) {
        log.info("Unwatching watched folder "
          + remoteFolder
          + " since it cannot be found locally.");
        synchronized (foldersToScan) {
          for (RemoteFile rf : foldersToScan) {
            if (rf.getWatchedAncestorId() == remoteFolder.getWatchedAncestorId()) {// it's
              // being
              // recursed.
              foldersToScan.remove(rf);
            }
          }
        }
        synchronized (scanThread) {
          if (currentlyScanning != null
            && currentlyScanning.getWatchedAncestorId() == remoteFolder.getWatchedAncestorId()) {
            // it's being recursed... let's wait.
            folderToCancel = remoteFolder;
            try {
              scanThread.wait();
            } catch (InterruptedException e) {
            }
          }
        }
        try {
          SyncManager.getInstance().setPauseSync(true);
          SyncManager.getInstance().setPauseTransfer(true);
          log.info("unwatching all the sub files we uploads can be cancelled. Under: "
            + remoteFolder);
          if (newWatchedAncestorId > 0) {
            WatchedFolderInfo wfi = WatchedFolderInfo.getByFolderId(remoteFolder.getId());
            if (wfi != null) {
              NativeHelper.createWatchedShortcut(remoteFolder, wfi.getCachePath());
            } else {
              log.error("switching state on watched folder info, but no wfi found");
            }
          } else {
            RemoteFile oldWorkingNode =
              NativeHelper.getWatchedShortcut(remoteFolder);
            if (oldWorkingNode != null && !oldWorkingNode.equals(remoteFolder)) {
              oldWorkingNode.deleteServerTransaction();
            }
          }
          recursivelySafeDeflateTree(remoteFolder, newWatchedAncestorId);
        } finally {
          SyncManager.getInstance().setPauseSync(false);
          SyncManager.getInstance().setPauseTransfer(false);
        }
      }
      folderToCancel = null;
      return true;
    }
  }

  /**
   * True only when the cancel target and the folder being scanned share a watched ancestor id.
   * Example: target 42 and scanning 42 gives true; target 42 and scanning 7 gives false.
   */
  private boolean needToCancel() {
    if (folderToCancel != null
      && folderToCancel.getWatchedAncestorId() == currentlyScanning.getWatchedAncestorId()) {
      return true;
    }
    return false;
  }

  /**
   * Forces a watched folder to be scanned.
   */
  public static void ForceScan(long wfiId) {
    // Clears pending rename-from entries for all watched folders before queueing. The argument is
    // a WatchedFolderInfo id.
    renameFromList.clear();
    getWatcher().addToScanQueue(wfiId);
  }

  /**
   * This is the FolderWatcherCallback method.
   *
   * @param event
   * @param watchedFolderInfoId
   * @param fileFromWatchDir
   * @param newFileFromWatchDir
   */
  public static void FWCallback(int event, long watchedFolderInfoId,
    String fileFromWatchDir, String newFileFromWatchDir) {
    // Callback from the native watcher. It only wraps and queues the event, so handling happens on
    // the listener thread in arrival order.
    WatcherEventInfo watcherEvent =
      new WatcherEventInfo(event, watchedFolderInfoId, fileFromWatchDir,
                           newFileFromWatchDir);
    getWatcher().addToEventQueue(watcherEvent);

  }

  public void addToEventQueue(WatcherEventInfo watchEvent) {
    try {
      // The queue is an unbounded LinkedBlockingQueue, so put does not wait for space.
      events.put(watchEvent);
    } catch (InterruptedException e) {
      log.info("error putting watched info into queue", e);
    }

  }

  /**
   * Rejects empty paths and events for unknown or cancelling watched folders. The relative path is
   * resolved twice: to a remote path under the root's remote path, and to a local file under the
   * info's cache path, such as a/b.txt under that cache directory. The event type then selects the
   * handler.
   */
  private void handleEvent(WatcherEventInfo watchEvent) {

    int event = watchEvent.getEvent();
    String fileFromWatchDir = watchEvent.getPathFromWatchDir();
    String newFileFromWatchDir = watchEvent.getAdditionalParam();
    long watchedFolderInfoId = watchEvent.getWatchedFolderInfoId();
    if (fileFromWatchDir == null || fileFromWatchDir.length() == 0) {
      log.error("Sanity check for empty path failed. ");
      return;
    }
    WatchedFolderInfo wfi =
      WatchedFolderInfo.getById(watchedFolderInfoId);
    if (wfi == null || wfi.getPendingCancel()) {
      log
        .error("Watched folder doesnt exist or is pending cancel"
          + watchedFolderInfoId);
      return;
    }
    long watchParentId = wfi.getFolderId();
    RemoteFile watchParent =
      RemoteFile.getById(watchParentId);
    if (watchParent == null || watchParent.getIsDeleted() || wfi == null) {
      log.error("Watched path was deleted. The relative path was "
        + fileFromWatchDir);
      return;
    }

    fileFromWatchDir = FileUtility.getCleanPath(fileFromWatchDir);
    String fileRemotePath =
      RemoteFile.getRemotePath(watchParent.getRemotePath(), fileFromWatchDir);
    RemoteFile remoteSrc = RemoteFile.getByPath(fileRemotePath);

    File actualFile = new File(wfi.getCachePath(), fileFromWatchDir);

    // FsEvent.Event.getEvent turns the native integer into the enum; anything unmatched reaches
    // the default branch and is logged.
    switch (FsEvent.Event.getEvent(event)) {
    case FILE_ADDED:
      fileAddedOrEdited(remoteSrc, fileRemotePath, actualFile, watchParent.getId());
      break;
    case FILE_REMOVED:
      fileRemoved(remoteSrc, actualFile);
      break;
    case FILE_EDITED:
      // An edit with neither a record nor a local file is ignored. With a local file but no
      // record, it is handled like an add.
      if (remoteSrc == null && !actualFile.exists()) {
        return;
      } else if (remoteSrc == null) {
        log
          .warn("On file edit, but remotefile doesnt'exist for "
            + actualFile.getAbsolutePath());
      }
      fileAddedOrEdited(remoteSrc, fileRemotePath, actualFile, watchParent.getId());
      break;
    // Three cases. If the target is excluded, the source record is removed unless the source was
    // excluded too. If only the source was excluded, it had no record, so the target is added as
    // new. Otherwise it is a real rename.
    case FILE_RENAMED:

      File target = new File(wfi.getCachePath(), newFileFromWatchDir);
      boolean sourceExcluded = wfi.isFileExcluded(actualFile);
      // let's not rename to a file that is excluded
      if (wfi.isFileExcluded(target)) {
        // but let's remove it since it still matches source remote file
        if (!sourceExcluded) {
          fileRemoved(remoteSrc, actualFile);
        }
        return;
      }

      String targetPath =
        RemoteFile.getRemotePath(watchParent.getRemotePath(), newFileFromWatchDir);
      RemoteFile remoteTarget = RemoteFile.getByPath(targetPath);
      if (sourceExcluded) {// if the source was already excluded (new)
        // it doesn't exist server side so we can add it as a new file.
        fileAddedOrEdited(remoteTarget, targetPath, target, watchParent.getId());
      } else {
        fileRenamedAtomic(wfi, fileRemotePath, remoteSrc, actualFile, targetPath, remoteTarget,
                          target);

      }
      break;
    // First half of a split rename; it is stored in renameFromList under its watched folder until
    // the matching new-name event arrives.
    case FILE_RENAMED_OLD:
      fileRenamedOld(wfi, fileRemotePath, remoteSrc, actualFile);
      break;
    case FILE_RENAMED_NEW:
      // Here remoteSrc and actualFile refer to the new name. The entry taken from the queue is the
      // old name paired with this event.
      if (remoteSrc == null && wfi.isFileExcluded(actualFile)) {
        // if source was already excluded (new file) and target
        // file has not renamed yet to a file we care about
        // we should treat as a removed because source
        // doesn't exist server side.
        FileInfo fromFi = renameFromList.containsKey(wfi) ? renameFromList.get(wfi).poll() : null;
        if (fromFi != null) {
          fileRemoved(fromFi.getRemoteFile(), fromFi.getActualFile());
        }
      } else {
        fileRenamedNew(wfi, fileRemotePath, remoteSrc, actualFile);
      }
      break;
    default:
      log
        .error("Unexpected event to process. for " + fileFromWatchDir);

    }
  }

  /**
   * An existing record is refreshed by editCore. Otherwise the local file must exist. A record is
   * created by path, and hasBadPath is called if that fails. addCore then creates the entry. A new
   * directory is queued so a scan picks up its contents, while a new file gets editCore for its
   * size and time.
   */
  private void fileAddedOrEdited(RemoteFile remoteSrc, String filePath, File actualFile,
    long watchedFolderId) {
    if (remoteSrc != null) {
      editCore(remoteSrc, actualFile);
    } else {
      if (!actualFile.exists()) {
        log
          .error("Local file doesn't exist but we're in the add call back for "
            + actualFile.getAbsolutePath());
        return;
      }
      if (null == remoteSrc) {
        remoteSrc = RemoteFile.getByPath(filePath, true);
      }
      if (null == remoteSrc) {
        FileSystemCallback.hasBadPath(filePath);
        log.error("Error: Cannot create file." + "File: " + filePath);
        return;
      }
      RemoteFile createdFile = addCore(remoteSrc, actualFile, filePath, watchedFolderId);
      if (createdFile != null) {
        if (createdFile.getIsDir()) {
          getWatcher().addToScanQueue(createdFile);
        } else {
          editCore(createdFile, actualFile);
        }
      }
    }
  }

  private static RemoteFile addCore(RemoteFile targetRemoteFile, File actualFile,
    long watchedFolderId) {
    return addCore(targetRemoteFile, actualFile, null, watchedFolderId);
  }

  /**
   * Creates or revives a record for a local file. It returns null when the watched folder's info
   * is missing or the file is excluded. A record already in the database is reloaded under its
   * lock with network I/O cancelled. An undeleted record is returned as is, or null if file and
   * directory kinds disagree. A deleted record is revived. Symlinks are stored as files carrying a
   * SYMLINK attribute and size 0.
   */
  private static RemoteFile addCore(RemoteFile targetRemoteFile, File actualFile,
    String localPath, long watchedFolderId) {
    if (targetRemoteFile == null) return null;

    FileLock lock = new FileLock(targetRemoteFile);
    WatchedFolderInfo parentWFI = WatchedFolderInfo.getByFolderId(watchedFolderId);
    if (parentWFI == null) {
      return null;
    }

    if (parentWFI.isFileExcluded(actualFile)) {
      return null;
    }

    try {
      if (targetRemoteFile.existsInDb()) {
        SyncManager.getInstance().cancelNetworkIO(targetRemoteFile);
        lock.acquire();
        targetRemoteFile = targetRemoteFile.reload();

        if (targetRemoteFile == null) {
          if (localPath != null) {
            targetRemoteFile = RemoteFile.getByPath(localPath, true);
          }
          if (localPath == null || targetRemoteFile == null) {
            log.warn("in Add file core, the file is deleted when we tried to scan it in.");
            // Both ways into this branch leave targetRemoteFile null, so null is returned.
            return targetRemoteFile;
          }
        } else if (!targetRemoteFile.getIsDeleted()) {

          if (actualFile.isDirectory() != targetRemoteFile.getIsDir()) {
            log
              .warn("The watched folder and the remotefile internal representation are different");
            return null;
          }
          log.debug("We must be receiving create events out of order: "
            + targetRemoteFile);
          return targetRemoteFile;
        } else {
          targetRemoteFile.setIsDeleted(false);
        }
      }
      // A symlink is recorded as a file even when it points at a directory.
      boolean isSymlink = NativeHelper.isSymlink(actualFile.getAbsolutePath());

      if (isSymlink) {
        targetRemoteFile.setIsDir(false);
      } else {
        targetRemoteFile.setIsDir(actualFile.isDirectory());
      }
      if (targetRemoteFile.createNewFileOrDirFromFW()) {
        if (isSymlink) {
          try {
            String targetSymlink =
              NativeHelper.resolveSymlink(actualFile.getAbsolutePath());
            targetRemoteFile.setExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString(),
                                                  targetSymlink);
            targetRemoteFile.setLocalSize(0);
          } catch (IOException e) {
            log.error("Symlink cannot be resolved" + e);
          }
        }
        targetRemoteFile.setCreationTime(NativeHelper.getCreationTime(actualFile));
        targetRemoteFile.setWatchedAncestorId(watchedFolderId);
        targetRemoteFile.save();
        log.info("Created new file in response to Folder Watching: "
          + targetRemoteFile);
        NativeHelper.refreshFile(targetRemoteFile);
        NativeHelper.reportExternalChanges(targetRemoteFile, Constants.ExternalFsAction.ADDED);
      } else {
        log.info("Error cannot create file "
          + targetRemoteFile.getName());
      }

    } finally {
      lock.release();
      SyncManager.getInstance().resumeNetworkIO(targetRemoteFile);
    }
    return targetRemoteFile;
  }

  /**
   * A missing or already deleted record is taken to mean the delete came from the server.
   * Otherwise the subtree is removed without markLocalChange.
   */
  private static void fileRemoved(RemoteFile remoteSrc, File actualSrc) {
    if (remoteSrc == null || remoteSrc.getIsDeleted()) {
      log
        .info("Delete called on file that is already deleted. Means server delete."
          + actualSrc);
      return;
    }
    recursivelyRemoveTree(remoteSrc, false);
  }

  /**
   * Deletes one record through deleteServer(true) under its lock, with network I/O cancelled
   * around the call. The record is saved and the removal reported only on success. The upload is
   * forced after the lock is released.
   */
  private static void deleteCore(RemoteFile rf) {
    log.info("calling delete from FW on " + rf);
    SyncManager.getInstance().cancelNetworkIO(rf);

    FileLock lock = new FileLock(rf);
    lock.acquire();
    boolean deleted = false;
    try {
      deleted = rf.deleteServer(true);
      log.info("Deleting file: " + rf);
      if (deleted) {
        rf.save();
        NativeHelper.reportExternalChanges(rf, Constants.ExternalFsAction.REMOVED);
      } else {
        log.warn("Failed to delete file: " + rf);
      }
    } finally {
      lock.release();
      SyncManager.getInstance().resumeNetworkIO(rf);
      if (deleted) {
        SyncManager.getInstance().forceUpload();
      }
    }
  }

  /**
   * Refreshes a record from the local file. Nothing is locked when modified time, size and watched
   * ancestor already match; size is ignored for directories and symlinks. Example: recorded time
   * 1000 and size 10 against a file with 1000 and 12 gives a size mismatch, so size 12 is stored
   * and the content closed. For a changed directory, only a never-scanned one is marked locally
   * changed. Locally changed, non-temp records trigger an upload.
   */
  private static void editCore(RemoteFile remoteFile, File actualFile) {
    // Both calls return 0 for a missing file; the exists check comes right after.
    long localLastMod = actualFile.lastModified();
    long localSize = actualFile.length();
    if (!actualFile.exists()) {
      log.info("Attempting to edit a file that no longer exists: " + remoteFile);
      return;
    }
    long watchedAncestorId = -1;

    if (remoteFile == null || remoteFile.getParentFile() == null) {
      log.info("can't find watch parent ancestor");
      return;
    } else {
      // The expected watched ancestor comes from the parent record, so a file moved between linked
      // trees is re-homed below.
      watchedAncestorId = remoteFile.getParentFile().getWatchedAncestorId();
    }
    if (remoteFile.getLocalLastModified() == localLastMod
      && ((remoteFile.getIsDir() || remoteFile.getIsSymlink()) || remoteFile.getLocalSize() == localSize)
      && remoteFile.getWatchedAncestorId() == watchedAncestorId) {
      // last modified the same means we've seen this file before
      // and local file size is the same we ignore this edit
      return;
    }

    /* This could be a local change from a deflate operation. */
    SyncManager.getInstance().cancelNetworkIO(remoteFile);
    FileLock lock = new FileLock(remoteFile);
    lock.acquire();

    long lastmod = localLastMod;
    try {
      remoteFile = remoteFile.reload();
      if (remoteFile == null) {
        return;
      }
      // A directory whose only change is its ancestor is saved and returned at this point.
      if (remoteFile.getWatchedAncestorId() != watchedAncestorId) {
        remoteFile.setWatchedAncestorId(watchedAncestorId);
        if (remoteFile.getIsDir()) {
          remoteFile.save();
          return;
        }
      }
      if (remoteFile.getLocalLastModified() != localLastMod
        || (!remoteFile.getIsDir() && remoteFile.getLocalSize() != localSize)) {
        // files that get added through a folder add event
        // occur in a random order
        if (remoteFile.getIsSymlink()) {
          remoteFile.setLocalSize(0);
          // A negative modified time is replaced with the current time and written back to the
          // file, so the stored and on-disk values agree.
          if (lastmod < 0) {
            log.info("Last modified on " + remoteFile + " was < 0. Setting it to now.");
            lastmod = System.currentTimeMillis();
            actualFile.setLastModified(lastmod);
          }
          remoteFile.setLocalLastModified(lastmod);

          remoteFile.save();
        } else if (!remoteFile.getIsDir()) {
          remoteFile.setLocalSize(localSize);
          // When modifying the contents locally, the requirement
          // to be able to download would have been satisfied, but
          // now there's a new version of the content. ITS
          // INVALID.
          remoteFile.closeContent();
          remoteFile.setLocalLastModified(lastmod);
          remoteFile.save();
        } else {
          // A directory's recorded modified time is not updated here; scanAndModify stamps it. A
          // value of 0 marks a directory that has never been scanned.
          boolean firstAddToScan = remoteFile.getLocalLastModified() == 0;
          remoteFile.setIsLocalChanged(remoteFile.getIsLocalChanged()
            || firstAddToScan);

          if (firstAddToScan) {
            remoteFile.save();
          }
        }
      }
    } finally {
      lock.release();
      SyncManager.getInstance().resumeNetworkIO(remoteFile);
      if (remoteFile != null
        && !remoteFile.isTemp()
        && remoteFile.getIsLocalChanged()) {
        log.info("Edited file in FW : " + remoteFile);
        SyncManager.getInstance().forceUpload();
        NativeHelper.reportExternalChanges(remoteFile, Constants.ExternalFsAction.MODIFIED);
      }
    }
  }

  /*
   * Time: a.txt->b.txt, c.txt->d.txt Events old a.txt, old c.txt, new b.txt,
   * new d.txt
   * 
   * this could also happen: a.txt->b.txt, c.txt->d.txt t1: fileRenamed a.txt ->
   * b.txt t2: fileRenamed c.txt -> d.txt
   * 
   */

  private static void fileRenamedOld(WatchedFolderInfo wfi, String srcFileFromWatchDir,
    RemoteFile remoteSrc, File actualSrc) {

    // Without a record nothing is stored for this old name.
    if (remoteSrc == null) {
      log
        .info("Src file doesn't exist. Rename could have happened from server.");
      return;
    }
    log.info("Renaming from  " + remoteSrc);
    // Entries are kept per watched folder in arrival order.
    FileInfo fi = new FileInfo(actualSrc, srcFileFromWatchDir, remoteSrc);
    if (!renameFromList.containsKey(wfi)) {
      renameFromList.put(wfi, new LinkedList<FileInfo>());
    }
    renameFromList.get(wfi).add(fi);
    return;

  }

  /**
   * Takes the oldest pending old-name entry for the folder. With the sequence old a, old c, new b,
   * new d, this pairs a with b and c with d.
   */
  private void fileRenamedNew(WatchedFolderInfo wfi, String targetFilePath,
    RemoteFile targetFile, File actualTargetFile) {

    FileInfo fromFi = renameFromList.containsKey(wfi) ? renameFromList.get(wfi).poll() : null;
    fileRenamed(wfi, fromFi, actualTargetFile, targetFile, targetFilePath);
  }

  /**
   * A rename reported as one event; the source info is built directly, and stays null when the
   * source has no record.
   */
  private void fileRenamedAtomic(WatchedFolderInfo wfi, String fileRemotePath,
    RemoteFile remoteSrc, File actualSrc, String targetFilePath, RemoteFile remoteTarget,
    File actualTargetFile) {

    FileInfo fromFi = null;
    if (null != remoteSrc) {
      fromFi = new FileInfo(actualSrc, fileRemotePath, remoteSrc);
    }
    fileRenamed(wfi, fromFi, actualTargetFile, remoteTarget, targetFilePath);
  }

  /**
   * Returns when the source is unknown. It does nothing when the target already has a record.
   * Otherwise a target record is created by path and the source is renamed onto it.
   */
  private void fileRenamed(WatchedFolderInfo wfi, FileInfo fromFi, File actualTargetFile,
    RemoteFile remoteTarget, String target) {

    if (!checkExistanceOfRemoteSrcAndTarget(wfi, fromFi, actualTargetFile, remoteTarget, target)) {
      return;
    }
    if (remoteTarget != null) {
      return;
    }

    /* here we ensure that we already have a node for the target. */
    RemoteFile remoteTargetNode = getRemoteTargetByPath(target, fromFi);
    if (null == remoteTargetNode) return;

    performRename(wfi, remoteTargetNode, target, fromFi.getRemoteFile());
  }

  /**
   * The target takes the root's id as watched ancestor before renameToFromFW. If the source record
   * ends up marked deleted, the data now lives under the target path's record, which is queued if
   * it has never been scanned. editCore then refreshes it from the file. An upload is forced only
   * on success.
   */
  private static void performRename(WatchedFolderInfo wfi,
    RemoteFile remoteTarget, String target, RemoteFile remoteSrc) {

    remoteTarget.setWatchedAncestorId(wfi.getFolderId());
    log.info("Moving " + remoteSrc + " to " + remoteTarget);
    log
      .info(String
        .format("Moving %s to %s",
                remoteSrc.getRemotePath(),
                remoteTarget.getRemotePath()));
    boolean success = false;
    SyncManager.getInstance().cancelNetworkIO(remoteSrc);
    try {
      success = remoteSrc.renameToFromFW(remoteTarget, target);
      if (success) {
        RemoteFile newRf = remoteSrc;
        if (remoteSrc.getIsDeleted()) {
          newRf = RemoteFile.getByPath(target);
          getWatcher().conditionalAddToScanQueue(newRf);
        }
        editCore(newRf, newRf.getLocalFile());
        log.debug("uploading: " + newRf);
      } else {
        log.warn("Moving file "
          + remoteSrc.getName()
          + " to "
          + target
          + " failed");
      }
    } finally {
      SyncManager.getInstance().resumeNetworkIO(remoteSrc);
      if (success) {
        SyncManager.getInstance().forceUpload();
      }
    }
  }

  /**
   * Returns true only when a source is known. With no source and no target record, an existing
   * local target is handled as an add. With a target record already present, the event is ignored.
   */
  private boolean checkExistanceOfRemoteSrcAndTarget(WatchedFolderInfo wfi, FileInfo fromFi,
    File actualTargetFile, RemoteFile remoteTarget, String target) {
    if (fromFi == null) {
      if (remoteTarget == null) {
        log.warn("Rename src isn't there, and neither is the target.");
        if (actualTargetFile.exists()) {
          log
            .warn("On rename source doesn't exist, but destination exists.");
          // remoteTarget is null here, so fileAddedOrEdited takes its creation path.
          fileAddedOrEdited(remoteTarget, target, actualTargetFile, wfi.getFolderId());
        }
      } else {
        log
          .info("Rename happened too fast. Source doesn't exist. But target is: "
            + remoteTarget);
      }
      return false;
    } else {
      return true;
    }
  }

  /**
   * Post-order walk: children are handled before their parent. For each node, under its lock with
   * network I/O cancelled, the node is deflated, its local file reset and the new watched ancestor
   * set. With a positive id, the node is re-read through editCore. A failed deflate is logged and
   * the node is still updated.
   */
  private static void recursivelySafeDeflateTree(RemoteFile rf,
    long targetWatchedId) {
    List<RemoteFile> kids = rf.getChildren();
    if (null != kids) {
      for (RemoteFile kid : kids) {
        recursivelySafeDeflateTree(kid, targetWatchedId);
      }
    }
    log
      .debug("deflating since watched folder status has changed. Setting watched folder id to "
        + targetWatchedId
        + " on "
        + rf);
    SyncManager.getInstance().cancelNetworkIO(rf);

    FileLock lock = new FileLock(rf);
    lock.acquire();
    try {
      try {
        rf.deflate(true);
      } catch (IOException e) {
        log.error("could not deflate", e);
      }
      rf.resetLocalFile();

      rf.setWatchedAncestorId(targetWatchedId);
      if (targetWatchedId > 0) {
        editCore(rf, rf.getLocalFile());
      }
      rf.save();
    } finally {
      lock.release();
      SyncManager.getInstance().resumeNetworkIO(rf);
    }
  }

  /**
   * Post-order removal: children are deleted before their parent. With markLocalChange, each
   * node's watched ancestor is voided and its local file reset before deleteCore. The old local
   * path is refreshed afterward.
   */
  private static void recursivelyRemoveTree(RemoteFile dbFile,
    boolean markLocalChange) {
    if (dbFile == null) return;
    List<RemoteFile> kids = dbFile.getChildren();

    if (null != kids) {
      for (RemoteFile kid : kids) {
        recursivelyRemoveTree(kid, markLocalChange);
      }
    }
    log.info("FW: removing " + dbFile + " as a result of delete");
    SyncManager.getInstance().cancelNetworkIO(dbFile);
    FileLock lock = new FileLock(dbFile);
    lock.acquire();
    // Captured before resetLocalFile runs, so the refresh in finally uses the path the record had
    // on entry.
    String filePath = dbFile.getLocalFile().getAbsolutePath();
    try {
      if (markLocalChange) {
        dbFile.voidWatchedAncestorId();
        dbFile.resetLocalFile();
      }
      deleteCore(dbFile);
    } finally {
      if (markLocalChange) {
        NativeHelper.refreshFile(filePath);
      }
      lock.release();
      SyncManager.getInstance().resumeNetworkIO(dbFile);
    }
  }

  /**
   * Creates the target record by its cleaned path. On failure, unless the path is flagged as bad,
   * the source record is removed. The method then returns null.
   */
  private static RemoteFile getRemoteTargetByPath(String target, FileInfo fromFi) {
    RemoteFile remoteTargetNode = RemoteFile.getByPath(FileUtility.getCleanPath(target), true);

    if (null == remoteTargetNode) {
      if (!FileSystemCallback.hasBadPath(target)) {
        log.warn("Couldn't create target of rename. So safe removing source "
          + fromFi.getRemoteFile());
        fileRemoved(fromFi.getRemoteFile(), fromFi.getActualFile());
      }
      log.error("Error: Cannot create file." + " File: " + target);
      return null;
    }
    return remoteTargetNode;
  }

  /**
   * Work item for scanAndModify's breadth-first queue, pairing a local folder with its record.
   */
  private class FolderRemoteFolder {

    private File folder;

    private RemoteFile remoteFolder;

    FolderRemoteFolder(File folder, RemoteFile remoteFolder) {
      this.folder = folder;
      this.remoteFolder = remoteFolder;
    }

    private File getFolder() {
      return folder;
    }

    private RemoteFile getRemoteFolder() {
      return remoteFolder;
    }

  }
}
