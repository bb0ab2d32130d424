package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.app.DiskSpaceManager;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamerThread;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.remote.ConnectionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * This class is responsible for downloading files in one of two ways.
 * - The main download sync thread downloads the files in need of either
 *   first time sync or update, a small number at a time.
 * 
 * - Files registered through prefetchFile are fetched as prefetch streamer
 *   requests starting at the requested position, as long as the file is
 *   still open.  This type of request can be canceled with
 *   cancelPrefetchRequest.
 *
 */
public class SyncDownloadTask extends SyncTransferTask implements ProgressListener {

    protected static I18n i18n = I18nFactory.getI18n(
            SyncDownloadTask.class, "com.elrador.i18n.Messages");

    //The maximum number of background downloads that can be done at a time
    private static final int MAX_TO_DOWNLOAD = 1;
    // How often to allow the size of the list of downloads to be read from the
    // database in milliseconds.
    private static final long DB_READ_DELAY = 10000L;

    // The list of the current downloads
    private List<RemoteFile> currentlyDownloading =
        Collections.synchronizedList( new ArrayList<RemoteFile>() );
    // readahead downloads
    private LinkedList<RemoteFile> prefetchDownloads =
        new LinkedList<RemoteFile>();
    // The positions to start a readahead streamer
    private Map<RemoteFile, Long> prefetchPositions =
        Collections.synchronizedMap(new HashMap<RemoteFile, Long>());
    //list of files that we are bulk downloading to get after more bulk
    //downloading to get them all.
    private LinkedList<RemoteFile> downloadBatch = null; //created on the first batch load
    //can limit the max number we do at a time just so a loop thru downloads does not
    //lock up the sync thread for too long.
    private static final int DOWNLOAD_BATCH_SIZE = 10;

    // The last time the number of bytes to download was read from the database
    private long nextTimeToCheckDownloads_ = 0L;
    //The number of bytes left to download last time read from the database
    private long bytesLeftToDownload_ = 0L;
    // The number of bytes that have been downloaded for each download
    private Map<RemoteFile, Long> bytesDownloaded_ =
        new HashMap<RemoteFile, Long>();

    // {@inheritDoc}
    public SyncTask.TaskType getType() {
        return TaskType.DOWNLOAD;
    }

    // {@inheritDoc}
    public String getStatus(boolean brief) {
        // null means no status, as when both counters were reset to 0.
        if (completed == total) return null;
        if (brief) {
            return i18n.trn("{0} file left to download",
                                   "{0} files left to download",
                                   total, total);
        } else {
            // Think of this as a concatenation of two strings:
            //     Downloading {0} file(s)  ..
            return i18n.trn("Downloading {0} file",
                                   "Downloading {0} files",
                                   total,
                                   total) + "..";
        }
    }

    /**
     * constructor
     */
    public SyncDownloadTask() {
        super();
    }

    // {@inheritDoc}
    @Override
    public void runTask() throws Exception {
        //need to call this to kick into gear - files are added to this task
        //dynamically during the sync, so the list of files is loaded in batches
        //and reloaded until all files are complete.
        downloadNextFile();
        // downloadNextFile only starts transfers; the rest chain from the progress listeners.
        runComplete();
    }

    /**
     * Initiate a readahead download on a remote file.
     *
     * @param file  The remote file to download.
     */
    public void prefetchFile(RemoteFile file, long prefetchPosition) {
        // Only files on the server that are not cached can be prefetched.
        if (!file.isOnServer() || file.isCached()) return;
        synchronized (prefetchDownloads) {
            // Return only when the file is already being streamed. Otherwise the newest position
            // replaces any earlier one and the file is listed at most once.
            if ( currentlyDownloading.contains(file) &&
                    StreamerManager.getInstance().isQueued(file) ) {
                return;
            }
            prefetchPositions.put(file, prefetchPosition);
            if (!prefetchDownloads.contains(file)) {
                prefetchDownloads.add(file);
            }
            log.debug("Adding " + file.getName() + " to prefetch list");
        }
        // This is called outside the lock so that the forced sync cannot wait on
        // prefetchDownloads.
        SyncManager.getInstance().forceDownload(); // Start the sync right away
    }

    /**
     * @param file   the file on which prefetch is being canceled.
     */
    public void cancelPrefetchRequest(RemoteFile file) {
        synchronized (prefetchDownloads) {
            log.info("canceling prefetch request");
            prefetchDownloads.remove(file);
            // Holding the prefetch lock keeps downloadNextFile from starting this file while the
            // request is being canceled.
            StreamerManager.getInstance().cancelStreamer(file, StreamerThread.Source.PREFETCH);
        }
    }

	// {@inheritDoc}
    @Override
    protected long getBytesLeft() {
	    // Don't hit the database too often
        if (nextTimeToCheckDownloads_ < System.currentTimeMillis() -
                SyncDownloadTask.DB_READ_DELAY) {
            // nextTimeToCheckDownloads_ holds the time of the last read, so the database is read
            // at most once every 10 seconds unless it is reset to 0.
            bytesLeftToDownload_ = RemoteFile.getSizeOfFilesToSync();
            nextTimeToCheckDownloads_ = System.currentTimeMillis();
        }
        long totalBytesDownloaded = 0;
        for (Long bytes : bytesDownloaded_.values())
            totalBytesDownloaded += bytes;
        // With 5,000,000 bytes from the database and downloads at 1,200,000 and 300,000 bytes,
        // this returns 3,500,000.
        return bytesLeftToDownload_ - totalBytesDownloaded;
    }

    /**
     * @return The current download speed
     */
    @Override
    protected long getSpeed() {
        return com.elrador.io.SpeedManager.currentDownloadSpeed();
    }

    /**
     * This function chooses the next file to download.
     */
    private void downloadNextFile() {
        SyncManager syncManager = SyncManager.getInstance();
        StreamerManager streamerManager = StreamerManager.getInstance();
        if(Application.getInstance().isShuttingDown()) return;
        // first, remove files that are done downloading
        synchronized(currentlyDownloading) {
            // go thru each file to be downloaded, and if its done,
            // remove it from list and update the complete number.
            for (int i = currentlyDownloading.size() - 1; i >= 0; --i) {
                // The loop runs from the end so that remove(i) never shifts an entry that has not
                // been visited yet.
                RemoteFile file = currentlyDownloading.get(i);
                if (!streamerManager.isQueued(file)) {
                    log.info("Finished downloading: " + file.getName());
                    currentlyDownloading.remove(i);
                    if (prefetchPositions.containsKey(file))
                        prefetchPositions.remove(file);
                    // The listed object predates the transfer; reloading picks up the chunk state
                    // the streamer wrote, which the completion check below relies on.
                    file = file.reload();
                    // check to make sure the streamer updated the file
                    if(file.getIsChunkComplete()) {
                        this.updateCompleted(file);
                    } else {
                        log.info(file + " is not marked as complete.");
                        log.info("local Digest: " + file.getLocalDigest() + ", server: " + file.getServerDigest());
                        log.info("File sizes, local: " + file.getLocalSize() + ", server: " + file.getServerSize());
                    }
                    // Report complete when nothing is left or the transfer is paused or finished.
                    if (total <= 0 || syncManager.isTransferPausedOrFinished()) {
                        // If the sync didn't fail then let's start the next sync
                        // to see if we can download the rest of the files ASAP.
                        if (completed > 0) {
                            // A new sync is forced only when some files finished here and the
                            // transfer is still running.
                            if (!syncManager.isTransferPausedOrFinished()) {
                                syncManager.forceDownload();
                            }
                        }
                        // Report the download operation as completed
                        log.info("All files completed downloading");
                        // Clearing both counters makes the next call reload total from the
                        // database.
                        total = completed = 0;
                        dispatchComplete();
                    }
                }
            }
        }
    	// next, add files to the currentlyDownloading list, if no more than 1.
        if (currentlyDownloading.size() <= 0 && !ConnectionHandler.isOffline()) {
            // No new download starts while the disk space check is set to fail the task.
            if (DiskSpaceManager.getInstance().needToFail()) {
                // The DiskSpaceManager is going to fail the task.
                // Return to prevent starting more downloads.
                return;
            }
            // readahead downloads will have priority
            synchronized (prefetchDownloads) {
                RemoteFile file;
                // Only one prefetch is started per call, and it blocks sync downloads until it
                // leaves currentlyDownloading. Files no longer open are dropped with their start
                // position.
                while ((file = prefetchDownloads.poll()) != null) {
                    if (!FileSystemCallback.isFileOpen(file)) {
                        prefetchPositions.remove(file);
                        continue;
                    }
                    Long prefetchOffset =
                        prefetchPositions.get(file);
                    // skip files without a requested start position
                    if (prefetchOffset == null) {
                        continue;
                    }
                    // Each prefetch streams a fixed 512,000 bytes from the requested offset.
                    long readSize = 512000L;
                    log.info("Starting to prefetch " + file.getName() +
                             " from " + prefetchOffset + " size:" + readSize);
                    StreamerThread readaheadThread =
                        streamerManager.fetchFile(file,
                                                  StreamerThread.Source.PREFETCH,
                                                  prefetchOffset.longValue(),
                                                  readSize);
                    // The readahead thread gets only this listener, which never calls
                    // downloadNextFile, so the prefetch entry leaves currentlyDownloading only
                    // when a later call finds it no longer queued.
                    readaheadThread.addProgressListener(this);
                    currentlyDownloading.add(file);
                    return;
                }
            }
            //now look for other files to download or report complete
            // If the total download file hasn't been set, then first set it.
            if (total <= 0 && !syncManager.isTransferPausedOrFinished()) {
            	if ( streamerManager.numCurrentlyStreaming() == 0 ) {
            		SpeedManager.doCleanPing();
            	}
            	// completed restarts with each fresh total.
            	total = RemoteFile.getNumFilesToSync();
            	completed = 0;
            }
            if ( total == 0 || syncManager.isTransferPausedOrFinished() ) {
            	return;
            }
        	//continue to do more bulk download until nothing left to download.
            if ((downloadBatch == null) || downloadBatch.size() == 0) {
                // getFilesToSync returns nothing if there's nothing to sync
                downloadBatch = new LinkedList<RemoteFile>(
                                    RemoteFile.getFilesToSync(DOWNLOAD_BATCH_SIZE)
                                );
                if ((downloadBatch == null) || (downloadBatch.size() == 0)) {
                	//nothing left to bulk download, so reset these and report complete
                    total = completed = 0;
                    dispatchComplete();
                    return;
                }
            }
            int numDownloading = 0;
            RemoteFile thisFile;
            // At most MAX_TO_DOWNLOAD streamers start per call. Directories, locked files and
            // local copies start none, so polling continues past them.
            while (numDownloading < MAX_TO_DOWNLOAD) {
                //get the file and remove it from the list synchronized with threads that update the list
                //like from applyFilter, which is called from SyncDBTask thread.
                synchronized(downloadBatch) {
                    thisFile = downloadBatch.poll();
                }
                //finished with this batch, lets get the next batch if there is any
                if(thisFile == null) {
                    // This is reached only when no streamer was started in this call, so the list
                    // is empty and the recursive call passes the size check, loads the next batch
                    // of up to DOWNLOAD_BATCH_SIZE files, or dispatches completion if none remain.
                    downloadNextFile();
                    return;
                }
                // Check if this is a directory, if so update its state appropriately
                if (thisFile.getIsDir()) {
                    this.updateCompleted(thisFile);
                } else {
                    try {
                        // don't queue an already locked zfile.  It could be moving or uploading.
                        if ( FileLock.isLocked(thisFile) ||
                             thisFile.copyIfLocallyAvailable() ) {
                            updateCompleted(thisFile);
                            syncManager.reportActivity(true, 1);
                            continue;
                        }
                        dispatchProgress(total);
                        currentlyDownloading.add(thisFile);
                        // A zero entry makes getBytesLeft count this file from the start.
                        bytesDownloaded_.put(thisFile, (long)0);
                        log.info("Starting to fetch: " + thisFile.getName());
                        StreamerThread syncStreamerThread =
                            streamerManager.fetchFile(thisFile);
                        // start the next download once this one completes
                        syncStreamerThread.addProgressListener(
                                new ProgressListener() {
                                        public void currentFileChanged(RemoteFile file) { }
                                        public void progressUpdate(
                                                RemoteFile file,
                                                long bytesDone,
                                                long bytesTotal) { }
                                        public void progressComplete(RemoteFile file) {
                                            downloadNextFile();
                                        }
                                    }
                            );
                        syncStreamerThread.getUIProgress().addProgressListener(this);
                        numDownloading += 1;
                    } catch (IOException e) {
                        log.error("Error copying from locally for: " + thisFile.getRemotePath(), e);
                    }

                }
            }
        }
    }

    // When an individual download completes:
	// First update the local state, then tell the UI that this download is complete.
    /* (non-Javadoc)
     * @see com.elrador.io.ProgressListener#progressComplete(com.elrador.file.RemoteFile)
     */
    public void progressComplete(RemoteFile file) {
        // The completed count is not updated here; do a full reset of the bytes
        // for this file so we get accurate counting next time.
        bytesDownloaded_.remove(file);
        // Force recalculation of total bytes to sync right away.
        nextTimeToCheckDownloads_ = 0;
        // Zeroing the check time makes the next getBytesLeft reread the database, because 0 is
        // older than any current time minus 10 seconds.
        dispatchComplete();
    }

    // {@inheritDoc}
    public void progressUpdate(RemoteFile file, long bytesDone, long bytesTotal) {
        // Do not track bytes downloaded for readahead
        if (!prefetchDownloads.contains(file)) {
            // bytesDone is the running total for the file, so it replaces the entry rather than
            // adding to it.
            bytesDownloaded_.put(file, bytesDone);
        }
        dispatchProgress( completed, total );
    }

    // {@inheritDoc}
    public void currentFileChanged(RemoteFile file) {
        //don't need to know when current file changes for downloads
    }

    /**
     * Drop the pending batch of downloads so that the files can be
     * re-requested later.
     */
    public void resetDownloads() {
        // no batch has been loaded yet
        if (downloadBatch == null) {
            // Before the first batch load there is nothing to clear or lock on.
            return;
        }
        // get the file and remove it from the list synchronized with
    	// threads that update the list like from applyFilter, which is
    	// called from SyncDBTask thread.
        synchronized (downloadBatch) {
            // Clearing under the same lock as the poll in downloadNextFile means the next call
            // sees an empty batch and reloads it.
            downloadBatch.clear();
        }
    }

    private void updateCompleted(RemoteFile file) {
        // total is the number of files still to do, and it drops by one per file finished or
        // skipped. The byte entry goes too, so getBytesLeft stops subtracting it.
        total -= 1;
        bytesDownloaded_.remove(file);
    }

}
