package com.elrador.sync;

import com.elrador.callbacks.OpenStatusPageCallback;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.QuotaException;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.io.ThresholdingManager;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The upload task
 */
public class SyncUploadTask extends SyncTransferTask implements ProgressListener{
  protected static I18n i18n = I18nFactory.getI18n(SyncUploadTask.class, "com.elrador.i18n.Messages");

  private static final int TEMP_UPLOAD_DELAY = 120000;
  private static final long DB_READ_DELAY = 10000;
  /**
   * 500 * 1024 = 512,000 bytes. Smaller files go in bulk requests.
   */
  private static final int BULK_UPLOAD_FILE_SIZE_LIMIT = 500 * 1024;
  /**
   * 2 * 1024 * 1024 = 2,097,152 bytes per bulk request before it is sent.
   */
  private static final int BULK_UPLOAD_BATCH_SIZE_LIMIT = 2 * 1024 * 1024;
  private static final int BULK_UPLOAD_BATCH_NUM = 20;
  private static final long NOTIFICATION_THRESHOLD = 2 * 1024 * 1024;

  /**
   * The thread on which the upload is being executed
   */
  private Thread uploadThread = null;

  /**
   * Cache the db value of the size to upload so we don't need to re-fetch it
   */
  private long lastDbRead;
  /**
   * The last time the size to upload was fetched from the db
   */
  private long lastDbReadTime;

  private static String ANCESTORS = "ancestors";

  private Map<RemoteFile, Long> bytesUploaded;

  public SyncUploadTask() {
    ServerAPI.getInstance().getUploadProgress().addProgressListener(this);
    lastDbRead = 0;
    lastDbReadTime = 0;
    bytesUploaded = new HashMap<RemoteFile, Long>();
  }

  @Override
  public SyncTask.TaskType getType() {
    return SyncTask.TaskType.UPLOAD;
  }

  @Override
  protected int getImmediateDelay() {
    return 4 * 1000;
  }

  @Override
  public void schedule(boolean immediate) {
    SyncManager syncManager = SyncManager.getInstance();
    // A request within the last 7.5 s turns a delayed schedule into an immediate one.
    if (!immediate && syncManager.getLastUploadRequest() > (System.currentTimeMillis() - 7500)) {
      immediate = true;
    }
    super.schedule(immediate);
  }

  @Override
  public String getStatus(boolean help) {
    if (SyncManager.getInstance().isTransferPausedOrFinished()) {
      return null;
    }

    // No status once every file is done or nothing is counted.
    if (completed != total && total > 0) {
      if (help) {
        return i18n.trn("{0} file left to upload", "{0} files left to upload",
                        total, new Long(total));
      }
      else {
        return i18n.trn("Uploading {0} file", "Uploading {0} files", total, total) + "..";
      }
    }

    return null;
  }

  @Override
  public void runTask() throws Exception {
    // An upload is already running 
    if (uploadThread != null) {
      return;
    }

    SafeRunnable worker = new SafeRunnable() {
      @Override
      public void safeRun() {
        try {
          log.debug("Looking for files to upload");

          // Notify the user if they have got a lot of data to upload.
          if (!UISettings.getFirstUploadNotificationShown() && 
              getBytesLeft() > NOTIFICATION_THRESHOLD) {
            NotificationManager.notifyUser(
                i18n.tr("Uploading files"),
                i18n.tr("We are now uploading your files to {0}.  You will see " +
                        "the {0} icon animate while transfers are in progress.",
                    GeneralConfig.getBrandName()),
                new OpenStatusPageCallback());
            UISettings.setFirstUploadNotificationShown();
          }

          uploadLocalFiles();
          runComplete();

          // Notify the user when there is no more to upload.
          if (UISettings.getFirstUploadNotificationShown() &&
              !UISettings.getFirstUploadFinishedNotificationShown() &&
              getBytesLeft() == 0) {
            NotificationManager.notifyUser(
                i18n.tr("Upload complete!"),
                i18n.tr("Awesome!  You can now access your files anywhere using {0}.",
                    GeneralConfig.getBrandName()),
                new OpenZDriveCallback());
            UISettings.setFirstUploadFinishedNotificationShown();
          }
        } catch (Exception e) {
          log.error("Error in UploadTask", e);
          // Only failures that escape the upload code are counted here.
          numTries++;
        } finally {
          log.info("Done with uploading batch");
          uploadThread = null;
          schedule();
        }
      }
    };

    // Run the upload in a different thread
    uploadThread = new Thread(worker, "SyncUpload");
    uploadThread.setDaemon(true);
    uploadThread.start();
  }

  @Override
  protected long getBytesLeft() {
    // Update the cache if it's stale
    if (lastDbReadTime < System.currentTimeMillis() - DB_READ_DELAY) {
      lastDbRead = DBServer.getInstance().read(
          CountData.class,
          SQL.GET_SIZE_TO_UPLOAD.prepared(),
          "Error getting upload count",
          System.currentTimeMillis()).getCount();
      lastDbReadTime = System.currentTimeMillis();
    }

    long outstandingBytes = 0;
    // Update bytes left to upload based on last upload progress
    for (Long bytes : bytesUploaded.values()) {
      outstandingBytes += bytes;
    }

    // The cached database total minus bytes already sent for in-flight files. For example,
    // 5,000,000 queued with 1,200,000 sent gives 3,800,000.
    return lastDbRead - outstandingBytes;
  }

  @Override
  protected long getSpeed() {
    return SpeedManager.currentUploadSpeed();    
  }

  /**
   * Will upload local updates to be processed by the server
   * @throws ServerOfflineException
   */
  private void uploadLocalFiles() throws ServerOfflineException {
    SyncManager syncManager = SyncManager.getInstance();

    if (syncManager.isTransferPausedOrFinished()) {
      return;
    }

    // A zero count returns before the finally below, so no follow-up upload is forced.
    total = RemoteFile.getLocalChangeCount(System.currentTimeMillis());
    if (total == 0) {
      // No files to upload
      return;
    }

    /**
     * If there are any files that we don't need to upload, just unset isLocalChanged
     * Weird /permissions files may fall in this category.
     */
    unsetIgnoredFiles(true);
    unsetIgnoredFiles(false);

    completed = 0;

    try {
      // Three passes in a fixed order: urgent content changes, then all local changes, then the
      // remaining content changes.
      uploadFiles(true, true);
      uploadFiles(false, false);
      uploadFiles(true, false);
    } finally {
      // Anything still counted asks for another upload run. The early returns above this try skip
      // this step.
      if (total > 0) {
        syncManager.forceUpload();
      }

      total = 0;
      completed = 0;
      dispatchComplete();

      syncManager.reportActivity(false, 0);
    }
  }

  /**
   * Will do the work of uploading a file to the server
   * @param file The file to upload
   * @return false if the upload failed or has to wait, true otherwise
   * @throws com.elrador.exceptions.ServerOfflineException
   */
  private boolean uploadSingleFile(RemoteFile file) throws ServerOfflineException, QuotaException {
    ServerAPI serverApi = ServerAPI.getInstance();
    SyncManager syncManager = SyncManager.getInstance();

    Map result;
    boolean isTracked = true;

    // Make sure the parent has been uploaded
    RemoteFile parentFile = file.getParentFile();
    // Without a parent the file cannot be placed on the server. It is marked synced, and only the
    // root is expected here.
    if (parentFile == null) {
      // Nothing we can do for the parent

      // Mark this file as sync'd so as to not mess up other stuff
      file.setIsLocalChanged(false);
      file.setIsLocalContentChanged(false);
      file.save();
      if (!file.isRoot()) {
        log.warn("Parent is null during upload for: " + file.toString());
      }
      return true;
    }

    // Check for content size limits
    if (!Quota.allowFileSize(file.getLocalSize())) {
      // Mark this file as sync'd so as to not mess up other stuff
      file.setIsLocalChanged(false);
      file.setIsLocalContentChanged(false);
      file.save();
      return true;
    }

    boolean fileReady = isFileReady(file, false);
    try {
      if (fileReady) {
        if (file.getIsDeleted()) {
          if (!parentFile.getIsDeleted()) {
            log.info("Deleting file on server: "+file+ " id : "+file.getId()+file.getIsDeleted());
            log.debug("File's parent's last modified "+parentFile.getLocalLastModified());
            boolean deleted = serverApi.delete(file);
            if (deleted){
              // Watched children keep their local copy. Database rows go only after both the
              // server delete and any local delete succeed.
              if (!file.isWatchedChild()){
                deleted = file.deleteLocal(false);
              }
              if (deleted){
                file.deleteAllFromDb();
              }
            }
          }
        } else if (file.shouldIgnore()) {
          log.debug("file "+file+" should be ignored, setting all its children to not changed");
          file.setLocalChangedOnAllChildren(false);
        } else {
          log.info("Uploading file. File:\t " + file.getRemotePath());
          // Changed content with a non-zero size but no local file means a bad state. Returning
          // false here still passes the file to ThresholdingManager.
          if (!file.getLocalFile().exists() && file.getIsLocalContentChanged() &&
              file.getLocalSize() > 0) {
            // File disappeared. Do nothing.
            log.error("Uploading:Local file does not exist. Bad file state. File: " + file.getRemotePath());
            return false;
          }
          try {
            Quota.getQuota().showUpsellWhenNecessary();
            if (!Quota.hasSpaceLeft()) {
              log.info("cannot create file since no space left in quota for file: "+this);
              return false;
            }

            if (file.getIsDir()) {
              syncManager.reportActivity(false, 1);
              result = serverApi.putFolder(file);
            }
            else {
              try {
                // Mark the file as in-progress
                bytesUploaded.put(file, new Long(0));

                syncManager.reportActivity(false, 1);
                result = serverApi.putFile(file);
              } catch (RemoteServerException e) {
                if (file.isWatchedChild() && file.getLocalFile() != null &&
                    NativeHelper.isSymlink(file.getLocalFile().getAbsolutePath())) {
                  // autocorrect. Just in case we missed a file system callback for symlink
                  log.info("Autocorrecting old symlink state");
                  file.setLocalSize(0);
                  String target = NativeHelper.resolveSymlink(file.getLocalFile().getAbsolutePath());
                  file.setExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString(), target);
                  file.save();
                } else if (e.errorCode() == 400) {
                  // The server is angry that we sent the wrong digest
                  log.warn("Digest mismatch on server, local digest: " +
                      file.getLocalDigest() + " for: " + file);
                  file.setLocalDigest("");
                  file.save();
                }
                // Rethrown after the local fix-up. The outer catch returns false and the file is
                // still passed to ThresholdingManager.
                throw e;
              } finally {
                // Remove the file from the in-progress list
                bytesUploaded.remove(file);
              }
            }

            if (result != null) {
              if (APIHelper.getBooleanValue(result, ServerAPI.NOT_READY, false)) {
                // The server isn't ready so we should reupload
                syncManager.forceUpload();
                // Not-ready responses are retried through a forced upload, without thresholding.
                isTracked = false;
                return false;
              }
              else {
                List ancestors = (List) result.get(ANCESTORS);
                int level = APIHelper.getIntValue(result, ServerAPI.LEVEL, -1);
                // With a positive level, the ancestors must be applied first. Otherwise the file
                // is retried later and its attributes are not applied.
                if (level > 0) {
                  // If we will receive ancestors then wait until we get them to process the file
                  if (!file.updateAncestors(ancestors, level)) {
                    isTracked = false;
                    log.warn("[Single] Couldn't update all the ancestors of " + file
                          + ". Skipping applying attributes");
                    log.warn("Ancestor level: " + level +", info: " + ancestors);

                    // Mark isTracked as false so that we will retry this file later
                    return false;
                  }
                }

                file.finishServerUpload();
                // Folders carry their attributes in the top-level result, files under file_info.
                Map attrs = file.getIsDir() ? result : APIHelper.getMap(result, "file_info", null);
                if (attrs == null || attrs.isEmpty()) {
                  log.warn("[Single] Clearing out isLocalChanged when no info has been returned. " + file);
                }
                if (attrs != null) {
                  file.updateAttributesAndSave(attrs, false);
                } else {
                  file.save();
                }
              }
            }

            log.info("Successfully uploaded file. File: " + file.getRemotePath()
                + file.getPhysicalPath());
          } catch (Exception e) {
            // Don't threshold the file if the server is offline
            if (e instanceof ServerOfflineException) {
              isTracked = false;
            }
            throw e;
          }
        }
      }
      else {
        /*
         * If the file isn't ready either because it's not existing
         * or been edited after we read from the db or otherwise,
         * don't upload as we don't want to upload bad data (and cause a partial file).
         */
        if (parentFile.isOnServer() || parentFile.getIsLocalContentOrMetadataChanged() ||
            parentFile.isRoot()) {
          // The issue is with this file. Reschedule so we don't get stuck on this one
          syncManager.forceUpload(true);
          isTracked = false;
          return false;
        } else {
          // The issue is with the parent (parent probably doesn't exist)
          log.info("parentFile is not on server && parentFile is not localChanged for " + file + " and parent: " + parentFile);
          file.setIsLocalChanged(false);
          file.setIsLocalContentChanged(false);
          file.save();
        }
      }
      return true;
    } catch (Exception e) {
      if (e instanceof ServerOfflineException) {
        // Fail silently if the server can't be reached
        // 'server offline' notification will be shown to the user
        log.debug("Server is offline");
        throw (ServerOfflineException) e;
      }

      if (e instanceof QuotaException) {
        log.info("Not enough space on the server");
        throw (QuotaException) e;
      }

      if (file != null) {
        // Only log the error if file isn't null
        log.error("Failed to upload file. File: " + file.getRemotePath(), e);
      }
      return false;
    } finally {
      // Runs on success and on handled failures alike. Only paths that set isTracked to false
      // (server not ready, ancestors missing, offline, file not ready) skip it.
      if (isTracked) {
        ThresholdingManager.didUpload(file);
      }
    }
  }

  /**
   * Uploads a list of files using a single batched request
   * @param localChanges the files to upload
   * @return the id of the last file in the list
   */
  private long uploadBatch(List<RemoteFile> localChanges) throws ServerOfflineException {
    if (localChanges == null || localChanges.size() == 0) {
      return 0;
    }

    Quota.getQuota().showUpsellWhenNecessary();
    if (!Quota.hasSpaceLeft()) {
      log.info("cannot create file since no space left in quota for file: " + this);
      return 0;
    }

    List<FileLock> locks = new ArrayList<FileLock>();
    Map<Long, RemoteFile> filesById = new HashMap<Long, RemoteFile>();
    List<RemoteFile> bulkFiles = new ArrayList<RemoteFile>();
    RemoteFile progressFile = null;

    long lastId = 0;
    try {
      for (RemoteFile file : localChanges) {
        if (file == null) {
          continue;
        }

        // Lock the file for processing
        FileLock lock = new FileLock(file);
        // Locks are held for the whole bulk call and released in finally.
        lock.acquire();
        locks.add(lock);

        // Reload the file now that it is locked
        RemoteFile reloadedFile = file.reload();
        // Reloaded under the lock; files that no longer qualify are skipped but stay locked until
        // the finally block.
        if (reloadedFile != null && shouldBulkUpload(reloadedFile)) {
          bulkFiles.add(reloadedFile);

          if (!reloadedFile.isOnServer()) {
            reloadedFile.setRemoteId(-3L);
            reloadedFile.save();
          }

          // Add the file to the map for lookup after the bulk call
          filesById.put(reloadedFile.getId(), reloadedFile);

          // Just set the current upload progress to the first file
          if (progressFile == null) {
            progressFile = reloadedFile;
          }
        }
      }

      // Remember which file we processed last for the next batch
      lastId = localChanges.get(localChanges.size()-1).getId();

      if (progressFile != null) {
        ServerAPI.getInstance().getUploadProgress().setCurrentFile(progressFile);
        ServerAPI.getInstance().getUploadProgress().dispatchProgress(
            0, progressFile.getLocalSize());
      }

      if (bulkFiles.isEmpty()) {
        return lastId;
      }

      // Process the batch using a single server call
      SyncManager syncManager = SyncManager.getInstance();
      syncManager.reportActivity(false, 1);
      Map results = ServerAPI.getInstance().updateMulti(bulkFiles);
      syncManager.reportActivity(false, 0);

      // Process the batch results
      List<Map> fileDataArray = null;
      if (results != null) {
        fileDataArray = (List<Map>)results.get("file_data");
      }
      if (fileDataArray == null) {
        log.error("Server returned null file_data");
        return lastId;
      }

      for (Map fileData : fileDataArray) {
        boolean isTracked = true;

        // Find the actual file from the results
        long fileId = APIHelper.getLongValue(fileData, "context", -1);
        if (fileId == -1) {
          log.error("Empty context received for: " + fileData.toString());
          continue;
        }
        RemoteFile file = filesById.remove(fileId);

        Map fileInfo = APIHelper.getMap(fileData, "file_info", null);
        try {
          // Check if the server is ready to accept the file
          boolean notReady = APIHelper.getBooleanValue(fileData, ServerAPI.NOT_READY, false);
          // This file was already removed from filesById, so it is neither thresholded nor marked
          // done by the leftover loop below. It stays locally changed for a later run.
          if (notReady) {
            // The server isn't ready so don't process the rest
            isTracked = false;
            continue;
          }

          // Apply the new attribute values
          int status = APIHelper.getIntValue(fileData, "status", -1);
          switch(status) {
          case 403:
            {
              String errMsg = i18n.tr("You do not have permission to save {0} in {1}",
                  file.getName(), file.getParentFile().getName());
              NotificationManager.notifyUser(i18n.tr("Could not save file"), errMsg);
              // An empty info map still lets the file be finished below, so it stops being
              // retried, but no attributes are applied.
              fileInfo = new HashMap();
            }
            break;
          case 507:
            // Propagates to the outer catch, which passes every file of the batch to
            // ThresholdingManager and returns lastId.
            throw new QuotaException("Insufficient quota");
          case 400:
            // The server is angry that we sent the wrong digest
            log.warn("Digest mismatch on server, local digest: " +
                file.getLocalDigest() + " for: " + file);
            file.setLocalDigest("");
            file.save();
            break;
          case 200:
              // Everything is ok
              break;
            default:
              log.warn("File was not successfully uploaded: " + file + ", status: " + status);
              break;
          }

          List ancestors = (List) fileData.get(ANCESTORS);
          int level = APIHelper.getIntValue(fileData, ServerAPI.LEVEL, -1);
          if (!file.updateAncestors(ancestors, level)) {
            isTracked = false;
            log.warn("[Multi] Couldn't update all the ancestors of " + file
                  + ". Skipping applying attributes");
            log.warn("Ancestor level: " + level +", info: " + ancestors);
            continue;
          }

          if (fileInfo != null) {
            if (fileInfo.isEmpty()) {
              log.warn("[Multi] Clearing out isLocalChanged when no info has been returned " + file);
            }

            log.info("Successfully uploaded: " + file);
            file.finishServerUpload();
            file.updateAttributesAndSave(fileInfo, false);
          }
        } finally {
          if (isTracked) {
            ThresholdingManager.didUpload(file);
          }
        }
      }

      // If we have any leftover files then they didn't need to be uploaded
      // so just mark them as done
      for (RemoteFile file : filesById.values()) {
        log.info("File didn't need to be uploaded, marking as done: " + file);
        ThresholdingManager.didUpload(file);
        log.warn("[Multi] Did not get server info at all, but marking as done");
        file.finishServerUpload();
        file.save();
      }

      // Lowered by the number of files sent, whatever each file's status was.
      total -= bulkFiles.size();

      return lastId;
    } catch (Exception e) {
      if (e instanceof ServerOfflineException) {
        // Offline errors skip thresholding and go to the caller; locks are still released in
        // finally.
        throw (ServerOfflineException) e;
      }
      log.error("Error while uploading batch", e);
      for (RemoteFile file : bulkFiles) {
        log.info("Thresholding file because of error: " + file);
        ThresholdingManager.didUpload(file);
      }
      return lastId;
    } finally {
      ServerAPI.getInstance().getUploadProgress().dispatchComplete();

      for (FileLock lock : locks) {
        lock.release();
      }
    }
  }

  /**
   * Determines if the file is ready to upload.
   * There may be multiple reasons that will force us to wait before uploading:
   *  File's last modified has changed since we last read it from a DB.
   *  Parent's last modified has changed since local deletion.
   * @param file File we are checking
   * @param fromChild True if we entered here from child, in order to avoid recursion
   * @return true if everything is good.
   */
  private boolean isFileReady(RemoteFile file, boolean fromChild) {
    if (file == null || file.shouldIgnore()) {
      return true;
    }
    if (file.hasUploadAfter()) {
      // If this file depends on another file to upload before uploading this one,
      // let's wait until they upload
      file.setThrottlingAfterDependency();
      // Readiness is refused while another upload must go first.
      return false;
    }
    RemoteFile parent = file.getParentFile();
    if (parent == null) {
      // Nothing to wait for without a parent
      return true;
    }
    if (parent.getIsDeleted()) {
      // Parent is deleted , we do not want to upload stuff in the deleted folder
      return false;
    }
    // Deleted files and empty new files do not depend on their own timestamp, so readiness comes
    // from the parent. fromChild stops the ancestor check for new folders on that path.
    if (file.getIsDeleted() || (!file.getIsDir() && !file.isOnServer() && file.getLocalSize() == 0L)) {
      // File is deleted or points to a shortcut or empty file, check parent
      return isFileReady(parent, true);
    } else {
      // The file exists

      if (!fromChild && file.getIsDir() && RemoteFile.getIsAncestorLocalChanged(parent)) {
        // We want to wait for any ancestors that have been edited before uploading a new dir
        // We skip the check for children since we know that they can be uploaded already
        return false;
      }

      long fileModifiedTime = file.getLocalLastModified();
      // Ready only when the last local change is at least 1000 ms old, so a file still being
      // written is not sent. For example, modified at 10,000 and checked at 10,500 gives not
      // ready, and at 11,000 ready. A modification time later than now also counts as ready, so a
      // future timestamp cannot hold the file back forever.
      return (fileModifiedTime + 1000 <= System.currentTimeMillis()) ||
        (fileModifiedTime >= System.currentTimeMillis());
    }
  }

  /**
   * Iterates through files that are localChanged and checks if we should ignore them.
   */
  private void unsetIgnoredFiles(boolean contentOnly) {
    long lastId = RemoteFile.MIN_ID;
    SyncManager syncManager = SyncManager.getInstance();

    while (!syncManager.isTransferPausedOrFinished()) {
      List localChanged =
          RemoteFile.getLocalChanged(contentOnly, System.currentTimeMillis(), lastId, 300);

      if (localChanged.size() == 0) {
        // No more local changes
        break;
      }

      for (Object entry : localChanged) {
        RemoteFile file = (RemoteFile) entry;
        lastId = file.getId();

        boolean shouldIgnore = file.shouldIgnoreRecursive();
        // Only ignored files, or temp files with no upload time set yet (0), are handled.
        // Everything else is left for the upload passes.
        if (!(shouldIgnore ||
            // check temp also.
            (file.isTemp() && file.getNextUploadTime() == 0)))
          continue;

        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
          if (shouldIgnore) {
            log.debug("file "+file+" is a file we should ignore, setting all its children to not changed");
            file.setLocalChangedOnAllChildren(false);
          } else if (file.isTemp()) {
            // schedule it for upload in later period of time.
            log.debug("file " + file + " is a temp file, we'll upload later");

            // Not using file.setNextUploadTime, because we want to do it for all sub children.
            RemoteTreeWalker tw = new RemoteTreeWalker() {
              @Override public void processFile(RemoteFile child) {
                // Delays the temp tree by 120,000 ms (2 minutes). Each child gets a time set, so
                // the check above skips them next time.
                child.setNextUploadTime( System.currentTimeMillis() + TEMP_UPLOAD_DELAY );
                child.save();
              }
            };
            tw.walk(file, true/*files*/, true/*folders*/);
          }
        } finally {
          lock.release();
        }
      }
    }
  }

  /**
   * Iterates through batches of local files and uploads them
   */
  private void uploadFiles(boolean contentOnly, boolean urgentOnly) throws ServerOfflineException {
    if (!contentOnly) {
      total = RemoteFile.getLocalFileChangeCount(System.currentTimeMillis());
    }
    completed = 0;

    long lastId = RemoteFile.MIN_ID;
    SyncManager syncManager = SyncManager.getInstance();

    Set<Long> seenIds = new HashSet<Long>();

    while (!syncManager.isTransferPausedOrFinished()) {
      if (com.elrador.filesystem.StreamerManager.getInstance().numCurrentlyStreaming() == 0) {
        SpeedManager.doCleanPing();
      }
      long startTime = System.currentTimeMillis();
      List localChanges =
          RemoteFile.getLocalChanged(contentOnly, startTime, lastId, 300, urgentOnly);
      // Recounted every page, since changes keep arriving during the pass.
      if (!contentOnly) {
        // Part of continually adjusting the count
        total = RemoteFile.getLocalFileChangeCount(startTime);
      }
      if (localChanges.size() == 0) {
        break;
      }

      for (RemoteFile f : (List<RemoteFile>)localChanges) {
        // seenIds holds only the previous page's ids. If any of them comes back, the paging has
        // not moved on, so the whole pass ends (return, not break) rather than looping over the
        // same page.
        if (seenIds.contains(f.getId())) {
          // We have already processed this batch so move on
          return;
        }
      }
      seenIds.clear();
      long bulkBatchSize = 0;
      List<RemoteFile> bulkBatch = new ArrayList<RemoteFile>();

      for (Object entry : localChanges) {
        RemoteFile file = (RemoteFile) entry;
        seenIds.add(file.getId());

        if (FileLock.isLocked(file)) {
          log.info("Skipping locked file: " + file);
          continue;
        }

        boolean thresholdFile = false;

        // Check if the local file exists
        try {
          boolean exists = true;
          // Existence is checked only for non-deleted files with changed, non-empty content.
          if (!file.getIsDeleted() && file.getIsLocalContentChanged() && file.getLocalSize() > 0) {
            exists = StreamingRandomAccessFile.exists(file);
          }
          thresholdFile = !exists;
        } catch (Exception e) {
          log.error("error checking to see if the local file exists for " + file, e);
          // Don't upload deflated or bad files
          thresholdFile = true;
        } finally {
          // The continue in finally skips the file after it is thresholded, whether the check
          // failed or threw.
          if (thresholdFile) {
            ThresholdingManager.didUpload(file);
            continue;
          }
        }

        if (syncManager.shouldStopOperation(file)) {
          log.info("IOCancelled on file: " + file);
          // A cancelled file is pushed back by 4 s instead of being uploaded now.
          file.setNextUploadTime(System.currentTimeMillis() + 4*1000);
          file.save();
          continue;
        }

        // The limits are checked before the next file is added. A batch never exceeds 20 files,
        // but its size can pass the 2 MiB limit by up to one small file. For example, 2,000,000
        // bytes plus one 500,000-byte file gives 2,500,000 bytes before the flush.
        if (bulkBatchSize > BULK_UPLOAD_BATCH_SIZE_LIMIT ||
            bulkBatch.size() >= BULK_UPLOAD_BATCH_NUM) {
          uploadBatch(bulkBatch);
          bulkBatch.clear();
          bulkBatchSize = 0;
        }

        if (shouldBulkUpload(file)) {
          bulkBatch.add(file);
          bulkBatchSize += file.getLocalSize();
          continue;
        } else {
          if (!file.getIsDir()) {
              this.setCurrentFile(file);
              this.dispatchProgress(total);
          }
          FileLock lock = new FileLock(file);
          lock.acquire();
          try {
            // Refresh the file after acquiring the lock.
            // File might have been de-flated meanwhile or its
            // local changed state might have been updated.
            file = file.reload();
            // The state may have changed before the lock was taken. The finally block still
            // releases the lock on continue.
            if (file == null || !file.getIsLocalChanged()) {
              continue;
            }

            if (file.isDeflatedEdit()) {
              // Lazy-fetch the file for upload if there are no other local changes pending
              // Add a 'wait' time so that it's added to the download queue after other items
              file.setNextUploadTime(System.currentTimeMillis() + 7500);
              file.save();
              StreamerManager.getInstance().fetchFile(file);
              // Even though we haven't completed the 'upload' we pushed it out of the queue
              total--;
              continue;
            } else if (uploadSingleFile(file) && !file.getIsDir()) {
              total--;
            }
          } catch (QuotaException e) {
            // We sync because we have updated quota information,
            // but only if the file fits in the storage left
            Quota quota = Quota.getQuota();
            // A full sync is worth it only if this file would fit in the space left.
            if (quota.getStorageLeft() > file.getLatestSize()) {
              SyncManager.getInstance().forceSync();
            }
          } catch (Exception e) {
            // Catch anything else
            log.error("Can't upload due to : ", e);
          } finally {
            lock.release();
          }
        }

        // If we have begun ignoring then stop
        if (syncManager.isTransferPausedOrFinished()) {
          break;
        }
      }

      // Sends whatever is left from this page; an empty list returns at once.
      uploadBatch(bulkBatch);
      lastId = ((RemoteFile) localChanges.get(localChanges.size() - 1)).getId();
    }
  }

  public void currentFileChanged (RemoteFile file) {
    // Nothing to do
  }

  public void progressUpdate(RemoteFile file, long bytesRead, long totalBytes) {
    // If it's still being uploaded we need to continue showing the queue
    bytesUploaded.put(file, new Long(bytesRead));
    dispatchProgress(completed, total);
  }

  public void progressComplete(RemoteFile file) {
    // Finished upload. Need to stop waiting for this one
    bytesUploaded.remove(file);
    lastDbReadTime = 0;

    dispatchComplete();
  }

  private boolean shouldBulkUpload(RemoteFile file) {
    // Only small new files qualify: under 512,000 bytes, not folders, not deleted, ready and still
    // changed.
    return (!file.isDeflatedEdit() &&
            !file.isOnServer() &&
            file.getLocalSize() < BULK_UPLOAD_FILE_SIZE_LIMIT &&
            !file.getIsDir() &&
            isFileReady(file, false) &&
            !file.getIsDeleted() &&
            !file.shouldIgnoreRecursive() &&
            file.getIsLocalChanged());
  }
}
