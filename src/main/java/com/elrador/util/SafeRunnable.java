/*
 * Runs safeRun and logs any Exception it throws instead of letting it escape run; Errors still
 * propagate.
 */
package com.elrador.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SafeRunnable implements java.lang.Runnable {
    public void run() {
        try {
            safeRun();
        } catch (Exception e) {
            Log log = LogFactory.getLog(SafeRunnable.class);
            log.error("Exception in runnable", e);
        }
    }

    public abstract void safeRun();
}
