/*
 * Counts activity on remote files and reports it to the server on a schedule. recordActivity
 * stamps the time, bumps a counter and, on its first call, registers one periodic check with
 * RunnableManager. That check calls publish only when at least three hours separate the last
 * activity from the last report. publish sends the timestamp and count from a daemon thread, then
 * resets the count.
 */
package com.elrador.analytics;

import com.elrador.app.RunnableManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActivityLogger {
    /**
     * Three hours in milliseconds: 1000 * 60 * 60 * 3 = 10,800,000.
     */
    private final static int updateFrequency = 1000 * 60 * 60 * 3;
    private static ActivityLogger instance = null;

    private long lastUpdate = 0;
    private long lastActivity = 0;
    private boolean isRegistered = false;
    private int numActivity = 0;

    private static Log log = LogFactory.getLog("ALogger");

    public static ActivityLogger getInstance() {
        if(instance == null)
            instance = new ActivityLogger();

        return instance;
    }

    private ActivityLogger() {}

    public void recordActivity(RemoteFile remoteFile) {
        if(remoteFile == null || remoteFile.isRoot() || remoteFile.shouldIgnore())
            return;

        // Both fields are read later by the scheduled check and the publish thread.
        lastActivity = System.currentTimeMillis();
        numActivity++;
        registerRunnable();
    }

    public void registerRunnable() {
        // The flag makes repeated activity register only one periodic runnable.
        if(isRegistered)
            return;

        isRegistered = true;

        RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                // lastUpdate starts at 0, so the first check after any activity publishes, because
                // an epoch-millisecond timestamp far exceeds three hours.
                if(lastActivity - lastUpdate < updateFrequency)
                    return;

                lastUpdate = System.currentTimeMillis();
                publish();
            }
        }, 10 * 60 * 1000, false);
    }

    public void publish() {
        final Thread publishThread = new Thread("publishThread") {
            public void run() {
                try {
                    ServerAPI.getInstance().reportActivity(lastActivity, numActivity);
                }
                catch (RemoteServerException e) {
                    log.error("Couldn't update to server", e);
                }
                finally {
                    // Runs in finally, so the count restarts from zero whether or not the report
                    // reached the server.
                    numActivity = 0;
                }
            }
        };

        publishThread.setDaemon(true);
        publishThread.start();
    }
}
