package com.elrador.folderwatcher;

import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This singleton class continuously monitors whether the watched folders are
 * available. If not, a watch availability transaction is run and a message
 * may be displayed to the user.
 * 
 */
public class FolderWatcherAvailabilityChecker implements Runnable {
  protected static I18n i18n = I18nFactory.getI18n(FolderWatcherAvailabilityChecker.class, "com.elrador.i18n.Messages");

  /**
   * Created once in the constructor, and a Thread can be started only once, so startUp may be
   * called only once per instance.
   */
  protected Thread availabilityThread = null;
  private static FolderWatcherAvailabilityChecker instance = null;

  /**
   * 2 * 60 * 1000 = 120000 ms pause between two checks.
   */
  private static long AC_SLEEP_TIME = 2 * 60 * 1000; // 2 minutes

  // Is the checker running? Cleared by stop() so the run loop exits.
  private boolean isRunning = false;

  protected static Log log = LogFactory.getLog(FolderWatcherAvailabilityChecker.class);

  private FolderWatcherAvailabilityChecker() {
    availabilityThread = new Thread(this);
  }

  protected static FolderWatcherAvailabilityChecker getInstance() {
    if (instance == null) {
      instance = new FolderWatcherAvailabilityChecker();
    }
    return instance;
  }

  /**
   * Starts up the FolderWatcherAvailabilityChecker thread. Does an initial
   * check for all folders.
   */
  protected void startUp() {
    this.isRunning = true;
    // The first pass runs on the caller's thread before the background thread starts, with
    // startup=true so every available folder is registered natively and scanned.
    this.handleFolderAvailability(true);

    this.availabilityThread.start();
  }

  protected void stop() {
    try {
      // The loop sees the cleared flag only after its current sleep; join waits at most 1 ms, so
      // the thread may still be alive when stop returns.
      isRunning = false;
      availabilityThread.join(1);
    } catch (InterruptedException e) {
      log.error("Thread interrupted.", e);
    }
  }

  /**
   * Continuously checks local folders to see that the watched folders are
   * available on the disk.
   */
  @Override
  public void run() {
    while (this.isRunning) {
      try {
        // Exceptions are caught per pass so one failing check does not end the thread.
        handleFolderAvailability(false);
      } catch (Exception e) {
          log.error("Error while checking folder availability ", e);
      }
      try {
        Thread.sleep(AC_SLEEP_TIME);
      } catch (InterruptedException e) {
          // An interrupt is only logged; the loop continues while isRunning is set.
          log.error("Thread interrupted exception", e);
      }
    }
  }

  /**
   * This method checks if the watched folders are still available on the
   * local system. If not, an appropriate message is displayed on the screen.
   */
  protected void handleFolderAvailability(boolean startup) {
    // Same monitor as addWatchAvailabilityTransaction, so a startup pass and a periodic pass never
    // interleave.
    synchronized (this) {
      for (WatchedFolderInfo wfi : WatchedFolderInfo.getAllWFIs()) {
        File watchedFolder = new File(wfi.getCachePath());
        log.debug("Perform sanity checks on: " + wfi.getCachePath());

        RemoteFile wfiFile = RemoteFile.getById(wfi.getFolderId());

        // If for some reason its RemoteFile is not found,
        // handle it by removing it from actual watched
        if (wfiFile == null) {
          log.info("remotefile correcponding to " + wfi.getCachePath() + " is null. Misleading to user. Need to unwatch.");
          FolderWatcher.getWatcher().removeFolder(wfiFile, new File(wfi.getCachePath()), false);
          continue;
        }

        // If the watched folder doesn't exist on the filesystem, add a proper
        // transaction in the transaction table
        if (!watchedFolder.exists()) {
          log.info("watched folder " + watchedFolder.getAbsolutePath() + " does not exist. Need to handle it.");
          // we want to notify only if it's an actual watched folder or this is
          // the first run
          if (startup || wfiFile.isActualWatchedFolder()) {
            NotificationManager.notifyUser(i18n.tr("Linked folder does not exist"),
                i18n.tr("Linked folder {0} does not exist. Please make sure it is accessible.", watchedFolder.getName()));
          }
          // -2 means the folder has no watched ancestor.
          addWatchAvailabilityTransaction(wfiFile, -2);
        } else {
          // At startup every available folder is scanned; later passes scan only folders whose
          // watch state had to be switched.
          boolean needToScan = startup;

          if (startup) {
            // folder is available, so add it to the native monitoring list
            NativeHelper.addFolder(wfi.getCachePath(), wfi.getId());
            // Mark folder as watched if it isn't already done.
            NativeHelper.createWatchedShortcut(wfiFile, wfi.getCachePath(), true);
          }

          // The watched folder exists on the disk. Need to see that the
          // RemoteFile representing it is an actual watched folder.
          if (!wfiFile.isActualWatchedFolder()) {
            log.info("watched folder " + watchedFolder.getAbsolutePath() + " exists, but " + wfiFile + " is not an actual Watched folder");
            // Passes the folder's own id instead of -2.
            addWatchAvailabilityTransaction(wfiFile, wfi.getFolderId());
            needToScan = true;
          }

          // if needed, bring user data up to the current state by scanning
          if (needToScan) {
            // The RemoteFile is looked up again by id instead of reusing wfiFile.
            FolderWatcher.getWatcher().addToScanQueue(RemoteFile.getById(wfi.getFolderId()));
          }
        }
      }
    }
  }

  /**
   * Switches the watch state of the RemoteFile and puts an appropriate entry in the
   * transaction table.
   * 
   * @param wfiFile
   *          The RemoteFile representing the watched folder.
   * @param watchedAncestorId
   *          The id of a watched ancestor. If the folder doesn't have a
   *          watched ancestor, -2 should be used.
   */
  private boolean addWatchAvailabilityTransaction(RemoteFile wfiFile, long watchedAncestorId) {
    // Stays true when wfiFile is null, since then no operation is attempted.
    boolean success = true;
    synchronized (this) {
      if (wfiFile != null) {
        // Add a WatchAvailabilityOperation in the transaction table
        WatchAvailabilityOperation op = new WatchAvailabilityOperation(wfiFile, watchedAncestorId);
        // The op is saved to the transaction table before it is run.
        op.save();
        success = op.run("Failed checking watch availability");
      }
    }
    return success;
  }

}
