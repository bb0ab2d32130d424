/*
 * Keeps application-wide settings as static accessors over the inherited prefs store, and resolves
 * the on-disk locations the rest of the program uses. The directory getters work out a
 * per-platform configuration directory once, cache it in a static field and create it on first
 * use, and most file getters build their paths under it. Setting debugHost turns on debug mode,
 * which switches the current domain to the debug host and, unless a directory was cached first,
 * moves configuration to a hidden home folder. At startup, writePid uses a file lock and a pid
 * file to refuse a second instance. setMountedDrive keeps a drive file that a periodic task
 * rewrites, and quota refreshes are rate-limited by timestamps stored in prefs.
 */
package com.elrador.configuration;

import com.elrador.app.RunnableManager;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.transactions.ComputerNamingOperation;
import com.elrador.util.AppUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Application-wide settings and the locations of local configuration files.
 */
public class AppSettings extends Settings {

    protected static I18n i18n = I18nFactory.getI18n(AppSettings.class,
        "com.elrador.i18n.Messages");
    /**
     * Length of the sliding window, in milliseconds, that didQuotaRefresh keeps refresh timestamps
     * for; 604800000 ms is seven days. It is public and non-final, so other code can change it at
     * run time.
     */
    public static long QUOTA_REFRESH_PERIOD = 604800000;
    /**
     * didQuotaRefresh turns refreshes off once more than this many timestamps remain in the
     * window, so with 3 the fourth refresh inside the window disables them.
     */
    public static long QUOTA_REFRESH_ALLOWED = 3;

    /**
     * Id of the registered drive-file task, or -1 when none is registered; setMountedDrive
     * unregisters any old task before registering a new one, so this class never leaves two
     * registered.
     */
    private static long driveCheckRunnableId = -1;

    private static Log log = LogFactory.getLog(AppSettings.class);

    /**
     * Caches of the resolved directories; each is filled by the first call to its getter and is
     * never reset in this class.
     */
    private static File configDir = null;
    private static File localConfigDir = null;
    /**
     * Null means normal mode; any non-null value turns on debug mode for isDebugMode,
     * getCurrentDomain and getConfigDirectory.
     */
    private static String debugHost = null;

    // Saved keys
    private static String installFromZip = "app.installFromZip";
    /**
     * Preference keys held in fields; the other settings use literal keys inline.
     */
    private static String appLauncherPath = "app.launcherPath";
    private static String appResourcePath = "app.resourcesPath";
    private static String useUidMountStyle = "app.uidMountStyle";
    private static String mountFailed = "app.mountFailed";

    /**
     * Passing null still enables debug mode with the default host, because debugHost is never left
     * null after this call.
     */
    public static void setDebugHost(String host) {
        if (host == null) {
            host = "localhost:3000";
        }
        debugHost = host;
    }

    public static String getDebugHost() {
        return debugHost;
    }

    public static boolean isDebugMode() {
        return debugHost != null;
    }

    public static boolean isHPApp() {
        return GeneralConfig.getFlavor().equalsIgnoreCase("hp")
            || GeneralConfig.getFlavor().equalsIgnoreCase("hp_nostart");
    }

    public static boolean isFolderLinkingEnabled() {
        return true;
    }

    public static boolean isInitialized() {
        return (prefs.get("app.initialized", null) != null);
    }

    public static void setInitialized() {
        prefs.put("app.initialized", "yes");
    }

    public static void setDeleteWelcome(boolean value) {
        prefs.putBoolean("app.haswelcometxt", value);
    }

    public static boolean getDeleteWelcome() {
        return prefs.getBoolean("app.haswelcometxt", false);
    }

    public static String getAppName() {
        return "zumodrive";
    }

    public static boolean getThirdParty() {
        return prefs.getBoolean("app.thirdparty", false);
    }

    public static void setThirdParty(boolean value) {
        prefs.putBoolean("app.thirdparty", value);
    }

    public static String getAppLauncherName() {
        return "zumolauncher";
    }

    /**
     * Example: after setDebugHost(null) this returns localhost:3000; in normal mode it returns the
     * server from GeneralConfig.
     */
    public static String getCurrentDomain() {
        if (isDebugMode()) {
            return getDebugHost();
        } else {
            return GeneralConfig.getServer();
        }
    }
    
    public static void setCurrentDomain(String domain) {
        prefs.put("app.currentDomain", domain);
    }


    /**
     * Get the ZumoDrive application configuration directory containing log
     * files, etc.
     *
     * @return the configuration directory
     */
    public synchronized static File getConfigDirectory() {
        return getConfigDirectory(isDebugMode());
    }
    
    /**
     * Only the first call decides: once configDir is set, later calls return it whatever debug
     * flag is passed.
     */
    public synchronized static File getConfigDirectory(boolean debug) {
        if (configDir != null) {
            return configDir;
        }

        String userDir = System.getProperty("user.home");

        // Order matters: debug wins over platform, macOS and Linux get their usual per-user data
        // folders, and any other platform is resolved from the appdata environment variable.
        if (debug) {
            configDir = new File(userDir, ".zumodrive");
        } else if (Platform.isMacOS()) {
            configDir = new File(new File(new File(userDir, "Library"), "Application Support"), "ZumoDrive");
        } else if (Platform.isLinux()) {
            configDir = new File(new File(new File(userDir, ".local"), "share"), "ZumoDrive");
        } else {
            // When the variable is unset, the code falls back to Application Data under the home
            // directory.
            String roaming = System.getenv("appdata");

            if (roaming == null) {
                configDir = new File(new File(userDir, "Application Data"), "ZumoDrive");
            } else {
                configDir = new File(roaming, "ZumoDrive");
            }
        }

        // The result of mkdirs is ignored, so the directory is returned even if it could not be
        // created.
        configDir.mkdirs();
        return configDir;
    }

    /**
     * Get the machine-local configuration directory, or the configuration
     * directory if the platform provides no local one.
     *
     * @return the local configuration directory
     */
    public synchronized static File getLocalConfigDirectory() {
        if (localConfigDir != null) {
            return localConfigDir;
        }

        // A null or empty answer means there is no machine-local folder, so the roaming
        // configuration directory serves both roles.
        String local = NativeHelper.getLocalConfigDir();
        if (local == null || local.length() == 0) {
            localConfigDir = getConfigDirectory();
        } else {
            localConfigDir = new File(local, "ZumoDrive");
        }

        localConfigDir.mkdirs();

        return localConfigDir;
    }

    /**
     * Get the ZumoDrive updates directory
     * 
     * @return the updates directory
     */
    public static File getUpdateDirectory() {
        // Created on demand, so callers get a directory that exists, unlike getDBDirectory.
        File dir = new File(getConfigDirectory(), "updates");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
    
    /**
     * The temp and install folders live under the local directory, not the roaming one.
     */
    public static File getAppTempDir() {
        File dir = new File(AppSettings.getLocalConfigDirectory(), "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getAppInstallDir() {
        File dir = new File(AppSettings.getLocalConfigDirectory(), "app");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Get the path to the Windows driver that must be installed.
     */
    public static String getWindowsDriverPath() {
        return ResourceHelper.findResource("cbfs.sys").getAbsolutePath();
    }

    /**
     * Returns the directory that should store a database.
     *
     * @return the directory that should store the database
     */
    public static File getDBDirectory() {
        // Not created here; callers must create db/data themselves if they need it to exist.
        return new File(new File(getConfigDirectory(), "db"), "data");
    }

    /**
     * Get the last port that was used for a particular server
     */
    public static int getServerPort(String server) {
        // The key is built from the server string, e.g. server s1 gives app.server.s1.port; 0
        // means no port has been recorded.
        return prefs.getInt("app.server." + server + ".port", 0);
    }
    
    /**
     * Set the port that was used for a particular server
     */
    public static void setServerPort(String server, int port) {
        prefs.put("app.server." + server + ".port", Integer.toString(port));
    }

    public static String getMountedDrive() {
        return prefs.get("app.mountedDrive", null);
    }

    /**
     * Sets the drive that has been mounted. If drive is null, the mounted drive
     * is cleared.
     * 
     * @param mountedDrive the mounted drive
     */
    public static void setMountedDrive(final String mountedDrive) {
        // Any earlier watcher task is dropped first, so a previous drive name is not rewritten
        // after a change or clear.
        if (driveCheckRunnableId != -1) {
            RunnableManager.getInstance().unregisterRunnable(driveCheckRunnableId);
            driveCheckRunnableId = -1;
        }

        // The mounted drive is also kept in a file in the configuration
        // directory, rewritten by a periodic task whenever it is missing
        File driveFile = new File(AppSettings.getConfigDirectory(), "drive");
        // Because the file is deleted on every call, clearing with null leaves no drive file, and
        // a new value reaches the file only through the task below.
        driveFile.delete();
        
        if (mountedDrive != null) {
            prefs.put("app.mountedDrive", mountedDrive);

            // The task writes the drive name only when the file is missing, so it recreates a
            // removed file but never overwrites an existing one.
            driveCheckRunnableId = RunnableManager.getInstance().registerRunnable(
                new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        if (driveFile.exists()) {
                            return;
                        }
                        try {
                            FileWriter writer = new FileWriter(driveFile);
                            writer.write(mountedDrive);
                            writer.close();
                        } catch (IOException e) {
                            log.error("Cannot write configuration settings to: "
                                + driveFile.getPath(), e);
                        }
                    }
                }, 5 * 60 * 1000, false);
        } else {
            prefs.remove("app.mountedDrive");
        }

        // In debug mode the drive file under getConfigDirectory(false) is deleted and, if the
        // debug drive file exists at this moment, replaced by a copy of it; IO failures here are
        // ignored.
        if (isDebugMode()) {
            File prodDriveFile = new File(getConfigDirectory(false), "drive");
            try {
                prodDriveFile.delete();
                if (driveFile.exists()) {
                    FileUtility.copy(driveFile, prodDriveFile);
                }
            } catch (IOException e) {
            }
        }
    }
    
    public static boolean hasTriedUpdate() {
        return prefs.getBoolean("app.triedUpdate", false);
    }

    public static void setTriedUpdate(boolean value) {
        prefs.putBoolean("app.triedUpdate", value);
    }

    /**
     * Gets the stored path of the ZumoDrive folder.
     * 
     * @return the path of the ZumoDrive folder
     */
    public static String getDrivePath() {
        return prefs.get("app.drivePath", null);
    }
    
    /**
     * Sets the path of the ZumoDrive folder. A null path clears the setting.
     * 
     * @param drivePath the drivePath to set
     */
    public static void setDrivePath(String drivePath) {
        if (drivePath != null) {
            prefs.put("app.drivePath", drivePath);
        } else {
            prefs.remove("app.drivePath");
        }
    }

    /**
     * Gets whether ZumoDrive should be automatically started when system
     * starts.
     * 
     * @return true if should automatically run during start up
     */
    public static boolean getRunOnStartup() {
        return prefs.getBoolean("app.runOnStartup", true);
    }

    /**
     * Sets whether ZumoDrive should automatically start during system startup
     * 
     * @param runOnStartup is run on start up
     */
    public static void setRunOnStartup(boolean runOnStartup) {
        // The native startup entry is changed before the preference, so if the native call throws,
        // the stored flag keeps its old value.
        NativeHelper.setRunOnStartup(runOnStartup);
        prefs.putBoolean("app.runOnStartup", runOnStartup);
    }
    
    public static String getComputerName() {
        return getComputerName(true);
    }
    
    /**
     * When no name is stored and generate is true, a random UUID becomes the name and is passed to
     * setComputerName. Any exception there is swallowed and the UUID is still returned; the stored
     * name changes only through setActualComputerName.
     */
    public static String getComputerName(boolean generate) {
        String name = prefs.get("app.computerName", "");
        if (name.length() == 0 && generate) {
            name = UUID.randomUUID().toString();
            try {
                setComputerName(name);
            } catch (Exception ex) {
            }
        }
        return name;
    }
    
    /**
     * name must be non-null. The method returns without work when name equals the stored name;
     * otherwise the rename is saved and started as a ComputerNamingOperation instead of being
     * stored directly.
     */
    public synchronized static void setComputerName(String name) throws Exception {
        if (name.equals(getComputerName(false))) {
            return;
        }
        ComputerNamingOperation op =
            new ComputerNamingOperation(name);
        op.save();
        op.start();
    }
    
    /**
     * Internal API used to set the real computer name
     */
    public synchronized static void setActualComputerName(String name) {
        prefs.put("app.computerName", name);
    }

    /**
     * Returns the log file that should be written to and read from.
     * 
     * @return the log file
     */
    public static File getLogFile() {
        return new File(getConfigDirectory(), "zumodrive.log");
    }

    public static File getLastLogFile() {
        return new File(getConfigDirectory(), "zumodrive.last.log");
    }

    public static File getFSLogFile() {
        return new File(getConfigDirectory(), "zumodriveFS.log");
    }

    public static File getWatcherLogFile() {
        return new File(getConfigDirectory(), "zumodriveWatcher.log");
    }

    /**
     * Returns if associated logs should be sent to the server.
     * 
     * @return true if should send debug information to the server, null if not set
     */
    public static Boolean getSendDebugInfo() {
        // Tri-state: null when the value was never set, so callers can tell an unanswered choice
        // from an explicit false.
        String val = prefs.get("app.sendDebugInfo", null);
        if (val == null) {
            return null;
        }

        return Boolean.valueOf(val);
    }

    /**
     * Set a flag regarding if debug information should be sent to the server.
     * 
     * @param value debug info sent to the server?
     */
    public static void setSendDebugInfo(boolean value) {
        prefs.put("app.sendDebugInfo", Boolean.toString(value));
    }
    
    public static float getDownloadedClientVersion() {
        return prefs.getFloat("app.downloadedClientVersion", 0.0f);
    }

    public static void setDownloadedClientVersion(float value) {
        prefs.putFloat("app.downloadedClientVersion", value);
    }

    public static boolean getInstallUpdateWithReboot() {
        return prefs.getBoolean("app.installUpdateWithReboot", false);
    }

    public static void setInstallUpdateWithReboot(boolean value) {
        prefs.putBoolean("app.installUpdateWithReboot", value);
    }
    
    public static boolean getInstallFromZip() {
        return prefs.getBoolean(installFromZip, false);
    }

    public static void setInstallFromZip(boolean value) {
        prefs.putBoolean(installFromZip, value);
    }

    public static String getUpdateFile() {
        return prefs.get("app.updateFile", null);
    }

    public static void setUpdateFile(String value) {
        // A null is stored as an empty string, so after clearing, getUpdateFile returns an empty
        // string rather than null.
        if (value == null) {
            value = "";
        }
        prefs.put("app.updateFile", value);
    }
    
    public static boolean isProperShutdown() {
        // Returns true when app.started is absent or false; if setStarted(true) ran and no later
        // setStarted(false) did, the next run sees false.
        return !prefs.getBoolean("app.started", false);
    }

    public static void setStarted(boolean started) {
        prefs.putBoolean("app.started", started);
    }
    
    /**
     * Startup guard that holds an exclusive lock on zumodrive.lock while it checks and writes the
     * pid file, so two starting processes cannot both pass the check at once. The lock is released
     * in finally.
     */
    public static void writePid() throws ShutdownRequest {
        FileLock lock = null;
        try {
            File lockFile = new File(AppSettings.getConfigDirectory(), "zumodrive.lock");
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = raf.getChannel();

            // tryLock returns null immediately, without blocking, when another process holds the
            // lock.
            lock = channel.tryLock();
            if (lock == null) {
                throw new ShutdownRequest("Lock not acquired, which mean another process is holding the lock.");
            }

            boolean isRunning = false;
            // A pid of -1 means there is no usable pid file; a recorded pid counts as running if a
            // process with that id matches either the app name or java.
            int pid = getLastPid(AppSettings.getPidFile());
            if (pid != -1) {
                isRunning =
                    NativeHelper.isProcessRunning(pid, AppSettings.getAppName())
                        || NativeHelper.isProcessRunning(pid, "java");
            }

            if (isRunning) {
                throw new ShutdownRequest("Another Process is running");
            }

            // Write to the process id for this running process
            writePidFile();
        } catch (Exception e) {
            throw new ShutdownRequest("Lock not acquired.");
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                    throw new ShutdownRequest("Unlock failed.");
                }
            }
        }
    }

    /**
     * Overwrites the pid file with this process's id as decimal text; write errors are ignored.
     */
    private static void writePidFile() {
        File pidFile = getPidFile();
        FileWriter writer;
        try {
            writer = new FileWriter(pidFile, false);
            writer.write(Integer.toString(NativeHelper.getProcessID()));
            writer.close();
        } catch (IOException e) {
        }
    }
    
    public static File getPidFile() {
        return new File(AppSettings.getConfigDirectory(), "zumodrive.pid");
    }
    
    public static File getInstallerPidFile() {
        return new File(AppSettings.getConfigDirectory(), "drvinstaller.pid");
    }
    
    /**
     * Reads only the first line. Example: a file holding 1234 gives 1234, while a missing file, an
     * empty file, non-numeric text or a read error gives -1.
     */
    public static int getLastPid(File pidFile) {
        int lastPid = -1;

        if (pidFile.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(pidFile));
                String pid = reader.readLine();
                if (pid == null) {
                    lastPid = -1;
                } else {
                    lastPid = Integer.parseInt(pid);
                }
            } catch (IOException e) {
                lastPid = -1;
            } catch (NumberFormatException e) {
                lastPid = -1;
            }
        }

        return lastPid;
    }

    public static boolean getIsReboot() {
        return prefs.getBoolean("app.isReboot", false);
    }

    public static void setIsReboot(boolean value) {
        prefs.putBoolean("app.isReboot", value);
    }
    
    
    public static void setLauncherPath(String launcherPath) {
        prefs.put(appLauncherPath, launcherPath);
    }
    
    public static String getLauncherPath() {
        // Falls back to the platform launcher file name when no path has been stored.
        return prefs.get(appLauncherPath, NativeHelper.launcherNameWithExt());
    }
    
    public static String getResourcePath() {
        return prefs.get(appResourcePath, null);
    }
    
    public static void setResourcePath(String resourcePath) {
        prefs.put(appResourcePath, resourcePath);
    }
    
    public static void setUseUidMountStyle(boolean uidMount) {
        prefs.putBoolean(useUidMountStyle, uidMount);
    }
    
    public static boolean getUseUidMountStyle() {
        return prefs.getBoolean(useUidMountStyle, false);
    }
    
    public static int getMountFail() {
        return prefs.getInt(mountFailed, 0);
    }
    
    public static void setMountFail(int mount) {
        prefs.putInt(mountFailed, mount);
    }

    public static boolean allowQuotaRefresh() {
        return prefs.getBoolean("app.allowQuotaRefresh", true);
    }
    
    /**
     * Records a refresh at now, then drops timestamps older than QUOTA_REFRESH_PERIOD, measured
     * against the current clock rather than now. Example with the defaults: three earlier
     * refreshes inside the window plus this one leave four entries, and 4 > 3 sets
     * allowQuotaRefresh to false.
     */
    public static void didQuotaRefresh(long now) {
        List<Long> refreshTimes;
        refreshTimes = getRefreshTimesInternal();
        refreshTimes.add(now);
        
        // Stale entries are collected first and removed after the loop, because removing from the
        // list while iterating over it would throw ConcurrentModificationException.
        List<Long> toDelete = new ArrayList<>();
        for (long refresh : refreshTimes) {
            if (refresh < System.currentTimeMillis() - QUOTA_REFRESH_PERIOD) {
                toDelete.add(refresh);
            }
        }
        refreshTimes.removeAll(toDelete);
        
        if (refreshTimes.size() > QUOTA_REFRESH_ALLOWED) {
            prefs.putBoolean("app.allowQuotaRefresh", false);
        }
        // The pruned list is saved whether or not refreshes were just disabled.
        setRefreshTimesInternal(refreshTimes);
    }
    
    private static List<Long> getRefreshTimesInternal() {
        // The timestamps are kept as a serialized byte array under app.refreshTimes.
        byte[] data = prefs.getByteArray("app.refreshTimes", null);
        
        List<Long> refreshTimes = new ArrayList<>();
        refreshTimes = AppUtil.deserialize(data, refreshTimes);
        
        return refreshTimes;
    }
    
    private static void setRefreshTimesInternal(List<Long> refreshTimes) {
        byte[] data = AppUtil.serialize(refreshTimes);
        // When serialization yields null, the previously stored list is left unchanged.
        if (data != null) {
            prefs.putByteArray("app.refreshTimes", data);
        }
    }
}
