/*
 * Collects sync, share and media events in one process-wide instance and turns them into user
 * notifications through NotificationManager. addEvent buckets sync events by Events type in
 * syncList, and display() or a timer later shows them as one message per file, a joined list of
 * names, or a file count, depending on how many arrived. Once more than eventsThreshold events
 * arrive with gaps no longer than the time frame, two runnables take over display until a full
 * time frame passes with no new event. Media events use a separate 30-minute runnable that offers
 * an iTunes import. Public entry points and the sync-display runnables lock the instance.
 */
package com.elrador.util;

import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.callbacks.ItunesImportCallback;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.programs.MediaProgram;
import com.elrador.sync.SyncInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * API Notification manager keeps a new list of events. this list will be used
 * to display all information to the user at a specific instance.
 */

/*
 * THRESHOLD COUNT: We maintain a threshold count. If the user
 * receives more than x threshold events in the time frame of y, then we start
 * buffering all events every z period of time. This is to avoid notification
 * spam with the user. If the user received less than x events the others will
 * be displayed instantly.
 *
 * LOGIC FOR NOTIFICATION: We accumulate events and try to display them in one
 * spot to the user.
 */
public class APINotification {
    /**
     * Translator for user-facing strings; the {0} and {1} placeholders in tr calls are filled from
     * the following arguments.
     */
    protected static I18n i18n =
        I18nFactory.getI18n(APINotification.class, "com.elrador.i18n.Messages");

    /**
     * Kept lower-case because isMedia lower-cases the file name before matching suffixes.
     */
    static final String[] extensions = new String[] {".m4p",
                                                     ".m4a",
                                                     ".mp3",
                                                     ".m4b",
                                                     ".wav"};

    /**
     * Number of in-window events tolerated; throttling starts only once the count exceeds it.
     */
    private long eventsThreshold;
    /**
     * Window length in seconds; it is multiplied by 1000 wherever it is compared with millisecond
     * clocks.
     */
    private long timeFrameInSec;
    /**
     * Time of the previous sync event, copied from currentEventTime at the start of addEvent.
     */
    private long lastEventTime;
    private long currentEventTime;
    /**
     * When sync events were last shown; the hourly runnable tests against it, and throttled
     * messages report the time since it through FormatHelper.toAgo.
     */
    private long lastDisplayTime;
    /**
     * Time of the last accepted media event; each new one pushes back the pending import prompt.
     */
    private long currentMediaTime;
    /**
     * Id of the hourly runnable, or -1 when none is registered; isThrottled tests only this id.
     */
    private long runnableId;
    private long masterId;
    private long mediaId;
    /**
     * Counts consecutive in-window events. It is parked at Long.MIN_VALUE once throttling starts
     * and reset to 0 when the master runnable ends it.
     */
    private long eventsThresholdCount;
    private String title;

    private Log log;

    /**
     * Which kinds of media are pending. addMediaEvent only moves forward, from NONE to SONG_ONLY
     * or PLAYLIST_ONLY and then to SONG_PLAYLIST; only clearMediaEvents returns it to NONE.
     */
    public enum Modes {
        NONE,
        SONG_ONLY,
        PLAYLIST_ONLY,
        SONG_PLAYLIST
    }

    private Modes mediaModes;

    private static APINotification instance = null;

    // Hashmap will store list of events
    // * NEW Array List (could be files or folders)
    // * DELETED Array List (could be files or folders)
    // * RENAME (Could be RENAME FILE MOVE FILE)
    // * UPDATE
    private Map<Events, Object> syncList;
    /**
     * Counts every sync event added, including those not stored once the count reaches 4, so it
     * can exceed the stored entries; displaySyncEvents chooses its message form from this count.
     */
    private long syncEventsCount;

    /**
     * Holds a single SHARE entry: a map from message to title.
     */
    private Map<Events, Object> shareList;
    private long shareEventsCount;

    /**
     * Paths of media events since the last media prompt; only its size is read, for logging.
     */
    private ArrayList<Object> mediaList;

    // renames are stored as a map from the old file to the new file
    public enum Events {
        NEW,
        UPDATE,
        DELETE,
        RENAME,
        SHARE
    };

    /**
     * Files gathered while building a combined message; getRevealPath reads them and clears the
     * list.
     */
    private ArrayList<RemoteFile> revealFiles;

    /**
     * All timestamps start at construction time, so the first event's gap is measured from here.
     * Ids of -1 mean no runnable is registered, and the defaults are 5 events in a 300-second
     * window.
     */
    protected APINotification() {
        log = LogFactory.getLog(APINotification.class);
        title = i18n.tr("Files updated on {0}", GeneralConfig.getBrandName());
        revealFiles = new ArrayList<RemoteFile>();
        syncList = new HashMap<Events, Object>();
        shareList = new HashMap<Events, Object>();
        mediaList = new ArrayList<Object>();
        syncEventsCount = 0;
        shareEventsCount = 0;
        mediaModes = Modes.NONE;
        currentEventTime = System.currentTimeMillis();
        lastEventTime = System.currentTimeMillis();
        currentMediaTime = System.currentTimeMillis();
        lastDisplayTime = System.currentTimeMillis();
        eventsThresholdCount = 0;
        runnableId = -1;
        masterId = -1;
        mediaId = -1;
        eventsThreshold = 5;
        timeFrameInSec = 5*60;
    }

    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static APINotification getInstance() {
        if (instance == null) {
            instance = new APINotification();
        }
        return instance;
    }

    /**
     * Throttling is in effect while the hourly runnable's id is held; the master runnable resets
     * it to -1 when throttling ends.
     */
    public boolean isThrottled() {
        return runnableId != -1;
    }

    /**
     * The next addEvent uses the new values. A master runnable that is already registered keeps
     * the interval it was registered with, but its check reads timeFrameInSec anew each time.
     */
    public synchronized void setThreshold(long count, long timeInSec) {
        eventsThreshold  = count;
        timeFrameInSec = timeInSec;
    }

    /**
     * Resetting the mode to NONE makes displayMediaNotification show nothing until a new media
     * event arrives.
     */
    private void clearMediaEvents() {
        mediaList.clear();
        mediaModes = Modes.NONE;
    }

    /**
     * Resetting the count to 0 makes displaySyncEvents return at once until new events arrive.
     */
    private void clearSyncEvents() {
        syncList.clear();
        syncEventsCount = 0;
    }

    private void clearShareEvents() {
        shareList.clear();
        shareEventsCount = 0;
    }

    private void clear() {
        clearSyncEvents();
        clearShareEvents();
    }

    @SuppressWarnings("unchecked")
    private boolean addNewEvent(Events event, RemoteFile file) {
        ArrayList<RemoteFile> list =
            (ArrayList<RemoteFile>) syncList.get(event);
        if (list == null) {
            list = new ArrayList<RemoteFile>();
        }
        list.add(file);
        syncEventsCount++;
        if (syncEventsCount < 4) {
            syncList.put(event, list);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean addRenameEvent(RemoteFile oldFile, RemoteFile newFile) {
        HashMap<RemoteFile, RemoteFile> rlist =
            (HashMap<RemoteFile, RemoteFile>) syncList.get(Events.RENAME);
        if (rlist == null) {
            rlist = new HashMap<RemoteFile, RemoteFile>();
        }
        rlist.put(oldFile, newFile);
        syncEventsCount++;
        if (syncEventsCount < 4) {
            syncList.put(Events.RENAME, rlist);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public synchronized boolean addShareEvent(
                                        String title,
                                        String message,
                                        Map<String, Object> args) {
        HashMap<String, String> shareMap =
            (HashMap<String, String>) shareList.get(Events.SHARE);
        if (null == shareMap) {
            shareMap = new HashMap<String, String>();
        }
        shareMap.put(message, title);
        ++shareEventsCount;

        shareList.put(Events.SHARE, shareMap);
        return true;
    }

    /**
     * Registers two runnables with RunnableManager. The hourly one shows pending events if an hour
     * has passed since the last display, so a steady stream is still reported. The master one, at
     * the time-frame interval, shows pending events once a full frame passes with no new event,
     * then unregisters both and ends throttling. The early return keeps only one pair registered.
     */
    private void registerThrottledNotification() {
        // check if timer is already running
        if (runnableId != -1 || masterId != -1) {
            return;
        }

        // create periodic thread and add to main run loop

        // safety net for assured delivery
        runnableId =
            RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                public void safeRun() {
                    synchronized (APINotification.this) {
                        // 60*60*1000 is 3,600,000 ms: a display happens only if none has happened
                        // for an hour.
                        if (System.currentTimeMillis() >= lastDisplayTime + 60*60*1000) {
                            displayEvents();
                        }
                    }
                }
            }, 60*60*1000, false);
        if (runnableId == -1) {
            log.error("hourly runnable registration failed!\n");
        }
        // TODO: We can just join the two runnables together and have one
        // making choices as to what to do at each step
        masterId = RunnableManager.getInstance().registerRunnable(new  SafeRunnable() {
            public void safeRun() {
              synchronized (APINotification.this) {
                // See if new event will exceed time frame
                if (System.currentTimeMillis() >= currentEventTime + timeFrameInSec * 1000) {
                    // Display events
                    displayEvents();
                    // Kill timer thread
                    RunnableManager.getInstance().unregisterRunnable(
                                                                masterId);
                    RunnableManager.getInstance().unregisterRunnable(
                                                                runnableId);
                    // Resetting both ids makes isThrottled false and lets the next burst register
                    // a new pair; resetting the count to 0 restarts counting from Long.MIN_VALUE.
                    runnableId = -1;
                    masterId = -1;
                    eventsThresholdCount = 0;
                }
              }
            }
        }, timeFrameInSec * 1000, false);
    }

    /**
     * Keeps a single media runnable. With a 30-minute interval and a 29-minute quiet test, a check
     * about 30 minutes after a lone event passes; each later event moves the prompt to the first
     * check at least 29 minutes after it. After showing the prompt, the runnable unregisters
     * itself.
     */
    private void registerMediaNotification() {
        // check if timer is already running
        if (mediaId != -1) {
            return;
        }

        // every 30 minutes check whether the list has been quiet for 29 minutes
        // and notify user
        mediaId = RunnableManager.getInstance().registerRunnable(new  SafeRunnable() {
            public void safeRun() {
                if (System.currentTimeMillis() >= currentMediaTime + (long)1000*60*29) {
                    log.info("running notification: " + mediaList.size());
                    displayMediaNotification();
                    RunnableManager.getInstance().unregisterRunnable(
                                                                mediaId);
                    mediaId = -1;
                }
            }
        }, (long)1000*60*30, false);
    }

    /**
     * Case-insensitive suffix match, so "Song.MP3" is media and "a.flac" is not.
     */
    private boolean isMedia(String file) {
        String ltxt = file.toLowerCase();
        for (String ext : extensions) {
            if (ltxt.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean addMediaEvent(String f) {
        return addMediaEvent(f, false);
    }

    /**
     * Rejected before the first sync completes or when iTunes is not installed. basePath marks a
     * playlist entry, which is accepted whatever its extension; a plain file must have a media
     * extension. Returns true only when the event is recorded.
     */
    public synchronized boolean addMediaEvent(String f, boolean basePath) {
        if (!SyncInfo.getInstance().syncedOnce()) {
            return false;
        }
        if (!MediaProgram.isInstalled(MediaProgram.Type.iTunes)) {
            return false;
        }

        // don't add any events that are not interesting
        if (!isMedia(f) && !basePath) {
            return false;
        }

        currentMediaTime = System.currentTimeMillis();

        mediaList.add(f);

        // There is no SONG_PLAYLIST case because that mode already covers both kinds and stays set
        // until cleared.
        switch (mediaModes) {
        case NONE:
            if (basePath) {
                mediaModes = Modes.PLAYLIST_ONLY;
            } else {
                mediaModes = Modes.SONG_ONLY;
            }
            break;
        case PLAYLIST_ONLY:
            if (!basePath) {
                mediaModes = Modes.SONG_PLAYLIST;
            }
            break;
        case SONG_ONLY:
            if (basePath) {
                mediaModes = Modes.SONG_PLAYLIST;
            }
            break;
        }

        // begin the count down.
        if (mediaId == -1) {
            log.info("registering notification");
            registerMediaNotification();
        }
        return true;
    }

    /**
     * Drops events until the first sync has completed, updates the burst timing, then stores the
     * event by type. An UPDATE on a directory is ignored and returns false, and SHARE returns
     * false here because shares go through addShareEvent.
     */
    public synchronized boolean addEvent(
                                    Events event,
                                    RemoteFile file,
                                    RemoteFile extra,
                                    Map<String, Object> args) {
        if (!SyncInfo.getInstance().syncedOnce()) {
            return false;
        }

        // Example with a 300-second window: previous event at 1,000,000 ms and this one at
        // 1,200,000 gives 1,200,000 <= 1,300,000, so the count grows; an event at 1,400,000 falls
        // outside the window and resets the count when not throttled.
        lastEventTime =
            ((currentEventTime == 0) ? System.currentTimeMillis() : currentEventTime);
        currentEventTime = System.currentTimeMillis();

        // check if event received is within threshold; if so, check count and
        // register notification timer on processing thread.
        if (currentEventTime
                    <= (lastEventTime + timeFrameInSec * 1000)) {
            if (!isThrottled()) {
                eventsThresholdCount++;
                // With the default threshold of 5, the sixth consecutive in-window event starts
                // throttling.
                if (eventsThresholdCount > eventsThreshold) {
                    // Parking the count far below the threshold stops it from triggering again
                    // until the master runnable resets it to 0.
                    eventsThresholdCount = Long.MIN_VALUE;
                    // now register throttled notification.
                    registerThrottledNotification();
                }
            }
        } else if (!isThrottled()) {
            // event is outside of threshold, if not throttled reset count:
            eventsThresholdCount = 0;
        }

        // add event to appropriate class
        switch (event) {
        case NEW:
            log.debug("add event");
            // New music files also feed media tracking; calling the synchronized addMediaEvent
            // here works because Java monitors are reentrant.
            if (FileCategory.getFileType(file.getCategory()) == FileCategory.Music) {
                addMediaEvent(file.getName());
            }
            return this.addNewEvent(event, file);
        case UPDATE:
            if (!file.getIsDir()) {
                log.debug("update event");
                return this.addNewEvent(event, file);
            }
            break;
        case DELETE:
            log.debug("delete event");
            return this.addNewEvent(event, file);
        case RENAME:
            log.debug("rename event");
            return this.addRenameEvent(file, extra);
        }
        return false;
    }

    /**
     * Builds the per-file message. With display true it is shown at once with a callback that
     * reveals the file; with display false the message is discarded and only the file is kept in
     * revealFiles for getRevealPath.
     */
    private void createNotification(RemoteFile file,
                                    Events event,
                                    RemoteFile target,
                                    boolean display) {
        String message = null;
        RemoteFile rfile = null;
        switch (event) {
        case NEW:
            // File has been added
            message = i18n.tr("{0} is now available.", file.getName());
            rfile = file;
            break;
        case UPDATE:
            message = i18n.tr("{0} has been updated.", file.getName());
            rfile = file;
            break;
        case DELETE:
            // File has been deleted
            message = i18n.tr("{0} has been deleted.", file.getName());
            rfile = file;
            break;
        case RENAME:
            if (target != null) {
                String oldName = file.getName();
                String newName = target.getName();

                // An unchanged name means the file was moved, so the message names the new
                // parent's remote path, or just the name when there is no parent.
                if (oldName.equals(newName)) {
                    RemoteFile parent = target.getParentFile();
                    String path = (null == parent) ? newName : parent.getRemotePath();
                    message = i18n.tr("{0} has been moved to {1}",
                                      oldName, path);
                } else {
                    message = i18n.tr("{0} has been renamed to {1}",
                                      oldName, newName);
                }
                rfile = target;
            }
            break;
        }
        // place file into array
        if (!display) {
            revealFiles.add(rfile);
        }
        if (display && null != message) {
            NotificationManager.notifyUser(title, message,
                                   new RevealFileCallback(rfile));
        }
    }

    @SuppressWarnings("unchecked")
    private String createRenameNotification(boolean display) {
        HashMap<RemoteFile, RemoteFile> map =
            (HashMap<RemoteFile, RemoteFile>) syncList.get(Events.RENAME);
        String message = null;
        if (map != null) {
            Set<Entry<RemoteFile, RemoteFile>> entries = map.entrySet();
            Iterator<Entry<RemoteFile, RemoteFile>> i = entries.iterator();
            for (int count = 0; count < map.size(); count++) {
                Entry<RemoteFile, RemoteFile> nameChange = i.next();
                RemoteFile key = nameChange.getKey();
                RemoteFile value = nameChange.getValue();
                if (key != null && value != null) {
                    if (message == null) {
                        message = key.getName();
                    } else {
                        message += ", " + key.getName();
                    }
                    createNotification(key, Events.RENAME, value, display);
                }
            }
        }
        return message;
    }

    @SuppressWarnings("unchecked")
    private String createEventNotification(Events event, boolean display) {
        ArrayList<RemoteFile> newFiles =
            (ArrayList<RemoteFile>) syncList.get(event);
        String message = null;
        if (newFiles != null) {
            for (int i = 0; i < newFiles.size(); i++) {
                RemoteFile tmp = newFiles.get(i);
                if (tmp != null) {
                    if (message == null) {
                        message = tmp.getName();
                    } else {
                        message += ", " + tmp.getName();
                    }
                    createNotification(tmp, event, null, display);
                }
            }
        }
        return message;
    }

    private void createAddDeleteUpdateNotification(boolean display) {
        createEventNotification(Events.NEW, display);
        createEventNotification(Events.UPDATE, display);
        createEventNotification(Events.DELETE, display);
    }

    /**
     * Joins names across types in declaration order (NEW, UPDATE, DELETE, RENAME; SHARE adds
     * nothing), so a new "a" and a deleted "b" give "a, b". It passes display false, which fills
     * revealFiles as a side effect.
     */
    private String getMessageForSet() {
        String message = null;
        String separator = new String(", ");
        // join the file names of all event types
        for (Events event : Events.values()) {
            String temp = null;
            switch (event) {
            case NEW:
            case UPDATE:
            case DELETE:
                temp = createEventNotification(event, false);
                break;
            case RENAME:
                temp = createRenameNotification(false);
                break;
            }
            if (null != temp) {
                if (null != message) {
                    message += separator;
                    message += temp;
                } else {
                    message = temp;
                }
            }
        }
        return message;
    }

    /**
     * Compares the parents of neighbouring files. If all of them match, the first file is
     * revealed, otherwise the remote root. A single file skips the loop and is revealed itself.
     * revealFiles must not be empty, because get(0) is called unconditionally.
     */
    private RemoteFile getRevealPath() {
        // reveal the first file if all files share the same parent,
        // otherwise the remote root
        boolean match = true;
        RemoteFile path = null;
        for (int i = 0; i < revealFiles.size() - 1; i++) {
            RemoteFile t1 = revealFiles.get(i);
            RemoteFile t2 = revealFiles.get(i + 1);
            RemoteFile p1 = t1.getParentFile();
            RemoteFile p2 = t2.getParentFile();
            // Null-safe comparison: two null parents count as a match.
            if (p1 == null ? p2 != null : !p1.equals(p2)) {
                match = false;
                break;
            }
        }
        // determine path for final notification display
        path = match ? revealFiles.get(0) : RemoteFile.getRemoteRoot();
        revealFiles.clear();
        return path;
    }

    // this is where all the event bucketing occurs, created for passed event
    // list
    private void displaySyncEvents() {
        RemoteFile path = null;
        if (syncEventsCount == 0) {
            return;
        } else if (syncEventsCount == 1) {
            // With a count of 1, only one of these calls finds a stored entry and shows it.
            createAddDeleteUpdateNotification(true);
            createRenameNotification(true);
        } else if (syncEventsCount <= 3) {
            // assumes events and message none zero
            String message = getMessageForSet();
            // Must follow getMessageForSet, which is what fills revealFiles.
            path = getRevealPath();

            if (!isThrottled()) {
                NotificationManager.notifyUser(title,
                        i18n.tr("{0} have been updated", message),
                        new RevealFileCallback(path));
            } else {
                NotificationManager.notifyUser(
                                    title,
                                    i18n.tr(
                                    "{0} have been updated in the last {1}",
                                    message,
                                    FormatHelper.toAgo(lastDisplayTime)),
                                    new RevealFileCallback(path));
            }

        } else {
            // too many events to list; reveal the remote root
            path = RemoteFile.getRemoteRoot();
            if (!isThrottled()) {
                NotificationManager.notifyUser(title,
                        i18n.tr("{0} files have been updated",
                                syncEventsCount),
                        new RevealFileCallback(path));
            } else {
                NotificationManager.notifyUser(
                    title,
                    i18n.tr("{0} files have been updated in the last {1}",
                            syncEventsCount,
                            FormatHelper.toAgo(lastDisplayTime)),
                    new RevealFileCallback(path));
            }
        }

        log.info("display time " + lastDisplayTime + " count " +
                 syncEventsCount + " throttled? " + isThrottled());
        // Updated after logging, so the log line shows the previous display time.
        lastDisplayTime = System.currentTimeMillis();

    }

    /**
     * Suppressed by the user's don't-bother setting, but the media list is still cleared. The NONE
     * case returns early because nothing is pending.
     */
    public synchronized void displayMediaNotification() {
        if (!UISettings.getDontBother(NotificationType.MediaChanged)) {
            String header = i18n.tr("Import new iTunes content");
            String message = null;
            switch (mediaModes) {
            case NONE:
                return;
            case SONG_ONLY:
                message = i18n.tr("You have new songs ready to be imported into iTunes.");
                break;
            case SONG_PLAYLIST:
                message = i18n.tr("You have new songs and playlists ready to be imported into iTunes.");
                break;
            case PLAYLIST_ONLY:
                message = i18n.tr("You have new playlists ready to be imported into iTunes.");
                break;
            }

            if (null != message) {
                NotificationManager.notifyUser(header, message,
                        new ItunesImportCallback());
            }
        }

        // clear events while exposed to synchronized
        clearMediaEvents();
    }

    /**
     * Public trigger. It does nothing while throttled, leaving the runnables to show the batch.
     */
    public synchronized void display() {
        if (isThrottled()) {
            return;
        }
        displayEvents();
    }

    /**
     * The caller must hold the instance lock. Sync and share events are cleared even when the user
     * opted out, so they do not pile up; media events are left alone.
     */
    private void displayEvents() {
        if (!UISettings.getDontBother(NotificationType.FilesChanged)) {
            displaySyncEvents();
        }
        clear();
    }

}
