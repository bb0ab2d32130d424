/*
 * Provides static platform-level operations: keeping the machine awake, running external commands,
 * tray balloon notifications, protected-folder checks and per-drive temporary directories. Most
 * other methods here return a fixed default or throw UnsupportedOperationException. Two static
 * maps hold shared state. cachedTempDirs maps each filesystem root to the temp directory chosen
 * for it, and notifyMap maps each shown balloon to the time it should be removed. Background work
 * runs as RunnableManager tasks whose ids are kept in sleepRunnable and notifyRunnable, with -1
 * meaning no task is registered.
 */
package com.elrador.os;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.ui.OSTray;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.util.FileUtility;
import com.elrador.util.FullStreamReader;
import com.elrador.util.GenericContants;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolTip;

public class OSSpecificHelper {
    /**
     * Keyed by the value FileUtility.getRoot returns, so every file on the same root shares one
     * temp directory. The wrapper locks single calls, but iterating the map still needs an
     * explicit lock on it, as cleanupTempDirs takes.
     */
    protected static Map<File, File> cachedTempDirs =
        Collections.synchronizedMap(new HashMap<File, File>());

    /**
     * Values are expiry times in epoch milliseconds (show time plus 10000), not creation times;
     * the cleanup task in notify compares them with the current clock.
     */
    protected static Map<ToolTip, Long> notifyMap
        = Collections.synchronizedMap(new HashMap<ToolTip, Long>());

    /**
     * Id of the registered keep-awake task, or -1 when none exists; setSleep checks this sentinel
     * so it registers only while none exists and unregisters only when one does.
     */
    protected static long sleepRunnable = -1;
    /**
     * Id of the periodic tooltip-cleanup task, or -1 until the first notify call sets it; nothing
     * in this class resets it.
     */
    protected static long notifyRunnable = -1;
    
    public static boolean isDriverInstalled() {
        return true;
    }

    /**
     * Keeping awake calls NativeHelper.setSleepState(true) at once and then again every 30000 ms
     * through a registered task; a second call with true while that task exists does nothing.
     * Turning it off unregisters the task if present and calls setSleepState(false) either way,
     * even when no task was ever registered.
     */
    public static void setSleep(boolean keepAwake) {
        // Cross platform solution: check every 30 seconds and notify the OS that we shouldn't sleep.
        if (keepAwake) {
            if (sleepRunnable == -1) {
                NativeHelper.setSleepState(true);
                sleepRunnable = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        NativeHelper.setSleepState(true);
                    }
                }, 30000L, false);
            }
        } else {
            if (sleepRunnable != -1) {
                RunnableManager.getInstance().unregisterRunnable(sleepRunnable);
                sleepRunnable = -1;
            }
            NativeHelper.setSleepState(false);
        }                
    }
    
    public static boolean isVistaOrBetter() {
        return false;
    }

    public static boolean finishAppSetup() {
        return true; // NO-OP
    }
    
    public static File[] getMusicFolder() {
        return new File[0];
    }

    public static File[] getPhotoFolder() {
        return new File[0];
    }

    /**
     * Like the other methods here that throw UnsupportedOperationException, this gives no
     * fallback, so a caller reaching it must be ready to catch that exception.
     */
    public static void mountDrive() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Startup and shutdown go through NativeHelper, not through this class's own
     * registerSleepHandler and cleanupTempDirs.
     */
    public static void handleNativeStartup() {
        NativeHelper.registerSleepHandler();
    }

    public static void handleNativeShutdown() {
        NativeHelper.cleanupTempDirs();
    }

    public static void unmountDrive() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Execute the given command as a process and optionally return the stdout emitted.
     */
    public static String runCommand(String[] command, boolean returnOutput) throws IOException {
        // Runtime.exec with an array takes the program plus arguments with no shell in between, so
        // pipes, wildcards and redirection in the strings are passed on literally.
        final Process pr = Runtime.getRuntime().exec(command);
        FullStreamReader stderr = new FullStreamReader(pr.getErrorStream());
        FullStreamReader stdout = new FullStreamReader(pr.getInputStream());
        // Both streams are being read while the process runs; if either were left unread, a child
        // that writes enough output could block on a full pipe and waitFor would never return.
        stderr.start();
        stdout.start();
        try {
            pr.waitFor();
        } catch (InterruptedException e) {
            LogFactory.getLog(OSSpecificHelper.class).error("Error waiting for process", e);
        }
        // Any non-zero exit becomes an IOException whose message holds the command, the code and
        // the captured stdout; for example exit 2 from [ls, /x] reports "Command [ls, /x] exited
        // with non-zero value: 2" followed by that output.
        if (pr.exitValue() != 0) {
            throw new IOException(
                "Command " + Arrays.toString(command) + " exited with non-zero value: " + pr.exitValue() +
                "\nReason for exit: " + stdout.getStreamContents());
        }
        if (returnOutput) {
            return stdout.getStreamContents();
        } else {
            // Without returnOutput a successful run yields null, so callers asking for no output
            // must not use the result.
            return null;
        }
    }

    public static void runCommand(String[] command) throws IOException {
        runCommand(command, false);
    }

    /**
     * Returns as soon as the process starts; its exit code and output are never read, so a command
     * that fails after launch raises nothing here.
     */
    public static void runCommandWithoutWait(String[] command) throws IOException {
        Runtime.getRuntime().exec(command);
    }

    public static void restartApplication() {
        throw new UnsupportedOperationException();
    }
    
    public static void setRunOnStartup(boolean runOnStartup) {
        throw new UnsupportedOperationException();
    }

    public static void refreshFile(RemoteFile rf) {
        throw new UnsupportedOperationException();
    }

    public static void refreshFile(File rf) {
        throw new UnsupportedOperationException();
    }

    public static void removeIcon(RemoteFile rf) {
    }

    public static void refreshFolderIcon(File file) {
    }

    public static void notify(final String title, final String msg) {
        notify(title, msg, new NullCallback());
    }

    public static void notify(final String title, final String msg, final NotificationCallback callback) {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                ToolTip balloon = new ToolTip(ZumoUI.getInstance().getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
                balloon.setText(title);
                balloon.setMessage(msg);
                balloon.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                        // Default selection is routed to the same callback as a plain selection,
                        // so either way of activating the balloon runs it once.
                        widgetSelected(e);
                    }

                    public void widgetSelected(SelectionEvent e) {
                        callback.run();
                    }
                });
                ZumoUI.getInstance().getTray().setToolTip(balloon);
                // Record when each tooltip expires so the periodic task can remove it.
                notifyMap.put(balloon, 10000L + System.currentTimeMillis());
                balloon.setVisible(true);
            }
        });

        // Registered by the first notify call only, and later calls reuse it. Example: a balloon
        // shown at 1000 ms gets expiry 11000; a sweep at 15000 disposes it and drops its entry, so
        // with a 10000 ms period a balloon can stay up for about 20 s.
        if (notifyRunnable == -1) {
            // Remove tooltips every 10 seconds.
            notifyRunnable = RunnableManager.getInstance().registerRunnable(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // Holding the map's lock blocks puts from notify during the sweep, and
                        // looping over a copy of the keys lets entries be removed inside the loop
                        // without a ConcurrentModificationException.
                        synchronized (notifyMap) {
                            for (ToolTip tt : new HashSet<ToolTip>(notifyMap.keySet())) {
                                Long createTime = notifyMap.get(tt);
                                if (createTime <= System.currentTimeMillis()) {
                                    // A balloon that is already disposed skips dispose but is
                                    // still removed from the map, so stale entries do not pile up.
                                    if (!tt.isDisposed()) {
                                        tt.dispose();
                                    }
                                    notifyMap.remove(tt);
                                }
                            }
                        }
                    }
                }, 10000L, true);
        }
    }

    public static void revealFile(RemoteFile f) {
        throw new UnsupportedOperationException();
    }

    public static void revealFile(String path) {
        throw new UnsupportedOperationException();
    }

    public static void hideFile(String path) {
        throw new UnsupportedOperationException();
    }

    /**
     * Uses java.io.File.isHidden, so the answer follows the JVM's rule for hidden files on the
     * current platform.
     */
    public static boolean isHiddenFile(String path) {
        return (new File(path)).isHidden();
    }

    public static void setSystemAttribute(String path) {
    }

    public static boolean isSystemFile(String path) {
        return false;
    }

    public static String currentPlatform() {
        return "";
    }

    public static long getDiskSpace(String path) {
        throw new UnsupportedOperationException();
    }

    public static long getTotalDiskSpace(String path) {
        throw new UnsupportedOperationException();
    }

    public static int getProcessID() {
        return -1;
    }

    public static boolean isProcessRunning(int pid, String name) {
        return false;
    }

    public static boolean releaseUnusedFiles() {
        return true;
    }

    public static void reportExternalChanges(RemoteFile file, Constants.ExternalFsAction action) {
    }
    
    public static long getCreationTime(File file) {
        return 0;
    }

    public static void copyFiles(File src, File dest) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void installSilently() {
    }
    
    public static void installUpdate(String installerPath) throws Exception {
        throw new UnsupportedOperationException();
    }
    
    public static boolean canAutoUpdate(float previousVersion) {
        return true;
    }
    
    public static boolean fileExists(File file) {
        return file.exists();
    }

    public static List<File> getLocalRoots() {
        throw new UnsupportedOperationException();
    }

    public static List<File> getAllRoots() {
        throw new UnsupportedOperationException();
    }

    public static File getLargestLocalRoot() {
        return null;
    }

    public static boolean isRemovableDrive(File file) {
        return false;
    }

    public static List<File> getSpecialFolders() {
        throw new UnsupportedOperationException();
    }

    public static String getFolderIconPath(File file) {
        throw new UnsupportedOperationException();
    }

    public static Map<File, Boolean> getProtectedFolders() {
        throw new UnsupportedOperationException();
    }

    /**
     * Anything FileUtility.isChild places under the user cache directory is protected. A file that
     * is itself a key is protected whatever its mapped value; otherwise the nearest ancestor found
     * in the map decides. Example: with {/a: false, /a/b: true}, /a/b/c finds /a/b and returns
     * true, /a/x finds /a and returns false, /a returns true, and /z returns false.
     */
    public static boolean isProtectedFolder(File file) {
        Map<File, Boolean> protectedFolders = NativeHelper.getProtectedFolders();
        if (FileUtility.isChild(CacheSettings.getUserCacheDir(), file)) {
            return true;
        }
        if (protectedFolders.containsKey(file)) {
            return true;
        }
        File current = file.getParentFile();
        while (current != null) {
            if (protectedFolders.containsKey(current)) {
                return protectedFolders.get(current);
            }
            current = current.getParentFile();
        }
        return false;
    }

    /**
     * Returns only the user.home directory, or an empty set when that property is absent; each
     * call builds a new mutable set.
     */
    public static Set<File> getMediaScanRoots() {
        Set<File> ret = new HashSet<File>();
        final String userHome = System.getProperty("user.home");
        if (userHome != null) {
            ret.add(new File(userHome));
        }
        return ret;
    }

    public static void setProxy(DefaultHttpClient httpClient, String proxyAuthType, int proxyAuthPort) {
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getLocalConfigDir() {
        return null;
    }

    public static String launcherNameWithExt() {
        return null;
    }

    /**
     * Returns null while the application is shutting down, so callers must cope with having no
     * directory. Otherwise the first call for a root picks .zumodrive_temp_cache at that root, or
     * under the config directory when the root copy is not writable, and caches that choice; later
     * calls for any file on the same root return it without checking again.
     */
    public static File getTempDirUnderRoot(File file) {
        if (Application.getInstance().isShuttingDown()) {
            return null;
        }
        File root = FileUtility.getRoot(file);
        File tmpDir = cachedTempDirs.get(root);
        if (tmpDir == null) {
            tmpDir = new File(root, tempCacheDirName);
            if (!tmpDir.exists()) {
                // The mkdir result is not checked; the canWrite test below is what decides whether
                // this directory is used.
                tmpDir.mkdir();
                // Try to hide this. But if we fail, no biggie.
                NativeHelper.hideFile(tmpDir.getAbsolutePath());
            }
            // If we couldn't create this directory (i.e drive is read only, or not enough space) fallback to config directory.
            if (!tmpDir.canWrite()) {
                // The fallback path is the same for every root, so several read-only roots end up
                // sharing one directory.
                tmpDir = new File(AppSettings.getConfigDirectory(), tempCacheDirName);
                if (!tmpDir.exists()) {
                    tmpDir.mkdir();
                }
            }
            // Caching comes after both checks, so a root whose own directory failed keeps getting
            // the fallback while its map entry exists.
            cachedTempDirs.put(root, tmpDir);
        }
        return tmpDir;
    }

    /**
     * The same name is used at each root and under the config directory; the leading dot marks it
     * as hidden on Unix-like systems.
     */
    protected static final String tempCacheDirName = ".zumodrive_temp_cache";
    
    /**
     * Deletes at once through File.delete and returns its result; nothing goes to a recycle bin
     * here, and a non-empty directory is not removed.
     */
    public static boolean recycle(File file) {
        return file.delete();
    }

    public static void cleanupTempDirs() {
        // The lock is needed because looping over values() of a synchronized map is not covered by
        // the wrapper's own per-call locking.
        synchronized (cachedTempDirs) {
            for (File tmpCache : cachedTempDirs.values()) {
                // Each directory is attempted separately and its errors are ignored, so one
                // failure does not stop the rest from being deleted.
                try {
                    FileUtility.delete(tmpCache);
                } catch (Exception e) {
                    // BEST EFFORT CLEANUP
                }
            }
        }
    }

    public static Point getNotificationStartingCorner(Display display) {
        throw new UnsupportedOperationException();
    }

    public static boolean getNotificationStacksIncreasing() {
        throw new UnsupportedOperationException();
    }

    public static String[] getAvailableDrives() {
        return new String[]{};
    }

    public static boolean createWatchedShortcut(RemoteFile file, String path) {
        return NativeHelper.createWatchedShortcut(file, path, false);
    }

    /**
     * iTunes queries here report not installed and not open, while the actions that would use it
     * throw.
     */
    public static boolean isITunesInstalled() {
        return false;
    }

    public static void openITunes() {
        throw new UnsupportedOperationException();
    }

    public static List<RemoteFile> importFilesIntoITunes(ImportHelper helper, List<RemoteFile> fl, ImportProgressDispatcher pd) {
        throw new UnsupportedOperationException();
    }

    public static boolean isITunesOpen() {
        return false;
    }

    public static GenericContants.ITunesCopySettings detectITunesCopyFlag(File file) throws InterruptedException {
        throw new UnsupportedOperationException();
    }

    public static void registerSleepHandler() {
    }

    public static void deregisterSleepHandler() {
    }

    public static void addToShellCache(String path) {
    }

    public static OSTray createOSTray(ZumoUI zumoUI) {
        return new OSTray(zumoUI);
    }
    
    /**
     * Reinstalling the filesystem and checking the mount both report success unconditionally here.
     */
    public static boolean reinstallFileSystem() {
        return true;
    }

    public static boolean isDriveMounted() {
        return true;
    }

    public static void upgradeOps(File root) {
    }

    public static void setSleepState(boolean keepAwake) {
    }

    /**
     * Every symlink operation throws UnsupportedOperationException here, including this support
     * query, so callers cannot use it as a feature test without catching the exception.
     */
    public static boolean symlinkSupported(String root) {
        throw new UnsupportedOperationException();
    }

    public static void createSymlink(String from, String to) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void updateSymlink(String from, String to) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static void deleteSymlink(String from) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static boolean isSymlink(String from) {
        throw new UnsupportedOperationException();
    }

    public static String resolveSymlink(String from) throws IOException {
        throw new UnsupportedOperationException();
    }

}
