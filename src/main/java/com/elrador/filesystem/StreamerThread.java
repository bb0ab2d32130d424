/*
 * A download task for one byte range of a remote file. run asks the chunk parser for the remote
 * chunks and fetches each one through ServerAPI, passing itself as the progress dispatcher. It
 * also registers itself as its own listener, so progress comes back to progressUpdate, which wakes
 * threads waiting on this object's monitor once progress reaches positionToNotify. The same
 * progress is mirrored into uiProgress for the status page and the mini progress view. However run
 * ends, it marks itself done, wakes waiters and reports to StreamerManager, which then starts the
 * next queued streamer.
 */
package com.elrador.filesystem;

import com.elrador.configuration.SpeedSettings;
import com.elrador.exceptions.OperationCanceledException;
import com.elrador.exceptions.QuotaException;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.MiniProgressManager;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.StatusConsolePage;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Downloads the remote chunks of a file range and reports progress, waking
 * waiting clients once the requested position has been reached.
 */
public class StreamerThread extends ProgressDispatcher implements Runnable, ProgressListener {

    /**
     * 45,000 ms, the longest a client waits in waitWithTimeout.
     */
    public static final long MAX_WAIT_TIME = 3* (15*1000);
    /**
     * Attempts per chunk. numTries starts at 1; the checks 1<3 and 2<3 allow retries and 3<3
     * stops, so a chunk gets three attempts before the run gives up on it and on all remaining
     * chunks.
     */
    private static final int NUM_TRIES = 3;
    private ChunkParser cp;
    /**
     * End of the requested range; waiters wake once progress reaches it, and concat moves it when
     * requests merge.
     */
    private long positionToNotify;
    private boolean notified;
    private int priority;
    private Source source;
    private List<RemoteDataChunk> chunksToFetch;
    private boolean isDone;
    private boolean isCanceled;
    /**
     * Progress wakes waiters only after setCanNotify(true) has been called; progressUpdate turns
     * it off again after notifying.
     */
    private boolean canNotify;
    private long chunkSize;
    private SpeedProgressDispatcher uiProgress = new SpeedProgressDispatcher(true);
    private static Log log = LogFactory.getLog(StreamerThread.class);

    StreamerThread(ChunkParser cp, Source source, int priority) {
        this.cp = cp;
        isDone = false;
        notified = false;
        this.priority = priority;
        this.source = source;
        isCanceled = false;
        setCanNotify(false);

        // Filesystem requests use a chunk size chosen for the file; other sources use the general
        // setting.
        if (source == Source.FS) {
            chunkSize = SpeedSettings.getDownloadChunkSize(cp.getRemoteFile());
        } else {
            chunkSize = SpeedSettings.getDownloadChunkSize();
        }

        RemoteFile file = cp.getRemoteFile();

        setProgressFrequency(500);
        addProgressListener(this);

        uiProgress.setProgressFrequency(200);
        // UI progress counts from the bytes already on disk.
        uiProgress.setStartSize(file.getLocalFile().length());
        if (ZumoUI.getInstance() != null) {
            StatusConsolePage statusPage = (StatusConsolePage) ZumoUI.getInstance().getConsole().getPage(CentralConsole.Page.Status);
            statusPage.registerDispatcher(uiProgress);
        }

        setCurrentFile(file);
        MiniProgressManager.openFileProgress(uiProgress, file);
    }

    /** 
     * Streams the file until the end of the chunk range. 
     */
    public void run() {
        ServerAPI api = ServerAPI.getInstance();
        try {
            setCurrentFile(cp.getRemoteFile());
            NativeHelper.refreshFile(cp.getRemoteFile());
            chunksToFetch = cp.getRemoteChunks(true);
            
            // For example, position 4096 with 8192 bytes to read gives 12288.
            this.positionToNotify = cp.getPosition() + cp.getBytesToRead();
            chunk:
            for (RemoteDataChunk chunk : chunksToFetch) {
                int numTries = 1;
                boolean done = false;
                
                /* skip empty chunks */
                if(chunk.getSize() == 0) {
                    continue chunk;
                }
                
                while (!done) {
                    try {
                        // Going offline ends the whole fetch without an error; the finally block
                        // still marks the streamer done.
                        if (ConnectionHandler.isOffline()) {
                            break chunk;
                        }
                        api.getFile(cp.getRemoteFile(), chunk, this);
                        done = true;
                    }
                    catch (IOException e) {
                        // These reach the outer catch, which ends the run with no further attempts
                        // on any chunk.
                        if (e instanceof QuotaException || e instanceof OperationCanceledException) {
                            /* Quota and cancellation errors are not retried. */
                            throw e;
                        }
                        log.error("Attempt #" + numTries + " Error while streaming file " + cp.getRemoteFile(), e);
                        
                        done = false;
                    }
                    if (!done && numTries++ < NUM_TRIES) {
                        done = false;
                    } else if (!done) {
                        // After the last failed attempt, all remaining chunks are left unfetched.
                        break chunk;
                    }
                }
            }
            // A range of zero bytes, or a SYNC fetch that found no remote chunks, leads to
            // autoCorrectAndSave on the file.
            if (cp.getBytesToRead() == 0 || (chunksToFetch.size() == 0 && source == Source.SYNC)) {
                log.info("AutoCorrecting file with no remote chunks " + cp.getRemoteFile());
                RemoteFile.autoCorrectAndSave(cp.getRemoteFile());
            }
        }
        catch (IOException e) {
            log.error("Error while streaming file " + cp.getRemoteFile(), e);
        }
        catch (Exception e) {
            log.error("Unexpected error while streaming for file " + cp.getRemoteFile(), e);
        }
        finally {
            // Paired with the isDone check in enqueueStreamer, so a waiter cannot start waiting
            // after this notifyAll and then hang.
            synchronized (this) {
                isDone = true;
                notifyAll();
            }
            StreamerManager.getInstance().reportCompletion(this);
        }

    }

    @Override
    public synchronized void setCurrentFile(RemoteFile currentFile) {
        super.setCurrentFile(currentFile);
        uiProgress.setCurrentFile(currentFile);
    }

    @Override
    public synchronized void dispatchProgress(long progress, long length) {
        RemoteFile file = getCurrentFile();
        // The length argument is ignored; both dispatchers report against the file's server size.
        super.dispatchProgress(progress, file.getServerSize());
        uiProgress.dispatchProgress(progress, file.getServerSize());
    }

    @Override
    public synchronized void dispatchComplete() {
        super.dispatchComplete();
        RemoteFile file = getCurrentFile();
        // The UI shows completion only once the local file has reached the server size; a partial
        // range leaves it open.
        if (file.getLocalFile().length() == file.getServerSize()) {
            uiProgress.setStartSize(0);
            uiProgress.dispatchProgress(file.getServerSize(), file.getServerSize());
            uiProgress.dispatchComplete();
        }        
    }

    public void waitWithTimeout() throws InterruptedException {
        // The caller must hold this object's monitor, as enqueueStreamer does; returns on notify
        // or after MAX_WAIT_TIME.
        wait(MAX_WAIT_TIME);
    }

    public void currentFileChanged(RemoteFile rf) {
        
    }

    public void progressComplete(RemoteFile rf) {
        if (needToNotify() && canNotify()) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /**
     * After the first wake-up for a target, notified is set and canNotify is cleared, so later
     * updates do nothing until concat resets notified and canNotify is turned on again.
     */
    public void progressUpdate(RemoteFile rf, long progress, long max) {
        if (needToNotify() && canNotify()) {
            if (progress >= getPositionToNotify()) {
                synchronized (this) {
                    notifyAll();
                }
                notified = true;
                setCanNotify(false);
            }
        }
    }

    public long getPositionToNotify() {
        return positionToNotify;
    }

    public boolean needToNotify() {
        return (notified == false);
    }

    public void cancel() {
        // Aborts whatever request ServerAPI has registered for this file, then marks the streamer
        // canceled, completes progress and wakes waiters; isDone is left for run to set.
        HttpRequestBase method = ServerAPI.getInstance().getActiveMethods().get(cp.getRemoteFile());
        if (method != null) {
            method.abort();
        }
        isCanceled = true;
        dispatchComplete();
        synchronized(this) {
            notifyAll();
        }
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public boolean isDone() {
        return isDone;
    }

    @Override
    public void setStartSize(long startSize) {
        super.setStartSize(startSize);
        // The UI start size comes from the local file's length, not from the argument.
        uiProgress.setStartSize(this.getCurrentFile().getLocalFile().length());
    }    

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public long getFetchStart() {
        return cp.getPosition();
    }

    /**
     * The fetched range is at least one chunk long: position 0, 100 bytes to read and a chunk size
     * of 4096 give an end of 4096.
     */
    public long getFetchEnd() {
        long size;
        if (cp.getBytesToRead() > getChunkSize()) {
            size = cp.getBytesToRead();
        } else {
            size = getChunkSize();
        }
        return getFetchStart() + size;
    }

    /**
     * True when both streamers are for the same file and this streamer's fetch range covers the
     * other's requested range, which is its start plus bytes to read, not its chunk-sized end.
     * With the 0 to 4096 range above, a request at 500 for 1000 bytes is contained, since 1500 is
     * at most 4096.
     */
    public boolean contains(StreamerThread thread) {
        if (getCurrentFile().equals(thread.getCurrentFile()) == false) {
            return false;
        }
        boolean ret = getFetchStart() <= thread.getFetchStart() &&
                getFetchEnd() >= thread.getFetchStart() + thread.cp.getBytesToRead();
        if (ret) {
            log.debug(toString() + " contains " + thread.toString() + 
                    " for file " + cp.getRemoteFile());
        }
        return ret;
    }

    public void concat(StreamerThread thread) {
        // The target can move backwards if the merged request ends before the current target.
        this.positionToNotify = thread.getFetchStart() + thread.getChunkParser().getBytesToRead();
        // Re-arms notification so that waiters on the merged request can be woken.
        notified = false;
    }

    public ChunkParser getChunkParser() {
        return cp;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    public void setCanNotify(boolean canNotify) {
        this.canNotify = canNotify;
    }

    public boolean canNotify() {
        return canNotify;
    }

    public ProgressDispatcher getUIProgress() {
        return uiProgress;
    }

    public static enum Source {

        /**
         * Default streamer priorities; higher runs first, so FS requests outrank PREFETCH and
         * SYNC.
         */
        SYNC(1), PREFETCH(2), FS(10);
        private int priority;

        private Source(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    };


    @Override
    public String toString() {
        // Prints the fetch end, not a length.
        return "StreamerThread: " + getCurrentFile().getName() + " start: " + cp.getPosition() + " and fetching " + getFetchEnd();
    }
}
