/*
 * Runs background synchronization from a single shared instance that holds one SyncTask per
 * TaskType, plus a map of the earliest time each task may next run. The public force and pause
 * methods only move those times earlier or change pause counters, and a low-priority daemon thread
 * started by startup checks the map about once a second and runs whichever tasks are due.
 * Reporting tasks call back through the ProgressListener methods into updateStatus, which shows
 * the first reporting task that has a status on the status console page and the tray.
 * reportActivity tracks upload and download counts so that NativeHelper sleep control is switched
 * on while transfers run and switched off again after a minute of idleness.
 */
package com.elrador.sync;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.cache.FileCategory;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncTask.TaskType;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole.Page;
import com.elrador.ui.console.StatusConsolePage;
import com.elrador.util.APINotification;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpRequestBase;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncManager extends ProgressDispatcher implements Runnable,
        StartupComponent, ShutdownComponent, ProgressListener, EventListener {

    /**
     * Translator for user-visible text such as notification titles, the "and N more" suffix and
     * the streaming status.
     */
    protected static I18n i18n = I18nFactory.getI18n(SyncManager.class,
            "com.elrador.i18n.Messages");

    /** Number of entries to process from the database at a time */
    protected static final int BATCH_SIZE = 300;

    /** Default delay before an upload starts */
    public static final int MIN_UPLOAD_DELAY = 1 * 1000;

    /** Delay before an upload starts when a longer delay is requested */
    public static final int MID_UPLOAD_DELAY = 4 * 1000;

    /** The maximum amount of time we'll wait before starting upload */
    public static final int MAX_UPLOAD_DELAY = 7500;

    /** Duration to delay downloads */
    public static final int DOWNLOAD_DELAY = 2500;

    /** Duration we'll stay active but idle before we allow sleep */
    public static final int SLEEP_DELAY = 60 * 1000;

    /** Wait duration until the next periodic sync while push is connected */
    public static final int PUSH_SYNC_LONG_WAIT = 60 * 1000;

    /** Wait duration until the next periodic sync without push connection */
    public static final int SYNC_LONG_WAIT = 10 * 1000;

    /** Wait duration before a requested (non-periodic) sync */
    public static final int SYNC_SHORT_WAIT = 1 * 1000;

    /** Number of bytes to prefetch */
    public static final int PREFETCH_BYTES = 512 * 1000;

    /**
     * Time in milliseconds of the most recent forceUpload call, starting at construction time;
     * tasks read it through getLastUploadRequest.
     */
    private long lastUploadRequest;
    /**
     * Set by forceSync and at construction, cleared only through resetRequestedSync.
     */
    private boolean requestedSync;

    /**
     * Absolute time in milliseconds before which each task type must not run; a missing entry
     * counts as due on the next pass.
     */
    private Map<TaskType, Long> taskDelay;
    /**
     * An EnumMap, so run visits the tasks in TaskType declaration order, not in the order addTask
     * registered them.
     */
    private Map<TaskType, SyncTask> tasks;

    /**
     * Loop flag for run; shutdown clears it so the thread exits after its current task or sleep.
     */
    private boolean isRunning;
    /**
     * Nesting count: each pause adds one, each resume subtracts one and is clamped at zero; any
     * value above zero means paused.
     */
    private int pauseTransfer;
    /**
     * Same nesting count as pauseTransfer, but for metadata synchronization.
     */
    private int pauseSync;
    /**
     * The one loop thread; startup creates it only while this is null, and shutdown resets it.
     */
    private Thread syncThread;
    /**
     * Files whose transfers cancelNetworkIO stopped; each stays here until resumeNetworkIO removes
     * it.
     */
    private Set<RemoteFile> canceledFiles;
    private static Log log = LogFactory.getLog(SyncManager.class);
    /**
     * Non-null while the thread that aborts requests on pause is running, so that a second one is
     * not started.
     */
    private Thread abortThread;
    /**
     * Latest counts passed to reportActivity, stored as given rather than summed.
     */
    private int numUploaders;

    private int numDownloaders;
    /**
     * Pending job that turns sleep control back off after SLEEP_DELAY of idleness; null when none
     * is pending.
     */
    private Future<?> allowSleepFuture;
    /**
     * Reporting task types in the order addTask registered them; updateStatus uses the first one
     * that has a status.
     */
    private List<TaskType> priorityList;

    /**
     * Whether the last status that was applied showed activity, so that one final "completed"
     * update is still sent after activity ends.
     */
    private boolean lastActivity;
    /**
     * Time of the last status refresh, used for the one-per-second throttle.
     */
    private long lastProgressUpdate;

    /**
     * Type currently holding the exclusive slot, or ANY when the slot is free; it starts out held
     * by SYNC_METADATA.
     */
    private TaskType exclusiveTask;

    private static SyncManager instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SyncManager getInstance() {
        if (instance == null)
            instance = new SyncManager();

        return instance;
    }

    /**
     * Builds all tasks, each due at once, and sets the initial state; registration order fixes the
     * reporting priority.
     */
    private SyncManager() {
        // Set before the tasks are built, so any getInstance call made on this thread during
        // construction returns this object instead of building another one.
        instance = this;

        pauseTransfer = 0;
        pauseSync = 0;
        numUploaders = 0;
        numDownloaders = 0;
        lastProgressUpdate = 0;

        // These collections are wrapped as synchronized because callers on other threads update
        // them while the loop thread reads them.
        canceledFiles = Collections.synchronizedSet(new HashSet<RemoteFile>());
        taskDelay = Collections.synchronizedMap(new EnumMap<TaskType, Long>(
                TaskType.class));
        tasks = Collections.synchronizedMap(new EnumMap<TaskType, SyncTask>(
                TaskType.class));
        lastActivity = false;

        priorityList = Collections.synchronizedList(new ArrayList<TaskType>());

        // initialize the API notification singleton
        APINotification.getInstance();

        // The order of these calls determines the order in which
        // reporting tasks are asked for their status
        addTask(new SyncUploadTask()); // upload file contents
        addTask(new SyncDownloadTask());
        // download file contents
        addTask(new SyncMetadataTask());
        // download updated metadata
        addTask(new SyncDownloadChunkTask());
        // download required chunk
        addTask(new SyncUploadShareTask());
        // upload newly created shares
        addTask(new SyncDeflateTask());
        // decide on deflate of inflated files based on cache settings
        addTask(new SyncSingleMetadataTask());
        // handle single metadata requests
        addTask(new SyncPlaylistTask());
        // playlist changes

        exclusiveTask = TaskType.SYNC_METADATA;

        abortThread = null;
        // Starting at construction time makes the first upload pass treat the upload as just
        // requested.
        lastUploadRequest = System.currentTimeMillis();
        // True at start so that the first metadata pass behaves as if a sync had been asked for.
        requestedSync = true;

        // Begins in the same sleep state that idleness restores in reportActivity.
        NativeHelper.setSleep(false);
        // Registers for application events, so onApplicationEvent can react to CONNECTED.
        Application.getInstance().addEventListener(this);
    }

    public long getUploadTotal() {
        // The cast holds because the constructor registers a SyncUploadTask under UPLOAD.
        return ((SyncUploadTask) getTask(TaskType.UPLOAD)).getTotal();
    }

    /**
     * Uses the long wait, so a periodic sync is due in 10 s, or in 60 s while push is connected.
     */
    public void periodicForceSync() {
        forceSync(true);
    }

    public void forceSync() {
        forceSync(false);
    }

    /**
     * A zero delay makes the task due on the next loop pass, so it runs within about a second.
     */
    public void forceShareUpload() {
        scheduleTask(TaskType.UPLOAD_SHARE, 0);
    }

    public void forceDeflate() {
        scheduleTask(TaskType.DEFLATE, 0);
    }

    public void forceDownload() {
        forceDownload(false);
    }

    /**
     * The delayed form waits DOWNLOAD_DELAY, 2.5 s, before the download is due.
     */
    public void forceDownload(boolean delayed) {
        scheduleTask(TaskType.DOWNLOAD, delayed ? DOWNLOAD_DELAY : 0);
    }

    public void forceUpload() {
        forceUpload(false);
    }

    /**
     * Records when the request came, then asks for 1 s, or 4 s with longDelay; scheduleTask never
     * postpones, so a 4 s request leaves an upload already due in 1 s at 1 s.
     */
    public void forceUpload(boolean longDelay) {
        lastUploadRequest = System.currentTimeMillis();
        int delay = MIN_UPLOAD_DELAY;
        if (longDelay) {
            delay = MID_UPLOAD_DELAY;
        }

        scheduleTask(TaskType.UPLOAD, delay);
    }

    public void forceDownloadChunks() {
        scheduleTask(TaskType.DOWNLOAD_CHUNK, 0);
    }

    /**
     * A requested sync is due in SYNC_SHORT_WAIT, 1 s; the long form waits 60 s while the push
     * handler is connected and 10 s otherwise.
     */
    private void forceSync(boolean longDelay) {
        requestedSync = true;

        int waitTime = SYNC_LONG_WAIT;
        if (PushHandler.getHandler().isConnected()) {
            waitTime = PUSH_SYNC_LONG_WAIT;
        }
        int delay = SYNC_SHORT_WAIT;
        if (longDelay) {
            delay = waitTime;
        }

        scheduleTask(TaskType.SYNC_METADATA, delay);
    }

    public void addMetadataRequest(MetadataRequest request) {
        // Queues the request on the single-metadata task and lets that task schedule itself.
        SyncSingleMetadataTask task = (SyncSingleMetadataTask) getTask(TaskType.SYNC_SINGLE_METADATA);
        task.addRequest(request);
        task.schedule(true);
    }

    public void resetDownloads() {
        SyncDownloadTask task = (SyncDownloadTask) tasks
                .get(TaskType.DOWNLOAD);
        task.resetDownloads();
    }

    public void updateSyncDelay() {
        // Resets SYNC_METADATA's default delay, which scheduleTask uses whenever it is called with
        // a null delay.
        int delay = SyncTask.NORMAL_SYNC_DELAY;
        TaskType.SYNC_METADATA.setDelay(delay);
    }

    /**
     * Marks the subtree for inflation and starts downloading its contents
     */
    public void inflateTree(RemoteFile file) {
        // Gives each file in the walk the INFLATE priority (10), saves it, and refreshes its
        // native view and icon.
        new RemoteTreeWalker() {
            @Override
            public void processFile(RemoteFile file) {
                file.setSyncPriority(SyncPriority.INFLATE.getPriority());

                log.debug("Marking file " + file + " for inflation");
                file.save();
                NativeHelper.refreshFile(file);
                NativeHelper.removeIcon(file);
            }
        }.walk(file, true, true);

        log.debug("Starting download after inflate request");
        // Makes the download task due at once, so that the newly marked files are fetched.
        forceDownload();
    }

    public void syncTree(RemoteFile file) {
        // Same walk as inflateTree, but it marks files ALWAYS_KEEP (1) so that they stay in sync.
        new RemoteTreeWalker() {
            @Override
            public void processFile(RemoteFile file) {
                file
                        .setSyncPriority(SyncPriority.ALWAYS_KEEP
                                .getPriority());

                log.debug("Marking file " + file + " for sync");
                file.save();
                NativeHelper.refreshFile(file);
                NativeHelper.removeIcon(file);
            }
        }.walk(file, true, true);

        log.debug("Starting download after sync request");
        forceDownload();
    }

    public void desyncTree(RemoteFile file) {
        // Resets each file's sync priority, then forceDeflate lets the deflate task decide again
        // which local copies to drop.
        new RemoteTreeWalker() {
            @Override
            public void processFile(RemoteFile file) {
                file.resetSyncPriority(true);

                log.debug("Marking file " + file + " for inflation");
                file.save();
                NativeHelper.refreshFile(file);
                NativeHelper.removeIcon(file);
            }
        }.walk(file, true, true);

        forceDeflate();
    }

    /**
     * Cancels upload and / or download of a single file
     */
    public void cancelNetworkIO(RemoteFile file) {
        // Stops any streamer for the file, then aborts its HTTP request while holding the map's
        // lock, so the loop does not race with changes to the active methods.
        StreamerManager.getInstance().cancelStreamer(file, null);

        Map<RemoteFile, HttpRequestBase> activeMethods = ServerAPI
                .getInstance().getActiveMethods();
        synchronized (activeMethods) {
            Set<RemoteFile> keys = activeMethods.keySet();
            for (RemoteFile f : keys) {
                if (f.equals(file)) {
                    activeMethods.get(file).abort();
                }
            }
        }

        // Recorded after the abort, so shouldStopOperation keeps reporting true for this file
        // until resumeNetworkIO.
        canceledFiles.add(file);
    }

    public void cancelAllNetworkIO() {
        // Aborts every active request but neither clears the map nor marks any file as canceled,
        // so the tasks can retry the transfers on later passes.
        Map<RemoteFile, HttpRequestBase> activeMethods = ServerAPI
                .getInstance().getActiveMethods();
        synchronized (activeMethods) {
            Collection<HttpRequestBase> methods = activeMethods.values();
            for (HttpRequestBase method : methods) {
                method.abort();
            }
        }
    }

    public long getUploadBytes() {
        // Reads a single count row holding the bytes still to upload, passing the current time as
        // the query parameter.
        CountData count = DBServer.getInstance().read(CountData.class,
                SQL.GET_SIZE_TO_UPLOAD.prepared(), "Error getting upload count",
                System.currentTimeMillis());
        return count.getCount();
    }

    /**
     * Determine whether or not a given file transfer should be stopped
     * because the file has been marked as canceled.
     */
    public boolean shouldStopOperation(RemoteFile file) {
        return canceledFiles.contains(file);
    }

    /**
     * Only schedules the transfer tasks; files canceled one by one stay canceled until
     * resumeNetworkIO.
     */
    public void resumeAllNetworkIO() {
        forceUpload();
        forceDownload();
    }

    public void resumeNetworkIO(RemoteFile file) {
        canceledFiles.remove(file);
    }

    /**
     * Initiate prefetch of the given number of bytes of a file
     */
    public void prefetchFile(RemoteFile file, long prefetchBytes) {
        getDownloadTask().prefetchFile(file, prefetchBytes);
    }

    public void cancelPrefetchRequest(RemoteFile file) {
        getDownloadTask().cancelPrefetchRequest(file);
    }

    /**
     * Determine whether or not the sync manager should pause transfers,
     * because they are paused or the application is shutting down
     */
    public boolean isTransferPausedOrFinished() {
        // Shutdown counts as paused, so tasks stop transferring while the application closes.
        return pauseTransfer > 0 || Application.getInstance().isShuttingDown();
    }

    /**
     * Determine whether or not the sync manager should pause synchronization
     */
    public boolean isSyncPaused() {
        return pauseSync > 0 || Application.getInstance().isShuttingDown();
    }

    /**
     * Example: two pauses set the count to 2; the first resume leaves it at 1, still paused; the
     * second brings it to 0 and forces a sync. An extra resume at 0 is clamped at 0 and also
     * forces a sync.
     */
    public synchronized void setPauseSync(boolean pauseSync) {
        if (pauseSync)
            this.pauseSync++;
        else {
            this.pauseSync--;
            if (this.pauseSync <= 0) {
                this.pauseSync = 0;
                SyncManager.getInstance().forceSync();
            }
        }
    }

    /**
     * Only the 0 to 1 pause starts the abort thread; the resume branch runs on any resume while
     * the count is positive, including 2 to 1, and the counter changes only after these actions.
     */
    public synchronized void setPauseTransfer(boolean pauseTransfer) {
        if (pauseTransfer && this.pauseTransfer == 0) {
            SafeRunnable runnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    // Runs off the caller's thread, aborting and clearing every active request and
                    // then marking the status page as completed.
                    try {
                        log.info("Pausing all transfers");
                        Map<RemoteFile, HttpRequestBase> activeMethods = ServerAPI
                                .getInstance().getActiveMethods();
                        synchronized (activeMethods) {
                            Collection<HttpRequestBase> methods = activeMethods
                                    .values();
                            for (HttpRequestBase method : methods) {
                                method.abort();
                            }
                            activeMethods.clear();
                        }
                        ((StatusConsolePage) ZumoUI.getInstance().getConsole()
                                .getPage(Page.Status)).setCompleted();
                    } finally {
                        // Cleared in finally, so a later first pause can start a new abort thread
                        // even if this one failed.
                        abortThread = null;
                    }
                }
            };

            // If an abort thread from an earlier pause is still running, no second one is started.
            if (abortThread == null) {
                abortThread = new Thread(runnable, "CancelUploads");
                abortThread.setDaemon(true);
                abortThread.start();
            }
        } else if (!pauseTransfer && this.pauseTransfer > 0) {
            ((StatusConsolePage) ZumoUI.getInstance().getConsole().getPage(
                    Page.Status)).setCompleted();

            // Resuming makes uploads and downloads due at once and metadata sync due in 1 s.
            forceUpload();
            forceDownload();
            forceSync();
            log.info("Resuming transfers");
        }

        // Resume is clamped at zero, so an unmatched resume cannot leave a negative count.
        if (pauseTransfer)
            this.pauseTransfer++;
        else {
            this.pauseTransfer--;
            if (this.pauseTransfer < 0)
                this.pauseTransfer = 0;
        }
    }

    /**
     * Each pass visits every task; a task runs if it has no entry in taskDelay or its time has
     * passed. With no entry it runs again on every pass until something schedules it later.
     */
    public void run() {
        this.isRunning = true;
        while (isRunning) {
            // loop through all tasks, running each
            // one whose scheduled time has come
            for (TaskType type : tasks.keySet()) {
                // While offline the pass stops early and the loop retries after its sleep.
                if (ConnectionHandler.isOffline()) {
                    break;
                }

                Long delayUntil = taskDelay.get(type);
                SyncTask task = tasks.get(type);
                if (delayUntil == null
                        || delayUntil <= System.currentTimeMillis()) {
                    // only reset / delete if the task would run
                    taskDelay.remove(type);

                    task.run();

                    // Lets shutdown take effect between tasks without finishing the pass.
                    if (!isRunning)
                        return;
                }
            }

            try {
                // The one-second pause limits how precisely tasks are timed: a task with a zero
                // delay can wait up to about a second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Does nothing until the user is authenticated, so startup can be called again later; once the
     * thread exists, repeated calls do nothing.
     */
    public void startup() {
        if (syncThread == null) {
            // nothing below is valid until the user is authenticated
            if (!Authentication.getInstance().isAuthenticated()) {
                return;
            }

            syncThread = new Thread(this, "SyncManager");
            // Minimum priority and daemon, so the loop neither competes with the UI nor keeps the
            // JVM alive.
            syncThread.setPriority(Thread.MIN_PRIORITY);
            syncThread.setDaemon(true);
            syncThread.start();
        }
    }

    /**
     * Waits only 1 ms for the thread; it ends on its own once it sees isRunning is false. Clearing
     * syncThread lets a later startup create a new loop thread.
     */
    public void shutdown() {
        try {
            isRunning = false;
            if (syncThread != null) {
                syncThread.join(1);
            }
            syncThread = null;
        } catch (Exception e) {
            log.error("Cannot join threads", e);
        }
    }

    /**
     * Example: two downloads and no uploads count as busy, so sleep control is set on and any
     * pending job is canceled; when downloads later report 0, a job is scheduled to turn it off 60
     * s later unless activity returns first.
     */
    public void reportActivity(boolean downloading, int count) {
        if (downloading)
            numDownloaders = count;
        else
            numUploaders = count;

        boolean idle = numDownloaders + numUploaders == 0;
        // While idle with a job already pending, nothing is done, so repeated idle reports do not
        // restart the 60 s timer.
        if (idle && allowSleepFuture == null) {
            // allow sleep once we've been idle for a while
            allowSleepFuture = RunnableManager.getInstance()
                    .scheduleOneTimeTask(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            log.info("allowing sleep");
                            NativeHelper.setSleep(false);
                            // Cleared inside the job, so the next idle report can schedule a new
                            // one.
                            allowSleepFuture = null;
                        }
                    }, SLEEP_DELAY);
            // Forced, so the status display drops the activity at once instead of waiting for the
            // throttle.
            updateStatus(true);
        } else if (!idle) {
            log.info("preventing sleep " + downloading + " " + count);
            NativeHelper.setSleep(true);
            if (allowSleepFuture != null) {
                allowSleepFuture.cancel(false);
                allowSleepFuture = null;
            }
            updateStatus(true);
        }
    }

    /**
     * Example: five files with a limit of 3 give "a, b, c and 2 more."; "update" chooses the
     * updated-files title, any other action the new-files title, and the callback reveals the
     * first file. An empty list sends nothing.
     */
    public void notifyUser(String action, List<RemoteFile> list, int limit) {
        if (list.size() > 0) {
            String body = "";
            String sep = "";
            int i = 0;
            for (RemoteFile f : list) {
                if (i >= limit)
                    break;
                body += sep + f.getName();
                sep = ", ";
                i++;
            }
            if (list.size() - i > 0)
                body += i18n.tr(" and {0} more.", list.size() - i);

            RemoteFile firstObject = list.get(0);

            NotificationManager
                    .notifyUser(
                            action
                                    .equals("update") ? i18n.tr(
                                    "Files updated on {0}",
                                    GeneralConfig.getBrandName()) : i18n.tr(
                                    "New files available on {0}",
                                    GeneralConfig.getBrandName()), body,
                            new RevealFileCallback(firstObject));
        }
    }

    /**
     * The delay is boxed to an Integer; only the three-argument form treats null as the type's
     * default.
     */
    protected void scheduleTask(TaskType type, Integer delayMillis) {
        scheduleTask(type, delayMillis, false);
    }

    /**
     * Schedule a task to run with a specified delay
     */
    protected void scheduleTask(TaskType type, Integer delayMillis,
            boolean override) {
        long now = System.currentTimeMillis();
        long milliseconds = delayMillis == null ? type.getDelay()
                : delayMillis;

        Long scheduled = taskDelay.get(type);
        if (override || scheduled == null || scheduled > now + milliseconds)
            taskDelay.put(type, now + milliseconds);
    }

    /**
     * Every registered task is due at once; a reporting type also joins priorityList, and its
     * progress events come back to this manager.
     */
    private void addTask(SyncTask task) {
        TaskType type = task.getType();
        tasks.put(type, task);
        scheduleTask(type, 0);

        if (type.shouldReport()) {
            priorityList.add(type);
            task.addProgressListener(this);
        }
    }

    private SyncTask getTask(TaskType type) {
        return tasks.get(type);
    }

    private SyncDownloadTask getDownloadTask() {
        return (SyncDownloadTask) getTask(TaskType.DOWNLOAD);
    }

    protected void resetExclusiveTask() {
        exclusiveTask = TaskType.ANY;
    }

    /**
     * Grants the slot when it is free (ANY) or already held by the same type, and claims it;
     * another type is refused until resetExclusiveTask frees it. For example, DOWNLOAD gets false
     * while SYNC_METADATA holds the slot.
     */
    protected boolean canRunExclusiveTask(TaskType type) {
        if (exclusiveTask != type && exclusiveTask != TaskType.ANY) {
            return false;
        } else {
            exclusiveTask = type;
            return true;
        }
    }

    protected boolean hasRequestedSync() {
        return requestedSync;
    }

    protected void resetRequestedSync() {
        requestedSync = false;
    }

    protected long getLastUploadRequest() {
        return lastUploadRequest;
    }

    /**
     * Completion forces a status refresh, while progress and file-change events go through the
     * once-per-second throttle.
     */
    public void progressComplete(RemoteFile file) {
        updateStatus(true);
    }

    public void progressUpdate(RemoteFile file, long amount, long total) {
        updateStatus(false);
    }

    public void currentFileChanged(RemoteFile file) {
        updateStatus(false);
    }

    /**
     * Takes the status of the first reporting task in priorityList whose short status is not null;
     * if there is none but streams are active, it shows a streaming count. It then pushes the
     * result to the console page and the tray.
     */
    public void updateStatus(boolean force) {
        // we don't need more than a 1/sec update to the status
        if (!force && System.currentTimeMillis() - lastProgressUpdate < 1000)
            return;

        lastProgressUpdate = System.currentTimeMillis();

        boolean status = false;
        String operation = null;

        long completed = 0;
        // Defaults that are used unchanged in the streaming-only case, which shows 0 of 1.
        long total = 1;
        long timeLeft = 0;

        String statusText = null;

        // use the status of the first reporting task that has one
        for (TaskType type : priorityList) {
            SyncTask task = getTask(type);
            if (task == null) {
                continue;
            }

            operation = task.getStatus(true); // short status
            statusText = task.getStatus(false); // long status, for tray
            if (operation == null) {
                continue;
            }

            status = true;
            completed = task.getCompleted();
            total = task.getTotal();
            timeLeft = task.getTimeLeft();

            break;
        }

        // if the tasks haven't reported a status, then we'll use streamers
        if (!status && numDownloaders > 0) {
            status = true;
            operation = i18n.trn("Streaming {0} file...",
                    "Streaming {0} files...", numDownloaders, numDownloaders);
        }

        /**
         * We need to update if, (1) force (2) there was activity previously
         * (lastUpdate && !status) (3) we now have a status.
         */
        if (!(force || lastActivity || status))
            return;

        try {
            StatusConsolePage console = (StatusConsolePage) ZumoUI
                    .getInstance().getConsole().getPage(Page.Status);

            if (status) {
                // The tray switches to syncing only on the change from idle to active, not on
                // every update.
                if (!lastActivity)
                    ZumoUI.getInstance().getTray().setSyncing(true);

                console.setProgress(operation, completed, total, timeLeft);
            } else {
                ZumoUI.getInstance().getTray().setSyncing(false);
                console.setCompleted();
            }

            // The long status may be null, in which case the tray text is set to null.
            ZumoUI.getInstance().getTray().setStatusText(statusText);

        } finally {
            // Set in finally, so the activity state still advances if a UI call throws.
            lastActivity = status;
        }
    }

    public void onApplicationEvent(Application.Event event) {
        // A new connection makes uploads and downloads due at once and a metadata sync due in 1 s.
        if (event == Application.Event.CONNECTED) {
            forceSync();
            forceUpload();
            forceDownload();
        }
    }

    /**
     * Priorities set on files.
     */
    public enum SyncPriority {
        NEVER_KEEP(-5), /* never keep locally */
        DEFLATE(-1), /* deflate requested */
        AUTOMATIC(0), /* subject to cache policies */
        ALWAYS_KEEP(1), /* keep in sync */
        INFLATE(10); /* inflate requested */

        int priority;

        private SyncPriority(int p) {
            priority = p;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Returns null for an integer that matches no constant, such as 5.
         */
        public static SyncPriority getPriority(int p) {
            for (SyncPriority sp : SyncPriority.values()) {
                if (sp.priority == p)
                    return sp;
            }
            return null;
        }

        /**
         * Utility function to convert a cache category to a sync priority
         */
        public static SyncPriority getPriorityForFileCategory(
                FileCategory category) {
            SyncPriority rc = AUTOMATIC;
            switch (CacheSettings.getCachePolicy(category)) {
            case NeverKeep:
                rc = NEVER_KEEP;
                break;

            case Automatic:
                rc = AUTOMATIC;
                break;

            case AlwaysKeep:
                rc = ALWAYS_KEEP;
                break;

            default:
                rc = AUTOMATIC;
            }

            return rc;
        }

        /**
         * True for any value above 0, that is ALWAYS_KEEP (1), INFLATE (10) or any other positive
         * integer.
         */
        public static boolean isInflatePriority(RemoteFile f) {
            return f.getSyncPriority() > AUTOMATIC.getPriority();
        }

        /**
         * The three checks below need an exact match to one constant's value.
         */
        public static boolean isSetToManualInflate(RemoteFile f) {
            return f.getSyncPriority() == INFLATE.getPriority();
        }

        public static boolean isSetToManualSync(RemoteFile f) {
            return f.getSyncPriority() == ALWAYS_KEEP.getPriority();
        }

        public static boolean isSetToManualDeflate(RemoteFile f) {
            return f.getSyncPriority() == DEFLATE.getPriority();
        }
    }
}
