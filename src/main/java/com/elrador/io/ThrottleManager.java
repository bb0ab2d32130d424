package com.elrador.io;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.configuration.SpeedSettings;

/**
 * Holds uploads and downloads to the bandwidth limits in SpeedSettings. Each transfer asks for its bytes before it
 * moves them, and waits until the limit allows them; with no limit set it never waits. On shutdown every waiting
 * transfer goes on.
 */
public class ThrottleManager implements ShutdownComponent {
    private static ThrottleManager instance;

    /** When the bytes already granted in each direction have been paid for, in ms. */
    private long downloadFreeAt = 0;
    private long uploadFreeAt = 0;
    private boolean shutdown = false;

    public static synchronized ThrottleManager getInstance() {
        if (instance == null) {
            instance = new ThrottleManager();
        }
        return instance;
    }

    /**
     * Waits until the bandwidth limit lets the bytes through.
     *
     * @param download true for a download, false for an upload
     */
    public static void requestBandwidth(long bytes, boolean download) {
        long limit = download ? SpeedSettings.getMaxDownloadBandwidth() : SpeedSettings.getMaxUploadBandwidth();
        if (limit > 0) {
            getInstance().await(bytes, limit, download);
        }
    }

    /**
     * Each call reserves its bytes by moving freeAt forward by their send time, then waits for its
     * own slot to start. Example: 1000 B/s, idle, 500 bytes: freeAt = now + 500, wait = 0, so it
     * goes at once; a second 500-byte call right after waits 500 ms.
     */
    private synchronized void await(long bytes, long bytesPerSecond, boolean download) {
        long now = System.currentTimeMillis();
        // Math.max with now keeps idle time from building up as credit.
        long freeAt = Math.max(now, download ? downloadFreeAt : uploadFreeAt) + bytes * 1000 / bytesPerSecond;
        if (download) {
            downloadFreeAt = freeAt;
        } else {
            uploadFreeAt = freeAt;
        }
        long wait;
        // Recomputed after each wake, because wait can return early; shutdown ends every wait.
        while (!shutdown && (wait = freeAt - bytes * 1000 / bytesPerSecond - System.currentTimeMillis()) > 0) {
            try {
                wait(wait);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and stops waiting; the reserved time is not given back.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized void shutdown() throws ComponentException {
        shutdown = true;
        notifyAll();
    }
}
