/*
 * Schedules periodic and one-time tasks on a lazily created singleton pool of four daemon threads.
 * Periodic tasks get an id from a shared counter, and their futures are kept in a concurrent map
 * so that unregistering can find and cancel them. One-time tasks hand their future straight back
 * to the caller. Either kind can be wrapped so that the pool thread only passes the runnable on to
 * ZumoUI.asyncExec.
 */
package com.elrador.app;

import com.elrador.ui.ZumoUI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs periodic and one-time tasks, on the SWT thread when asked.
 * UI tasks are dropped while there is no display.
 */
public class RunnableManager {
    private static RunnableManager instance;

    private final ScheduledExecutorService executor;
    /**
     * Maps each registered id to its future. An entry leaves only through unregisterRunnable.
     */
    private final Map<Long, ScheduledFuture<?>> tasks = new ConcurrentHashMap<Long, ScheduledFuture<?>>();
    /**
     * Starts at 1 and uses getAndIncrement, so ids are positive and distinct even across threads.
     */
    private final AtomicLong nextId = new AtomicLong(1);

    public static synchronized RunnableManager getInstance() {
        if (instance == null) {
            instance = new RunnableManager();
        }
        return instance;
    }

    private RunnableManager() {
        // Daemon threads keep the pool from holding the JVM open at exit. All four threads share
        // one name.
        executor = Executors.newScheduledThreadPool(4, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "RunnableManager");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Runs the runnable every periodMs milliseconds, the first time after one period.
     *
     * @return the id to unregister it with (always > 0)
     */
    public long registerRunnable(Runnable r, long periodMs, boolean onUiThread) {
        long id = nextId.getAndIncrement();
        // A period of 0 or less becomes 1 ms, because scheduleWithFixedDelay rejects a
        // non-positive delay.
        long period = Math.max(1, periodMs);
        // With a fixed delay, each run starts one period after the previous run ends, so slow runs
        // never overlap. If a run throws, the executor stops all later runs of the task.
        tasks.put(id, executor.scheduleWithFixedDelay(wrap(r, onUiThread), period, period, TimeUnit.MILLISECONDS));
        return id;
    }

    public void unregisterRunnable(long id) {
        ScheduledFuture<?> future = tasks.remove(id);
        if (future != null) {
            // cancel(false) lets a run already in progress finish. An unknown or already removed
            // id does nothing.
            future.cancel(false);
        }
    }

    public Future<?> scheduleOneTimeTask(Runnable r, long delay) {
        return scheduleOneTimeTask(r, delay, false);
    }

    public Future<?> scheduleOneTimeTask(Runnable r, long delay, boolean onUiThread) {
        // A negative delay is clamped to 0, so the task runs as soon as a thread is free.
        return executor.schedule(wrap(r, onUiThread), Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    private Runnable wrap(final Runnable r, boolean onUiThread) {
        if (!onUiThread) {
            return r;
        }
        // For wrapped tasks, the future completes once the runnable is handed to asyncExec, not
        // once it has run.
        return new Runnable() {
            public void run() {
                ZumoUI.asyncExec(r);
            }
        };
    }
}
