/*
 * Per-file write locks shared by all instances through two static maps keyed by file id: one holds
 * the object that waiters synchronize on, the other the owning thread. acquire creates both
 * entries under the class monitor. If an entry already exists, it returns at once for the same
 * thread or an equal handle; otherwise it waits on the existing object until release removes the
 * entries and notifies, then retries. Only the instance whose lockId was set removes entries.
 * getMoveLock hands out one separate, lazily created ReentrantLock.
 */
package com.elrador.filesystem;

import com.elrador.file.RemoteFile;
import com.elrador.util.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileLock {
    /**
     * Milliseconds per wait, so a waiter rechecks the map every second even when no notify
     * arrives, as after forceUnlock.
     */
    private static final int TIMEOUT = 1000;
    private static Map<Long, Object> writeLocks;
    private static Map<Long, Thread> writeThreads;
    private static Lock moveLock = null;
    private static Log log = LogFactory.getLog(FileLock.class);
    /**
     * Holds the file id only when this instance created the map entry, else -1; release and
     * isAcquiredHere test it.
     */
    private long lockId;
    /**
     * Also set to true on a same-thread or same-handle reentry, where lockId stays -1.
     */
    private boolean acquired;
    private RemoteFile file;
    private String fileHandle;

    public static final long NOT_LOCKED = -1;

    public static Lock getMoveLock() {
        synchronized (FileLock.class) {
            if (moveLock == null) {
                moveLock = new ReentrantLock();
            }
        }
        return moveLock;
    }

    static {
        writeLocks = Collections.synchronizedMap(new HashMap<Long, Object>());
        writeThreads = Collections
                .synchronizedMap(new HashMap<Long, Thread>());
    }

    public static boolean isLocked(RemoteFile file) {
        if (file == null) return false;
        return writeLocks.get(file.getId()) != null;
    }

    /**
     * Don't use this method to unlock a file. It removes the lock entries
     * of the file without notifying waiting threads.
     * 
     * @param file file whose lock entries are removed
     */
    public static void forceUnlock(RemoteFile file) {
        if (file == null) return;
        writeLocks.remove(file.getId());
        writeThreads.remove(file.getId());
    }

    public void clear() {
        file = null;
        lockId = -1L;
        fileHandle = null;
        acquired = false;
    }

    public FileLock(RemoteFile file) {
        this(file, null);
    }

    public FileLock(RemoteFile file, String fileHandle) {
        this.lockId = -1L;
        this.acquired = false;
        this.file = file;
        this.fileHandle = fileHandle;
    }

    public void acquire() {
        acquire(false);
    }

    @SuppressWarnings("all")
    public void acquire(boolean silent) {

        if (file == null) return;
        Object lockObj = null;
        Thread thread = null;
        long id = file.getId();
        // The check and the insert happen under one monitor, so two threads cannot both create the
        // entry for one id.
        synchronized (FileLock.class) {
            lockObj = writeLocks.get(id);
            thread = writeThreads.get(id);
            if (lockObj == null) {
                // With a handle, the handle itself is the lock object, so below another instance
                // with an equal handle counts as the holder.
                lockObj = (fileHandle != null) ? fileHandle : new Object();
                lockId = id;
                acquired = true;
                writeLocks.put(id, lockObj);
                thread = Thread.currentThread();
                writeThreads.put(id, thread);
            }
    
        }

        if (lockId != -1) {
            return;
        }

        // Reentry: acquired becomes true but lockId stays -1, so release on this instance leaves
        // the entry in place.
        if ((fileHandle != null && lockObj.equals(fileHandle))
                || thread == Thread.currentThread()) {
            acquired = true;
            return;
        }

        try {
            synchronized (lockObj) {
                do {
                    lockObj.wait(TIMEOUT);
                    // Once the entry is gone, leave the loop and retry from the top, since another
                    // thread may take the lock first.
                    if (!writeLocks.containsKey(id)) {
                        break;
                    }
                    if (!silent) {
                        log.info("Still waiting for lock on " + file,
                                new Exception());

                        thread = writeThreads.get(id);
                        if (thread == null) {
                            log.error("improper state. Shouldn't happen.");
                            // keep waiting for the lock to be released
                        }
                        else {
                            log.error("====lock held====");
                            log.info(LogUtil.printStack(thread));
                        }
                    }
                } while (true);
            }
            acquire(silent);
        }
        catch (InterruptedException e) {
            log.debug("Lock interrupted", e);
        }
    }

    public void tryAcquire() {
        if (file == null) return;
        synchronized (FileLock.class) {
            // Returns without the lock whenever any entry exists, even one held by the current
            // thread; otherwise acquire finds no entry and cannot wait.
            if (isLocked()) { return; }
            acquire();
        }
    }

    public boolean isLocked() {
        if (file == null) return false;
        return isLocked(file);
    }

    @SuppressWarnings("all")
    public void release() {

        if (isAcquiredHere() && lockId != -1 && file != null) {
            Object obj = writeLocks.remove(lockId);
            writeThreads.remove(lockId);
            if (obj != null) {
                // Wakes the threads that wait on this object in acquire.
                synchronized (obj) {
                    obj.notifyAll();
                }
            }
            lockId = -1;
            acquired = false;
        }
    }

    public boolean isAcquiredHere() {
        return (lockId != -1);
    }

    public boolean isAcquired() {
        return acquired;
    }
}
