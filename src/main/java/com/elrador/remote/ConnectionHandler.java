package com.elrador.remote;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tracks whether the server can be reached. Going offline or back online is dispatched to the application, and while
 * offline the server is pinged periodically so that the client notices when it is back.
 */
public class ConnectionHandler {
    /**
     * 30 * 1000 is 30,000, the gap between pings while the server is unreachable.
     */
    protected static final long OFFLINE_PING_INTERVAL = 30 * 1000;

    private static Log log = LogFactory.getLog(ConnectionHandler.class);
    private static boolean offline = false;
    /**
     * -1 means no ping task is registered; it is only set while offline.
     */
    private static long pingRunnableId = -1;

    public static boolean isOffline() {
        return offline;
    }

    /**
     * State change and ping task bookkeeping happen under the class lock, so two racing calls
     * cannot both register a ping task or both unregister one.
     */
    public static void setOffline(boolean isOffline) {
        synchronized (ConnectionHandler.class) {
            // Repeated calls with the same state return early, so events are dispatched only on
            // real transitions and at most one ping task exists.
            if (offline == isOffline) {
                return;
            }
            offline = isOffline;

            if (isOffline) {
                pingRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // A successful ping goes through executeRequest, which calls
                        // setOffline(false), and that unregisters this very task.
                        ServerAPI.getInstance().pingNoThrow();
                    }
                }, OFFLINE_PING_INTERVAL, false);
            } else {
                RunnableManager.getInstance().unregisterRunnable(pingRunnableId);
                pingRunnableId = -1;
            }
        }

        // Logging and dispatch run after the lock is released, so listener code never holds the
        // class lock.
        log.info(isOffline ? "Server is offline" : "Server is back online");
        if (Application.getInstance() != null) {
            Application.getInstance().dispatchEvent(isOffline ? Application.Event.DISCONNECTED : Application.Event.CONNECTED);
        }
    }
}
