/*
 * Schedules download streamers through one shared instance. enqueueStreamer either folds a request
 * into an existing non-canceled streamer whose range covers it, or adds a new streamer to a queue
 * ordered from highest to lowest priority. startNextStreamers moves queued streamers into the
 * active set and submits them to a fixed thread pool while fewer than NUM_THREADS are active,
 * skipping any whose file is already streaming. Each StreamerThread calls reportCompletion when
 * its run ends; that frees its slot and starts the next one. Both sets are synchronized
 * collections, and updates that span both also hold this object's lock.
 */
package com.elrador.filesystem;

import com.elrador.app.component.ShutdownComponent;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queues and runs the streamer threads that download file chunks, ordered by
 * priority, with at most NUM_THREADS of them active at once.
 */
public class StreamerManager implements ShutdownComponent {

    /**
     * Caps both the pool size and the active set. The constructor reads it once, so a later change
     * affects only the active-set cap in startNextStreamers.
     */
    public static int NUM_THREADS = 3;
    /**
     * Created lazily by getInstance on first use.
     */
    protected static StreamerManager instance;
    /* streamer threads */
    protected ExecutorService exec;
    protected Set<StreamerThread> queue;
    protected Set<StreamerThread> activeStreamers;
    private static Log log = LogFactory.getLog(StreamerManager.class);
    private boolean isRunning;

    public static StreamerManager getInstance() {
        if (instance == null) {
            instance = new StreamerManager();
        }
        return instance;
    }

    protected StreamerManager() {
        activeStreamers = Collections.synchronizedSet(new HashSet<StreamerThread>());
        exec = Executors.newFixedThreadPool(NUM_THREADS);
        // Ordered by StreamerComparator, so iteration yields the highest priority first.
        queue = Collections.synchronizedSet(new TreeSet<StreamerThread>(new StreamerComparator()));
        isRunning = true;
    }

    /**
     * Returns the streamer that will serve the request: an existing one when merged, or null after
     * shutdown. With wait set, it blocks until that streamer reaches the requested end, finishes,
     * is canceled or MAX_WAIT_TIME passes.
     */
    public StreamerThread enqueueStreamer(ChunkParser cp, StreamerThread.Source source, boolean wait) {
        if (!isRunning) {
            return null;
        }
        StreamerThread thread = new StreamerThread(cp, source, source.getPriority());
        StreamerThread overlappingStreamer = null;
        boolean isQueued = false;

        synchronized (this) {
            // Prefetch requests are never merged into another streamer.
            if (source != StreamerThread.Source.PREFETCH) {
                // look to see if we're already doing this thread so we can
                // beef it up if it needs more bytes

                overlappingStreamer = getOverlapStreamer(activeStreamers, thread);
                if (overlappingStreamer == null) {
                    overlappingStreamer = getOverlapStreamer(queue, thread);
                    // Set even when the queue holds no match; it is read only when a match was
                    // found.
                    isQueued = true;
                }
            }
            if (overlappingStreamer != null) {
                if (isQueued) {
                    // take it out before its priority changes, re-added below.
                    queue.remove(overlappingStreamer);
                }
                // Merging can only raise the priority of the existing streamer, never lower it.
                if (thread.getPriority() > overlappingStreamer.getPriority()) {
                    overlappingStreamer.setPriority(thread.getPriority());
                }
                log.debug("Combining streamers, old: " + overlappingStreamer + "\nnew: " + thread);
                // Moves the existing streamer's wake-up point to the end of the new request, so
                // the wait below ends at the right place.
                overlappingStreamer.concat(thread);
                // From here on, the caller's wait and the return value refer to the merged
                // streamer.
                thread = overlappingStreamer;
                if (isQueued) {
                    // need to re-sort the priority queue.
                    queue.add(thread);
                }
            }
        }
        if (overlappingStreamer == null) {
            // Looks first in the queue, then among active streamers, for any streamer of the same
            // file.
            StreamerThread current = getStreamer(cp.getRemoteFile());

            if (current != null && thread.getPriority() > current.getPriority()) {
                // then we probably need to cancel this guy and start the new one
                log.info("Canceling streamer: " + current + "\nbecause of: " + thread);
                // For example, an FS request (priority 10) cancels a SYNC streamer (priority 1) of
                // the same file; an equal or lower priority leaves it running.
                current.cancel();
            }
            queue.add(thread);
        }
        startNextStreamers();
        if (wait) {
            try {
                synchronized (thread) {
                    // run sets isDone under this same monitor, so checking it here cannot miss the
                    // final notifyAll.
                    if (!thread.isDone()) {
                        thread.waitWithTimeout();
                    }
                    else {
                        log.debug("Not waiting on streamer, already done");
                    }
                }
            }
            catch (InterruptedException e) {
                log.error("Streamer client wait unexpectedly interrupted.", e);
            }
        }
        return thread;
    }

    public StreamerThread fetchFile(RemoteFile rf) {
        // Whole-file SYNC download from offset 0, without waiting.
        return fetchFile(rf, StreamerThread.Source.SYNC, 0, rf.getLatestSize());
    }

    public StreamerThread fetchFile(RemoteFile rf, StreamerThread.Source source, long start, long length) {
        ChunkParser cp = new ChunkParser(rf, start, length);
        return enqueueStreamer(cp, source, false);
    }

    /**
     * Called from the streamer's own run when it ends; removing it first frees the slot that
     * startNextStreamers below fills.
     */
    public void reportCompletion(StreamerThread streamer) {
        log.debug("Finished streamer: " + streamer);
        activeStreamers.remove(streamer);
        
        synchronized (streamer) {
            streamer.dispatchComplete();
        }
        RemoteFile remoteFile = streamer.getCurrentFile();
        if (remoteFile.isCached()) {
            NativeHelper.refreshFile(remoteFile);
        }

        startNextStreamers();
        SyncManager.getInstance().reportActivity(true, activeStreamers.size());        
    }

    public int numCurrentlyStreaming() {
        return activeStreamers.size();
    }

    /**
     * Also true when the file is already streaming.
     */
    public boolean isQueued(RemoteFile rf) {
        synchronized (queue) {
            for (StreamerThread thread : queue) {
                if (thread.getCurrentFile().equals(rf)) {
                    return true;
                }
            }
        }
        return isStreaming(rf);
    } 

    public boolean isStreaming(RemoteFile rf) {
        synchronized (activeStreamers) {
            for (StreamerThread thread : activeStreamers) {
                if (thread.getCurrentFile().equals(rf)) {
                    return true;
                }
            }
            return false;
        }        
    } 
    
    public StreamerThread getStreamer(RemoteFile rf) {
        synchronized (queue) {
            for (StreamerThread thread : queue) {
                if (thread.getCurrentFile().equals(rf)) {
                    return thread;
                }
            }
        }
        synchronized (activeStreamers) {
            for (StreamerThread thread : activeStreamers) {
                if (thread.getCurrentFile().equals(rf)) {
                    return thread;
                }
            }
            return null;
        }        
    }  
    
    /**
     * A null source matches streamers of every source for the file. Queued matches are collected
     * first and removed afterwards, because removing from the set while iterating it would fail.
     * Active matches are canceled but stay in their set until their run ends and reportCompletion
     * removes them.
     */
    public void cancelStreamer(RemoteFile rf, StreamerThread.Source source) { 
        boolean change = false;
        
        synchronized (queue) {
            Set<StreamerThread> toRemoveFromQueue = new HashSet<StreamerThread>();
            for(StreamerThread thread : queue) {
                if(thread.getCurrentFile().equals(rf) && (thread.getSource()==source || source==null)) {
                    toRemoveFromQueue.add(thread);
                }   
            }
            for(StreamerThread thread: toRemoveFromQueue) {
                log.info("Canceling streamer for file: " + rf.getName());
                thread.cancel();
                change = true;
                queue.remove(thread);                
            }
        }
        
        synchronized (activeStreamers) {
            for(StreamerThread thread : activeStreamers) {
                if(thread.getCurrentFile().equals(rf) && (thread.getSource()==source || source==null)) {
                    log.info("Canceling streamer for file: " + rf.getName());
                    thread.cancel();
                    change = true;
                }   
            }
        }
        if(change) 
            SyncManager.getInstance().reportActivity(true, activeStreamers.size() + queue.size());
    }

    /**
     * Example with NUM_THREADS 3: files A and B are active, and the queue holds an FS streamer for
     * A followed by a SYNC one for C. The A streamer is skipped because A is streaming, C is
     * started, and the loop stops at three active.
     */
    protected synchronized void startNextStreamers() {
        if (!isRunning) {
            return;
        }
        while (activeStreamers.size() < NUM_THREADS) {
            StreamerThread nextStreamer = null;
            synchronized (queue) {
                for (StreamerThread streamer : queue) {
                    // Keeps a second streamer for a file waiting while another one for that file
                    // runs.
                    if (!isStreaming(streamer.getCurrentFile())) {
                        nextStreamer = streamer;
                        break;
                    }
                }
            }
            if (nextStreamer == null) {
                return;
            }
            // The move between sets holds this lock, so the overlap search in enqueueStreamer
            // cannot see the streamer in neither set.
            synchronized (this) {
                queue.remove(nextStreamer);
                activeStreamers.add(nextStreamer);
            }
            log.debug("Starting streamer: " + nextStreamer);
            exec.submit(nextStreamer);
            SyncManager.getInstance().reportActivity(true, activeStreamers.size());
        }
    }

    protected class StreamerComparator implements Comparator<StreamerThread> {

        /**
         * Higher priority sorts first: comparing priority 10 with priority 1 returns -1, which
         * places the 10 ahead.
         */
        public int compare(StreamerThread o1, StreamerThread o2) {
            int p1 = o1.getPriority();
            int p2 = o2.getPriority();
            if (p1 < p2) {
                return 1;
            }

            // equal priorities compare as equal, so the queue keeps one streamer per priority.
            if (p1 == p2) {
                return 0;
            }

            return -1;
        }
    }

    protected StreamerThread getOverlapStreamer(Set<StreamerThread> set, StreamerThread newThread) {
        /**
         * Returns a non-canceled streamer from the set whose range contains
         * the range of the one we want to start.
         */
        synchronized (set) {
            for (StreamerThread thread : set) {
                // Canceled streamers are skipped, so new requests are not merged into work being
                // abandoned.
                if (!thread.isCanceled() && thread.contains(newThread)) {
                    return thread;
                }
            }
            return null;
        }
    }

    /**
     * Clearing isRunning first makes later enqueueStreamer calls return null and stops
     * startNextStreamers from submitting more.
     */
    public void shutdown() {
        isRunning = false;
        /**
         * Cancel all queued and active streamers.
         */
        synchronized(queue) {
            for(StreamerThread thread: queue) {
                thread.cancel();
            }
        }
        synchronized(activeStreamers) {
            for(StreamerThread thread: activeStreamers) {
                thread.cancel();
            }
        }
        // Only stops the pool from taking new tasks; the cancel calls above are what abort the
        // running streamers' requests.
        exec.shutdown();
    }
}
