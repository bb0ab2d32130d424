/*
 * Times 20 bandwidth requests of 10000 bytes each, first with no upload limit and then with a
 * limit of 100000 bytes a second, with automatic mode off. The limited run must take at least 1800
 * ms and more than ten times as long as the unlimited one. The limit is set back to 0 at the end.
 */
package com.elrador.io;

import static org.junit.Assert.assertTrue;

import com.elrador.configuration.SpeedSettings;

import org.junit.Test;

public class ThrottleManagerTest {
    /**
     * Returns the milliseconds the requests took; nothing else runs inside the timed loop.
     */
    static long transfer(int chunks, int chunkSize) {
        long start = System.nanoTime();
        for (int i = 0; i < chunks; i++) {
            ThrottleManager.requestBandwidth(chunkSize, false);
        }
        return (System.nanoTime() - start) / 1000000;
    }

    @Test
    public void uploadLimitHoldsTheTransferToItsRate() {
        SpeedSettings.setAutomaticMode(false);
        // A limit of 0 gives the unlimited run that the limited one is compared with.
        SpeedSettings.setMaxUploadBandwidth(0, false);
        long unlimited = transfer(20, 10000);

        SpeedSettings.setMaxUploadBandwidth(100000, false);
        long limited = transfer(20, 10000);

        // 200,000 bytes at 100,000 bytes a second: the first chunk goes at once, the other 19 wait their turn
        assertTrue("took " + limited + " ms", limited >= 1800);
        // Math.max keeps the bound at least 10 ms when the unlimited run rounds down to 0.
        assertTrue("unlimited took " + unlimited + " ms", limited > 10 * Math.max(unlimited, 1));
        SpeedSettings.setMaxUploadBandwidth(0, false);
    }
}
