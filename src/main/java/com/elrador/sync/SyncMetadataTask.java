/*
 * Pulls metadata changes from the server in pages and applies them to the local file database,
 * then resolves deletions and permission changes. getServerChanges calls getChanged repeatedly and
 * passes each file change to processFileChanges. A change whose parent is not yet known is saved
 * as a delayed FILE record and retried after paging ends. Chunk data for a file that is not yet
 * present is saved as a delayed CHUNK record and applied after those retries. Three lists filled
 * during processing (folders with server child names, direct deletions and permission changes) are
 * resolved together in one transaction. Removing an orphan sets hasOrphans, which forces a full
 * resync on the next run.
 */
package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.InvalidTokenException;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.SyncPausedException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.file.SpecialFile;
import com.elrador.filesystem.Chunk;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.ZumoUI;
import com.elrador.update.AutoUpdater;
import com.elrador.util.APIHelper;
import com.elrador.util.APINotification;
import com.elrador.util.FileUtility;
import com.elrador.util.LogUtil;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncMetadataTask extends SyncTask {
    
    /**
     * One minute in milliseconds (1000 * 60 = 60000). resolveChildrenDelete keeps any child whose
     * server last-modified time plus this margin is later than its parent's, so children changed
     * close to the parent's own change are not deleted.
     */
    private static final long CHILD_DELETE_GRACE = 1000 * 60; 

    /**
     * Becomes true only after a run has processed at least METADATA_BATCH_SIZE changes, so
     * getStatus reports progress only for large syncs. It is reset in the finally block of
     * getServerChanges.
     */
    private boolean isSyncing = false;

    /**
     * Set by processFileChanges whenever it removes an orphaned subtree. It is cleared at the
     * start of each getServerChanges call, and again after the finally block has forced a resync.
     */
    private boolean hasOrphans = false;

    /**
     * Copied from SyncInfo at the start of each run. While it is true, processFileChanges skips
     * its orphan checks and resolveDirectDelete deletes without looking for an orphaned parent.
     */
    private boolean firstSync = true;

    /**
     * To define a batch size of metadata records sent.
     */
    protected static final int METADATA_BATCH_SIZE = 300;

    protected static I18n i18n = I18nFactory.getI18n(SyncMetadataTask.class,
            "com.elrador.i18n.Messages");

    @Override
    public TaskType getType() {
        return TaskType.SYNC_METADATA;
    }

    @Override
    public String getStatus(boolean extended) {
        // Returns text only when an extended status is asked for during a large sync. In every
        // other case it returns null.
        if (isSyncing && extended) {
            return i18n.tr("Loading folder structure");
        }
        return null;
    }

    @Override
    public void runTask() throws Exception {
        try {
            // runComplete is reached only if getServerChanges returns normally. getServerChanges
            // handles some exceptions itself, but a RemoteServerException or IOException
            // propagates and skips runComplete, while pushLogs still runs.
            getServerChanges();
            runComplete();
        } finally {
            pushLogs();
        }
    }

    /**
     * Invokes API calls to process server-initiated changes. Deletions are
     * processed at the end.
     * 
     * @throws RemoteServerException
     * @throws IOException
     */
    private void getServerChanges() throws RemoteServerException, IOException {
        // This return comes before the try block, so neither dispatchComplete nor the notification
        // display runs for a paused sync.
        if(SyncManager.getInstance().isSyncPaused()){
            return;
        }
        SyncManager.getInstance().resetRequestedSync();
        SyncInfo syncInfo = SyncInfo.getInstance();
        // Read once per run and used by processFileChanges and resolveDirectDelete to decide
        // whether orphan checks apply.
        firstSync = syncInfo.firstSync();
        long startTime = System.currentTimeMillis();
        // lastId is the paging cursor. Zero means no page has been read yet, and a page that
        // returns last_id 0 or none ends paging. lastSync stays -1 unless the first page carries
        // last_sync, and only a value other than -1 is stored at the end.
        long lastId = 0;
        long lastSync = -1;
        // The share_paging cursor from the previous page. It is null for the first request and
        // whenever the server leaves it out.
        String lastPagedShare = null;
        int processed = 0;
        Map<String, Object> result = null;
        ServerAPI api = ServerAPI.getInstance();
        // Folders together with the child names the server reports for them
        List<RemoteFileWithChildren> folderChildren = new ArrayList<RemoteFileWithChildren>();
        // Folders whose permissions changed
        List<RemoteFile> permChanges = new ArrayList<RemoteFile>();
        // List of RemoteFiles setting as deleted
        List<RemoteFile> directDeletions = new ArrayList<RemoteFile>();
        // Delayed records left by earlier runs are discarded, so each run rebuilds them only from
        // the pages it fetches.
        DelayedSyncInfo.deleteAll();
        hasOrphans = false;
        try {
            List<Map<String, Object>> changes;
            do {
                // Every page is requested with the same stored last-synced time. Only lastId and
                // lastPagedShare move forward from one page to the next.
                result = api.getChanged(syncInfo.getLastSynced(), lastId, lastPagedShare,
                        METADATA_BATCH_SIZE);
                // A null page stops paging. After the loop, the result == null check then returns
                // without retrying delayed records, resolving deletions or saving the timestamp.
                if (result == null) {
                    Quota.verify();
                    break;
                }
                // Quota data and last_sync are read only from the first page, while lastId is
                // still 0.
                if (lastId == 0) {
                    if (result.containsKey("quota")) {
                        Quota.setQuotaData((Map<String, Object>) result.get("quota"));
                        Quota.getQuota().showUpsellWhenNecessary();
                        // The tray refresh is posted through ZumoUI.asyncExec instead of being run
                        // on this thread, and only when a tray exists.
                        if (ZumoUI.getInstance().getTray() != null) {
                            ZumoUI.asyncExec(new SafeRunnable() {
                                public void safeRun() {
                                    ZumoUI.getInstance().getTray().refreshSize();
                                }
                            });
                        }
                    }
                    if (result.containsKey("last_sync")) {
                        lastSync = APIHelper.getLongValue(result, "last_sync", -1);
                    }
                }
                changes = (List<Map<String, Object>>) result.get("files");
                if (changes != null) {
                    // The page's changes are applied before lastId advances. Any change returned
                    // as delayed is stored as a FILE record, so it can still be applied once its
                    // parent appears on a later page.
                    applyServerChanges(changes, folderChildren, directDeletions, permChanges);
                    lastId = APIHelper.getLongValue(result, "last_id", 0);
                    processed += changes.size();
                    if (changes.size() > 0) {
                        // forceDownload is requested for every page that contains at least one
                        // file change.
                        SyncManager.getInstance().forceDownload();
                    }
                    log.info("Applied server metadata changes, " + changes.size()
                            + " files processed");
                }
                // The chunk map is keyed by file id as a string. Chunks for files that are not yet
                // in the database are saved as CHUNK records.
                if (result.containsKey("chunks")) {
                    applyServerChunks((Map<String, List<Map<String, Object>>>) result.get("chunks"));
                }
                // The share cursor from this page is sent back with the next request.
                lastPagedShare = APIHelper.getValue(result, "share_paging", null);
                List<Map<String, Object>> shares = (List<Map<String, Object>>) result
                        .get("shares");
                if (shares != null) {
                    applyShares(shares);
                }
                // A page that returns last_id 0 ends paging even if it carried files. For example,
                // a last page of 40 files with last_id 0 is applied and then the loop breaks.
                if (lastId == 0) {
                    break;
                }
                // UI progress sent only when the expectation of large # of
                // changes
                if (processed >= METADATA_BATCH_SIZE) {
                    isSyncing = true;
                    dispatchProgress(0, 1);
                }
                // Give a chance to other threads
                Thread.yield();
            } while (changes != null && changes.size() > 0);

            // After paging, result holds the last page received. That page is the source for
            // playlists, log requests and the auto-update check below.
            if (result == null) {
                return;// file list has not been updated in this cycle, so can't
                // process remote files right now
            }

            // Delayed FILE records are retried in full passes, and each record that gets applied
            // is deleted. Retrying stops when a pass leaves the count unchanged. Example: 5
            // records; the first pass applies 3, leaving 2; the second pass applies none, so 2 ==
            // 2 and the loop ends.
            long initialCount = DelayedSyncInfo.getCount(DelayedSyncInfo.DelayedType.FILE);
            long currentCount = initialCount;
            DelayedSyncInfo lastSyncInfo = null;
            while (currentCount > 0) {
                // The cursor restarts at 0 on each pass. Within a pass it holds the id of the last
                // record of the previous batch.
                long delayedLastId = 0;
                List<DelayedSyncInfo> toApply;
                do {
                    toApply = DelayedSyncInfo.getDelayedInfoToApply(
                            DelayedSyncInfo.DelayedType.FILE, METADATA_BATCH_SIZE, delayedLastId);
                    if (toApply.size() > 0) {
                        lastSyncInfo = toApply.get(toApply.size() - 1);
                        delayedLastId = lastSyncInfo.getId();
                        applyDelayedServerChanges(toApply, folderChildren, directDeletions,
                                permChanges);
                    }
                    Thread.yield();
                    // A batch shorter than the batch size means no more records remain for this
                    // pass.
                    if (toApply.size() < METADATA_BATCH_SIZE)
                        break;
                } while (toApply.size() > 0);
                long prevCount = currentCount;
                currentCount = DelayedSyncInfo.getCount(DelayedSyncInfo.DelayedType.FILE);
                if (prevCount == currentCount) {
                    // none of them were applied in this loop, no sense looping again, can lead to starvation
                    break;
                }
            }

            // CHUNK records are read only once, after the FILE retries. A record whose file is
            // still missing is left as it is, and it is discarded when the next run begins.
            long delayedLastId = 0;
            lastSyncInfo = null;
            // do this after we have applied the file changes, to ensure that the file(s) exist to associate the chunks...
            // in case the chunks are in the same metadata batch AND before the file itself in a batch...
            List<DelayedSyncInfo> toApply;
            do {
                toApply = DelayedSyncInfo.getDelayedInfoToApply(
                        DelayedSyncInfo.DelayedType.CHUNK, METADATA_BATCH_SIZE, delayedLastId);
                if (toApply.size() > 0) {
                    lastSyncInfo = toApply.get(toApply.size() - 1);
                    delayedLastId = lastSyncInfo.getId();
                    applyServerChunks(toApply);
                }
                Thread.yield();
                if (toApply.size() < METADATA_BATCH_SIZE)
                    break;
            } while (toApply.size() > 0);

            // Resolve the collected deletions and permission changes
            DBServer.getInstance().startTransaction();
            try {
                for (RemoteFile fileToBeDelete : directDeletions) {
                    resolveDirectDelete(fileToBeDelete);
                }
                for (RemoteFileWithChildren hint : folderChildren) {
                    // updateParentLastModified runs only when resolveChildrenDelete reports
                    // success. That includes folders where no child needed deleting.
                    if (resolveChildrenDelete(hint)) {
                        hint.getFile().updateParentLastModified();
                    }
                }
                for (RemoteFile f : permChanges) {
                    resolveShareChanges(f);
                }
            } finally {
                DBServer.getInstance().finishTransaction();
            }

            long endTime = System.currentTimeMillis();
            log.debug("Sync server metadata took " + (endTime - startTime) + "ms");

            // After the deleted items/files have been removed, it is safe to
            // update your playlist logic.
            DBServer.getInstance().startTransaction();
            try {
                // Only a playlists entry in the last page received is applied. It is applied after
                // deletions, so removed files are already gone.
                if (result.containsKey("playlists")) {
                    List<Map<String, Object>> playlists = (List<Map<String, Object>>) result
                            .get("playlists");
                    PlaylistManager.getInstance().updateServerChanges(playlists);
                }
            } finally {
                DBServer.getInstance().finishTransaction();
            }

            // A last_sync of 0 from the server forces a full resync: all
            // files are marked for upload again.
            if (lastSync != -1) {
                // When the server reports last_sync 0, every file is reset for upload and an
                // upload is forced before the timestamp is stored.
                if (lastSync == 0) {
                    String query = SQL.RESET_FILES_FOR_UPLOAD.getQuery();
                    DBServer.getInstance().executeUpdate(query, "Error marking files for upload");
                    SyncManager.getInstance().forceUpload();
                }
                syncInfo.setLastSynced((int) lastSync);
                // SyncInfo is flushed to disk to make sure the timestamp is
                // persisted.
                syncInfo.save();
            }
            // The auto-updater inspects the last page received.
            AutoUpdater.getForPlatform().downloadIfNeeded(result);
        } catch (InvalidTokenException e) {
            // Force quit
            Application.getInstance().shutdown();
        } catch (SyncPausedException spe) {
            log.error("Sync was paused", spe);
        } catch (OutOfMemoryError memError) {
            log.error("out of memory", memError);
        } finally {
            // Orphans were removed: force a full resync next time
            if (hasOrphans) {
                MiscSettings.setHasCriticalErrors(true);
                syncInfo.setLastSynced(0);
                syncInfo.save();
                hasOrphans = false;
            }
            // Process an optional logging request
            if (result != null) {
                // Log requests are read only from the last page received. send_last_logs is cast
                // to Long, and change_log_level to String.
                if(result.containsKey("send_last_logs")){
                    LogUtil.getInstance().sendLogsToServer(
                            (Long)result.get("send_last_logs"), LogUtil.LogType.SERVER_PULL);
                }
                if (result.containsKey("change_log_level")) {
                    LogUtil.getInstance().changeLogLevelServer((String) result.get("change_log_level"));
                }
            }

            // These lines run on every path that entered the try block, including a return after a
            // null page.
            isSyncing = false;
            dispatchComplete();
        }

        // Only reached when no exception escaped the try block. Pending notifications collected
        // during the run are shown here.
        APINotification.getInstance().display();

    }

    private void applyShares(List<Map<String, Object>> shares) {
        // Each share entry is logged and queued as a notification event. Missing fields default to
        // empty strings and false.
        for (Map<String, Object> share : shares) {
            String scoop = APIHelper.getValue(share, "file_name", "");
            String user = APIHelper.getValue(share, "shared_by", "");
            boolean accepted = APIHelper.getBooleanValue(share, "accepted", false);
            log.info("Acknowledge New Shares by " + user + " " + scoop + " " + accepted);
            APINotification.getInstance().addShareEvent(user, scoop, share);
        }
    }

    /**
     * Retries stored changes inside one transaction. A record is deleted when processFileChanges
     * returns false, meaning it was applied or skipped. It stays when its parent is still unknown.
     */
    private void applyDelayedServerChanges(List<DelayedSyncInfo> changes,
            List<RemoteFileWithChildren> watchedList, List<RemoteFile> removedList,
            List<RemoteFile> permUpdateList) throws SyncPausedException {
        DBServer.getInstance().startTransaction();
        try {
            for (DelayedSyncInfo change : changes) {
                // A SyncPausedException thrown mid-loop leaves the remaining records in place. The
                // finally block still finishes the transaction.
                if(!processFileChanges(change.getDelayedData(), watchedList, removedList, permUpdateList)) {
                    change.delete();
                }
            }
        } finally {
            DBServer.getInstance().finishTransaction();
        }
    }

    /**
     * Applies one page inside a transaction. Each change returned as delayed is stored, as its raw
     * map, in a FILE record for the retry loop.
     */
    private void applyServerChanges(List<Map<String, Object>> changes,
            List<RemoteFileWithChildren> watchedList, List<RemoteFile> removedList,
            List<RemoteFile> permUpdateList) throws SyncPausedException {
        DBServer.getInstance().startTransaction();
        try {
            for (Map<String, Object> fileChange : changes) {
                if (processFileChanges(fileChange, watchedList, removedList, permUpdateList)) {
                    DelayedSyncInfo delay = new DelayedSyncInfo(DelayedSyncInfo.DelayedType.FILE, fileChange);
                    delay.save();
                }
            }
        } finally {
            DBServer.getInstance().finishTransaction();
        }
    }

    /**
     * Process a metadata change for a item on the remote server.
     * @param remoteFile the file metadata sent by the server
     * @return true if the parent is not yet known locally and the change has
     *         to be applied later, false otherwise
     * @throws SyncPausedException 
     */
    private boolean processFileChanges(Map<String, Object> remoteFile,
            List<RemoteFileWithChildren> watchedList, List<RemoteFile> removedList,
            List<RemoteFile> permUpdateList) throws SyncPausedException {
        // The pause flag is checked for every change. The exception unwinds through the caller's
        // transaction and is caught in getServerChanges.
        if (SyncManager.getInstance().isSyncPaused()) {
            throw new SyncPausedException();
        }
        boolean processed = false;
        RemoteFile fileToBeProcess = null;
        // Gets the remote file id
        long remoteFileId = APIHelper.getLongValue(remoteFile, "id", -1);
        fileToBeProcess = RemoteFile.getByRemoteId(remoteFileId);
        // Gets the scoop / file name
        String fileName = APIHelper.getValue(remoteFile, "name", "");
        // Gets the parent id
        long parentId = APIHelper.getLongValue(remoteFile, "parent_id", -1);
        boolean isInRoot = false;
        RemoteFile parentFile = null;
        isInRoot = (parentId == -1);
        if (!isInRoot) {
            parentFile = RemoteFile.getByRemoteId(parentId);
        }
        
        // Checks if it has been flag to be deleted
        boolean isServerDeleted = APIHelper.getBooleanValue(remoteFile, "deleted", false);

        boolean isSpecialPath = false;

        // A name that fully matches the platform's invalid-character pattern is ignored. The
        // change returns false, so it is never stored for retry.
        if (NativeHelper.getInvalidCharsRegex().matcher(fileName).matches()) {
            isSpecialPath = true;
            return processed;
        }

        FileLock fileLock = null;
        try {
            // A server deletion here only queues a known file in removedList for
            // resolveDirectDelete later. A deletion for a file with no local record is dropped.
            if (isServerDeleted) {
                if (fileToBeProcess != null) {
                    APINotification.getInstance().addEvent(APINotification.Events.DELETE, fileToBeProcess, null,
                            remoteFile);
                    removedList.add(fileToBeProcess);
                }
                return processed;
            }
            if(fileToBeProcess != null) {
                // The record is reloaded while its lock is held. If it no longer exists, the lock
                // is released and processing goes on as if the file were unknown.
                fileLock = new FileLock(fileToBeProcess);
                fileLock.acquire(true);
                fileToBeProcess = fileToBeProcess.reload();
                if(fileToBeProcess == null) {
                    fileLock.release();
                }
            }
            // Pending local content or metadata changes win: the server change is skipped and the
            // local state is kept.
            if (fileToBeProcess != null && fileToBeProcess.getIsLocalContentOrMetadataChanged()) {
                // skip local changed...
                return processed;
            }

            // Parent not yet known on the client: apply this change later
            if (isInRoot) {
                // For an item with no parent, the remote root record takes the place of any record
                // found by id.
                fileToBeProcess = RemoteFile.getRemoteRoot();
            } else {
                if (parentFile == null) {
                    // This is the only path that returns true. It makes the caller store or keep
                    // the change until the parent record exists.
                    return true;
                }
            }

            // Special files are looked up from their metadata
            if (fileToBeProcess == null) {
                // If no record matches the id, a special-file lookup from the metadata is tried
                // before matching by name.
                fileToBeProcess = SpecialFile.findOrCreateSpecialFile(remoteFile);
            }

            // if record is not yet in the db, try to find a file with the same
            // name, possibly created locally
            if (fileToBeProcess == null) {
                // Matches by name under the parent. An existing record is locked and reloaded. A
                // new record raises a NEW notification unless it lies inside a watched folder.
                fileToBeProcess = parentFile.findOrCreate(fileName);
                if(fileToBeProcess.existsInDb()) {
                    fileLock = new FileLock(fileToBeProcess);
                    fileLock.acquire(true);
                    fileToBeProcess = fileToBeProcess.reload();
                } else {
                    // intentional avoid notifying a new file coming from the
                    // server if the file is a watched folder
                    if (!fileToBeProcess.isWatchedChild()) {
                        APINotification.getInstance().addEvent(APINotification.Events.NEW, fileToBeProcess, null,
                                remoteFile);
                    }
                }
                // Skip files with local changes
                if (fileToBeProcess != null && fileToBeProcess.getIsLocalContentOrMetadataChanged()) {
                    return processed;
                }
                // These flags are cleared so that the server's version replaces the record's
                // state.
                fileToBeProcess.setIsLocalChanged(false);
                fileToBeProcess.setIsDeleted(false);
            }
            // we must check for orphans here, in case a file was out of
            // sync for some time and its parent dir moved
            // it to somewhere.
            if (!firstSync) {
                boolean deleted = false;
                // if, at this stage, this file doesn't have a parent, then delete the whole subtree as it will duplicate 
                // with whatever we just downloaded from the server
                // as long as it's not the root directory, because that will never have a parent
                RemoteFile parent = fileToBeProcess.getParentFile();
                if ((parent == null) && (fileToBeProcess.getParentId() != -1)) {
                    removeOrphan(fileToBeProcess);
                    processed = false;
                    hasOrphans = true;
                    return false;
                }
                RemoteFile orphanedParent = fileToBeProcess.getOrphanedParent();
                if (orphanedParent != null) {
                    deleted = true;
                    removeOrphan(orphanedParent);
                    hasOrphans = true;
                }
                if (parent != null) {
                    if (parent.getRemoteId() != parentId) {
                        orphanedParent = parentFile.getOrphanedParent();
                        if (orphanedParent != null) {
                            deleted = true;
                            removeOrphan(orphanedParent);
                            hasOrphans = true;
                        }
                    }
                }
            
                if (deleted) {
                    processed = false;
                    return false;
                }
            }

            // All of the handling below runs only when updateAttributesAndSave returns true.
            // Otherwise the failure is logged and false is returned.
            if (fileToBeProcess.updateAttributesAndSave(remoteFile, true)) {

                // For a file symlink inside a watched folder, the target is read from the SYMLINK
                // extended attribute. A plain file at that path is replaced, an existing link is
                // updated only when its target differs ignoring case, and a missing link is
                // created.
                if (fileToBeProcess.isWatchedChild() && !fileToBeProcess.getIsDir() && fileToBeProcess.getIsSymlink()) {
                    try {
                        String symLinkPath = fileToBeProcess.getLocalFile().getAbsolutePath();
                        String url = (String)fileToBeProcess.getExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString());
                        // create the parent folders in case they have been deleted on local disk
                        fileToBeProcess.getLocalFile().getParentFile().mkdirs();
                        File symLink = new File(symLinkPath);
                        if (symLink.exists()) {
                            if (!NativeHelper.isSymlink(symLinkPath)) {
                                symLink.delete();
                                NativeHelper.createSymlink(url, symLinkPath);
                            } else {
                                String originalUrl = NativeHelper.resolveSymlink(symLinkPath);
                                if (originalUrl != null && url != null) {
                                    if (!originalUrl.equalsIgnoreCase(url)) {
                                        NativeHelper.updateSymlink(url, symLinkPath);
                                    }
                                }
                            }
                        } else {
                            NativeHelper.createSymlink(url, symLinkPath);
                        }
                    } catch (IOException ioe) {
                        // An IOException is only logged. The post-download fields are still set
                        // and saved, and the early return skips the parent update below.
                        log.error("symlink creation failed " + ioe);
                    }
                    fileToBeProcess.setPostDownloadFields();
                    fileToBeProcess.save();
                    return false;
                }


                if (fileToBeProcess.getIsDir()) {
                    // the remote root folder gets no local folder handling
                    if (!isInRoot) {
                        // In case you are updating a folder that already exists (and has
                        // already been watched...)
                        if (!fileToBeProcess.isActualWatchedFolder() && fileToBeProcess.isWatchedChild()) {
                            // A missing folder that is not marked deleted is first created at its
                            // temp path and given the local last-modified time. It is then moved
                            // into place after the parent directories exist.
                            if(!fileToBeProcess.getLocalFile().exists()) {
                                if(fileToBeProcess.getIsDeleted()) {
                                    // don't recreate a folder that was just deleted
                                } else {
                                    File tempPath = fileToBeProcess.getTempFile();
                                    tempPath.mkdirs();
									tempPath.setLastModified(fileToBeProcess.getLocalLastModified());
                                    fileToBeProcess.getLocalFile().getParentFile().mkdirs();
                                    FileUtility.moveNoThrow(tempPath, fileToBeProcess.getLocalFile());
                                }
                            }
                        }
                        // This is cleared for every non-root folder, since a folder has no content
                        // to download.
                        fileToBeProcess.setIsServerChanged(false);
                    }

                    // Only folders whose change carries child_names are queued for child-deletion
                    // checks.
                    List<String> children = (List<String>) remoteFile.get("child_names");
                    fileToBeProcess.save();
                    // remember the server's child names to resolve child deletions later
                    if (children != null) {
                        watchedList.add(new RemoteFileWithChildren(fileToBeProcess, children));
                    }
                    // Folders whose permissions changed are queued so the new permissions can be
                    // pushed down to their children.
                    if (fileToBeProcess.getPermChanged()) {
                        permUpdateList.add(fileToBeProcess);
                    }
                } else {
                    // A zero-byte file outside watched folders that is not a symlink is created
                    // empty on disk and marked as downloaded, because it has no content to fetch.
                    // An IOException is logged.
                    if (fileToBeProcess.getServerSize() == 0 && !fileToBeProcess.isWatchedChild() && !fileToBeProcess.getIsSymlink()) {
                        try {                            
                            fileToBeProcess.getLocalFile().getParentFile().mkdirs();
                            fileToBeProcess.getLocalFile().createNewFile();
                            fileToBeProcess.finishServerDownload();
                            fileToBeProcess.save();
                        } catch (IOException ioe) {
                            log.error("Error while setting states for 0 byte file: " + this, ioe);
                        }
                    }                    
                }
                // Every successful update of a non-root item bumps, saves and refreshes its
                // parent.
                if (parentFile != null) {
                    parentFile.updateLastModified();
                    parentFile.save();
                    NativeHelper.refreshFile(parentFile);
                }
            } else {
                String errorMessage = fileToBeProcess != null ? fileToBeProcess.toString() : String
                        .format("file with name %s and parent %d could not be created", fileName,
                                parentId);
                log.error("Could not process file: " + errorMessage);
            }
        } finally {
            // Whichever path returns, a lock taken above is released here.
            if (fileLock != null) {
                fileLock.release();
            }
        }
        return processed;
    }

    /**
     * Applies delayed chunk data to files that exist by now.
     * 
     * @param changes
     */
    private void applyServerChunks(List<DelayedSyncInfo> changes) {
        DBServer.getInstance().startTransaction();
        try {
            for (DelayedSyncInfo chunkDelay : changes) {
                Map<String, Object> data = chunkDelay.getDelayedData();
                // The fileId value is the Long stored by the map-based overload. Records whose
                // file is still missing are skipped.
                RemoteFile file = RemoteFile.getByRealId((Long)data.get("fileId"));
                if (file != null) {
                    Chunk.createOrChangeChunks(file, (List<Map<String, Object>>) data.get("chunks"));
                }
            }
            if (changes.size() > 0) {
                // Chunk download is forced whenever the list is non-empty, even if no file
                // matched.
                SyncManager.getInstance().forceDownloadChunks();
            }
        } finally {
            DBServer.getInstance().finishTransaction();
        }
    }

    /**
     * For an id of a file and a list of chunks to create or update for this
     * current file
     * 
     * @param chunks
     */
    private void applyServerChunks(Map<String, List<Map<String, Object>>> chunks) {
        DBServer.getInstance().startTransaction();
        try {
            for (String fileId : chunks.keySet()) {
                // Keys are parsed with Long.parseLong and looked up with getByRealId, the same
                // lookup the delayed overload uses.
                long remoteFileId = Long.parseLong(fileId);
                List<Map<String, Object>> fileChunks = chunks.get(fileId);
                RemoteFile file = RemoteFile.getByRealId(remoteFileId);
                // File has not been created yet, so delay the chunk data until
                // it exists
                if (file != null) {
                    Chunk.createOrChangeChunks(file, fileChunks);
                } else {
                    Map<String, Object> chunkInfo = new HashMap<String, Object>();
                    chunkInfo.put("fileId", remoteFileId);
                    chunkInfo.put("chunks", fileChunks);
                    DelayedSyncInfo chunkDelay = new DelayedSyncInfo(DelayedSyncInfo.DelayedType.CHUNK, chunkInfo);
                    chunkDelay.save();
                }
            }
            if (chunks.size() > 0) {
                SyncManager.getInstance().forceDownloadChunks();
            }
        } finally {
            DBServer.getInstance().finishTransaction();
        }
    }

    /**
     * This method should only be called if the remote delete is direct, not part of 
     * any parents deletion 
     * @param remote
     * @return
     */
    private boolean resolveDirectDelete(RemoteFile remote) {
        FileLock fileLock = new FileLock(remote);
        boolean result = false;
        try {
            fileLock.acquire();
            remote = remote.reload();
            RemoteFile orphan = null;
            if (remote != null) {
                if (remote.getIsLocalContentOrMetadataChanged()) {
                    return result;
                }
                // After the first sync, a file under an orphaned ancestor is not deleted. That
                // ancestor is removed instead.
                if (firstSync || (orphan = remote.getOrphanedParent()) == null) {
                    // A linked node is unwatched instead of deleted, so result stays false.
                    if (remote.isLinkedNode()) {
                        FolderWatcher.getWatcher().unWatchFolders(remote);
                    } else {
                        log.info("Deleting from server: " + remote.getName());
                        result = remote.deleteFromServer();
                    }
                    RemoteFile rfParent = remote.getParentFile();
                    if (rfParent != null) {
                        log.info("updating parent last modified for " + remote + " 's parent "
                                + rfParent);
                        rfParent.updateLastModified();
                        rfParent.save();
                    }
                } else {
                    removeOrphan(orphan);
                    return false;
                }

            }
        } catch (Exception e) {
            String error = "Error deleting file ";
            if (remote != null) {
                error += remote;
            }
            log.error(error, e);
        } finally {
            fileLock.release();
        }
        return result;
    }

    /**
     * Deletes local children of a folder that the server no longer lists, comparing names in
     * lowercase. It returns false if any deleteFromServer call fails. An exception for one child
     * is logged, and the loop moves on to the next child.
     */
    private boolean resolveChildrenDelete(RemoteFileWithChildren hint) {
        boolean result = true;
        RemoteFile parent = hint.getFile();
        // local children of the folder
        List<RemoteFile> children = parent.getChildren();
        // getLCChildNames is not null here, because folders are only queued with a non-null child
        // list.
        Set<String> childNames = new HashSet<String>(hint.getLCChildNames());
        if (children != null) {
            for (RemoteFile file : children) {
                FileLock fileLock = new FileLock(file);
                try {
                    // skip children the server still lists
                    if (childNames.contains(file.getName().toLowerCase(Locale.ENGLISH))) {
                        continue;
                    }
                    if (file.getIsLocalChanged()) {
                        continue;
                    }

                    if (file.shouldIgnore()) {
                        continue;
                    }

                    // Example: a child modified at 1,000,000 ms with its parent at 1,050,000 gives
                    // 1,060,000 > 1,050,000, so the child is kept. With the parent at 1,070,000,
                    // the child proceeds.
                    if ((file.getServerLastModified() + CHILD_DELETE_GRACE) > parent.getServerLastModified()){
                        continue;
                    }

                    // The checks before the lock are repeated after locking and reloading, because
                    // the record may have changed in between.
                    fileLock.acquire();
                    file = file.reload();
                    if(file == null) { // deleted already
                        continue;
                    }

                    // Children that are not on the server are kept.
                    if (!file.isOnServer()) {
                        continue;
                    }

                    // Final safety check: after the lock was acquired, check
                    // again whether the file has become local changed
                    if (file.getIsLocalChanged()) {
                        continue;
                    }

                    if (file.shouldIgnore()) {
                        continue;
                    }

                    if ((file.getServerLastModified() + CHILD_DELETE_GRACE) > parent.getServerLastModified()){
                        continue;
                    }

                    // A child is deleted only if it still belongs to this folder. A mismatch is
                    // logged and left alone.
                    if (file.getParentId() == parent.getId()) {
                        if (file.isActualWatchedFolder()) {
                            log.info("Unwatching folder: " + file.getRemotePath()
                                    + ", because of parent: " + parent);
                            // A watched folder is removed from the watcher instead of deleted.
                            // This does not change the result.
                            FolderWatcher.getWatcher().removeFolder(file, null, true);
                        } else {
                            log.info("ResolveChildDelete deleting file: " + file.getRemotePath() + ", because of parent: "
                                    + parent);
                            result = file.deleteFromServer() && result;
                        }
                    } else {
                        log.error("WIERD..Child's parent id " + file.getParentId()
                                + " and parent's id " + parent.getId());
                    }
                } catch (Exception e) {
                    String error = "Error deleting file ";
                    if (file != null) {
                        error += file;
                    }
                    log.error(error, e);
                } finally {
                    fileLock.release();
                }
            }
            // The native refresh runs only when the folder's child list is not null.
            NativeHelper.refreshFile(parent);
        }
        return result;
    }
    
    /**
     * Pushes the folder's write and share flags down through its subtree by recursion. Movable is
     * set from the writable flag. Linked children, and everything below them, are skipped.
     */
    private void resolveShareChanges(RemoteFile parent) {
        List<RemoteFile> children = parent.getChildren();
        if (children != null) {
            for (RemoteFile file : children) {
                if (file.getIsLinked()) continue;
                file.setIsWritable(parent.getIsWritable());
                file.setIsMovable(parent.getIsWritable());
                file.setCanShare(parent.getCanShare());
                file.save();
                if (file.getIsDir()) {
                    resolveShareChanges(file);
                }
            }
        }
        parent.setPermChanged(false);
    }

    /**
     * Pairs a folder with the server's child names, lowercased with Locale.ENGLISH so the
     * comparison does not depend on the default locale. A null name list leaves lowerCaseNames
     * null.
     */
    class RemoteFileWithChildren {

        private RemoteFile file;

        private List<String> lowerCaseNames;

        protected RemoteFileWithChildren(RemoteFile file, List<String> childNames) {
            this.file = file;
            if (childNames != null) {
                // Normalize names to lowercase for comparison purposes
                this.lowerCaseNames = new ArrayList<String>(childNames.size());
                for (String name : childNames) {
                    this.lowerCaseNames.add(name.toLowerCase(Locale.ENGLISH));
                }
            }
        }

        protected RemoteFile getFile() {
            return file;
        }

        protected List<String> getLCChildNames() {
            return this.lowerCaseNames;
        }
    }
    
    /**
     * Calls deleteAllFromDb on the orphan. Any exception is logged and swallowed, so the sync run
     * continues.
     */
    private void removeOrphan(RemoteFile orphan) {
        try {
            log.info("Deleting since " + orphan + " is an ophan.");
            orphan.deleteAllFromDb();            
        } catch (Exception e) {
            log.error("error while removing orphan. " + orphan, e);
        }
    }

    /**
     * Sends logs at most once per 24 hours while the critical-error flag is set. Example: last
     * report at 100,000 s; at 150,000 the cutoff is 63,600, so nothing is sent; at 190,000 the
     * cutoff is 103,600, so logs are sent and the flag is cleared.
     */
    private void pushLogs() {
        if(MiscSettings.getHasCriticalErrors()){
            long currentTime = System.currentTimeMillis() / 1000;
            long lastTime = MiscSettings.getLastErrorReportTimeInSec();
            if(lastTime < (currentTime - (24 * 60 * 60))){
                LogUtil.getInstance().sendLogsToServer((24 * 60 * 60), LogUtil.LogType.CLIENT_PUSH);
                MiscSettings.setHasCriticalErrors(false);
                MiscSettings.setLastErrorReportTimeInSec(currentTime);
                MiscSettings.save();
            }                
        }
    }

}
