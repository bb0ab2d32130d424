/*
 * Wraps native Windows calls and console commands for a desktop sync client: driver installation
 * and drive mounting, Explorer reveal and icon refresh, symlinks, disk and drive-letter queries,
 * proxy setup, update launching, folder watching and shortcuts for watched folders. Most methods
 * hand off to WindowsAPI, WindowsZFSJNI or WindowsFolderWatcher, adding path choice, argument
 * quoting or a fallback. The shared static state is the protected-folder map built when the class
 * loads, the two lazily filled root caches and the folder icon map. Commands are joined by
 * buildCommandString with single spaces and no quoting of their own, so callers wrap paths that
 * may contain spaces in double quotes themselves.
 */
package com.elrador.os;

import com.elrador.WindowsAPI;
import com.elrador.WindowsZFSJNI;
import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.folderwatcher.WindowsFolderWatcher;
import com.elrador.server.ShellExtCacheHandler;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.jimmc.jshortcut.JShellLink;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

/**
 * All members are static; the Windows versions of helper operations sit beside the inherited
 * OSSpecificHelper members, and runCommand here builds on the base class's command runner.
 */
public class NativeHelper extends OSSpecificHelper {
    private static final String WINDOWS_LNK = ".lnk";
    /**
     * Added in front of the link path when a link is created, and removed from a resolved target
     * when present.
     */
    private static final String prefix = "\\??\\"; //junction dos path prefix - "\??\"
    private static Log          log = LogFactory.getLog(NativeHelper.class);
    /**
     * Filled once by the static block below and returned directly by getProtectedFolders, so
     * callers see the same map instance.
     */
    private static Map<File,Boolean> protectedFolders = null;
    private static Map<File, String> folderIcons = null;
    /**
     * Matches any name containing / \ : " * | < > or ?, for example "a:b" or "what?". DOTALL lets
     * the leading and trailing .* span line breaks, so a newline in a name does not stop a match.
     */
    private static Pattern invalidChars = Pattern.compile(".*[\\/\\\\:\"*|<>?].*", Pattern.CANON_EQ | Pattern.DOTALL);

    static
    {
        // Entries are added in order and later puts overwrite earlier ones for an equal File. The
        // config directory's parents and the local roots are stored as false, while the config
        // directory, windir, programfiles, programdata and java.home are stored as true. For
        // example, a drive root that is also a parent of the config directory is put twice, both
        // times as false.
        protectedFolders = new HashMap<File, Boolean>();
        //protect the config directory and its parents
        protectedFolders.put(AppSettings.getConfigDirectory(), true);
        // Walks up from the config directory to the filesystem root; getParentFile returns null
        // above the root, which ends the loop.
        File parent = AppSettings.getConfigDirectory().getParentFile();
        while (parent != null)
        {
            protectedFolders.put(parent, false);
            parent = parent.getParentFile();
        }
        //protected environment variables
        String[] list = new String[]{"windir", "programfiles"};
        for (String key : list)
        {
            // Environment lookups on Windows ignore case, so "windir" and "programfiles" find
            // WINDIR and ProgramFiles; a variable that is not set is skipped.
            String value = System.getenv(key);
            if (value != null)
                protectedFolders.put(new File(value), true);
        }
        //get programData on Vista
        if (Platform.isWindowsVistaOrHigher())
        {
            String programData = System.getenv("programdata");
            if (programData != null)
                protectedFolders.put(new File(programData), true);
        }
        //get the java local dir
        String jdk = System.getProperty("java.home");
        if (jdk != null)
            protectedFolders.put(new File(jdk), true);
        //get all local roots
        for (File root : getLocalRoots())
        {
            // This call fills cachedLocalRoots during class initialization. The field declaration
            // further down has no initializer, so the value set here survives; adding "= null"
            // there would erase it after this block runs.
            protectedFolders.put(root, false);
        }
    }
    
    public static boolean isDriverInstalled()
    {
        return WindowsZFSJNI.isDriverInstalled();
    }
    
    /**
     * Returns whether the driver is present after this call, checking again after any install
     * attempt rather than trusting the installer's outcome.
     */
    public static boolean finishAppSetup()
    {
        boolean installed = WindowsZFSJNI.isDriverInstalled();
        
        if (!installed)
        {
            if (WindowsAPI.isWindowsVistaOrBetter())
            {
                String[] args = new String[3];
                
                // The installer receives three double-quoted paths: the PID file, which it writes
                // and which getLastPid reads below, and the two bundled driver files.
                args[0] = '"'+AppSettings.getInstallerPidFile().getAbsolutePath()+'"';
                args[1] = '"'+ResourceHelper.findResource("cbfsinst.dll").getAbsolutePath()+'"';
                args[2] = '"'+ResourceHelper.findResource("cbfs.sys").getAbsolutePath()+'"';
                
                runShellCommand('"'+ResourceHelper.findResource("DrvInstaller.exe").getAbsolutePath()+'"', args);
                
                int tries = 0;
                // Polls the installer process until it exits. Each pass sleeps 2 seconds before
                // checking, and the post-increment lets tries 0 through 4 continue, so there are
                // at most six sleeps, about 12 seconds. An interrupt is swallowed and only cuts
                // one sleep short.
                do
                {
                    //wait around 10 seconds
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                while (WindowsAPI.isProcessRunning(AppSettings.getLastPid(AppSettings.getInstallerPidFile()), "DrvInstaller.exe") && tries++ < 5);
            }
            else
            {
                // Before Vista the driver is installed in-process from the bundled driver file,
                // with no wait loop.
                WindowsZFSJNI.installDriver(ResourceHelper.findResource("cbfs.sys").getAbsolutePath());
            }
            installed = WindowsZFSJNI.isDriverInstalled();
        }
        
        return installed;
    }
    
    /**
     * Joins the elements with one space each and adds no quoting, for example {"a", "\"b c\""}
     * becomes a "b c". A null array gives null and an empty array gives "".
     */
    private static String buildCommandString(String[] cmd)
    {
        if (cmd == null)
            return null;
        
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        
        for (String arg : cmd)
        {
            if (!first)
            {
                sb.append(' ');
            }
            sb.append(arg);
            first = false;
        }
        
        return sb.toString();
    }
    
    public static void runShellCommand(String exePath, String[] cmd)
    {
        WindowsAPI.shellExecuteProcess(exePath, buildCommandString(cmd));
    }
    
    public static boolean isVistaOrBetter()
    {
        return WindowsAPI.isWindowsVistaOrBetter();
    }
    
    public static String launcherNameWithExt()
    {
        return AppSettings.getAppLauncherName()+".exe";
    }
    
    public static String appNameWithExt()
    {
        return AppSettings.getAppName()+".exe";
    }
    
    /**
     * Loads the icon overlays, registers the sleep handler, starts the refresher thread and then
     * registers the Windows shutdown callback, which calls Application.shutdown from a native
     * notification.
     */
    public static void handleNativeStartup()
    {
        loadShellExtensions();
        registerSleepHandler();
        //start the native fs refresher thread
        NativeFSRefresher.getInstance().start();
        
        //register a shutdown signal
        WindowsAPI.windowsSignal(new Runnable() {

            @Override
            public void run()
            {
                log.info("Windows shutdown message received");
                Application.getInstance().shutdown();
            }
            
        });
    }
    
    public static void loadShellExtensions()
    {
        WindowsAPI.loadIconOverlays();
    }
    
    /**
     * Tries the recycle bin first; when WindowsAPI.recycle returns false the file is deleted
     * outright, so the result reflects either path.
     */
    public static boolean recycle(File n)
    {
        if (WindowsAPI.recycle(n.getAbsolutePath()))
            return true;
        else
            return FileUtility.delete(n);
    }
    
    /**
     * Starts at the configured drive letter and moves downward. The first letter whose mount
     * succeeds is saved as both the mounted drive ("X:") and the drive path ("X:\"), and the drive
     * icon is then set; if no letter mounts, an IOException is thrown and the settings are not
     * changed.
     */
    public static void mountDrive() throws IOException
    {
        String driverLocation = AppSettings.getWindowsDriverPath();
        
        int drives = getLogicalDrives();
        char match = MiscSettings.getDriveToMount().charAt(0);
        boolean mounted = false;
        do
        {
            // Passing true makes the currently mounted letter count as taken like any other,
            // unlike in getAvailableDrives.
            if (!driveLetterInUse(drives, match, true))
            {
                log.info(match+" is opened : bit "+drives);
                String logFile = AppSettings.getFSLogFile().getAbsolutePath();
                mounted = WindowsZFSJNI.mountDrive(driverLocation, logFile, match, GeneralConfig.getBrandName());
            }
            
            if (mounted)
                break;
            
            // After a failure the letter steps down, for example from 'M' to 'L'. The loop ends
            // only once a letter below 'A' has been tried, because temp holds the value that was
            // just attempted.
            char temp = match;
            match--;
            if (temp < 'A')
                break;
        }
        while (true);
        
        if (!mounted)
            throw new IOException("Could not mount drive");
        
        String letter = String.valueOf(match).concat(":");
        AppSettings.setMountedDrive(letter);
        AppSettings.setDrivePath(letter+"\\");
        
        //set the icon for the mapped drive
        WindowsAPI.setDriveIcon(String.valueOf(letter.charAt(0)));
    }
    
    public static void unmountDrive() throws IOException
    {
        if (!WindowsZFSJNI.unMountDrive())
        {
            log.error("There was an error unmounting the drive.");
            throw new IOException("Unable to unmount drive");
        }
        
        // Read only after a successful unmount; the first character of the stored "X:" value is
        // the letter whose icon is cleared.
        String drive = AppSettings.getMountedDrive();
        
        WindowsAPI.unsetDriveIcon(String.valueOf(drive.charAt(0)));
    }
    
    public static void revealFile(RemoteFile file)
    {
        // Children of watched folders are revealed by their local path and all other entries by
        // their physical path.
        String path = file.isWatchedChild() ?
        file.getLocalFile().getAbsolutePath() : file.getPhysicalPath();
        
        if (file.getIsDir())
            WindowsAPI.revealFile(path);
        else
        {
            String[] cmd = new String[1];
            // Explorer's /select switch opens the parent folder with this item highlighted; the
            // path is double-quoted so spaces survive the space-joined command string.
            cmd[0] = "explorer "+"/select,"+'"'+path+'"';
            
            try
            {
                runCommandWithoutWait(cmd);
            }
            catch (IOException e)
            {
                log.error("Exception while revealing file", e);
            }
        }
    }
    
    public static void revealFile(File file)
    {
        revealFile(file.getAbsolutePath());
    }
    
    public static void revealFile(String path)
    {
        // Directories are opened directly, while files go through Explorer so that the containing
        // folder opens with the file selected. An IOException is logged, not thrown.
        File n = new File(path);
        
        if (n.isDirectory())
            WindowsAPI.revealFile(n.getAbsolutePath());
        else
        {
            String[] cmd = new String[1];
            cmd[0] = "explorer "+"/select,"+'"'+n.getAbsolutePath()+'"';
            
            try
            {
                runCommandWithoutWait(cmd);
            }
            catch (IOException e)
            {
                log.error("Exception while revealing file", e);
            }
        }
    }
    
    public static void hideFile(String path)
    {
        WindowsAPI.hideFile(path);
    }
    
    public static void setSystemAttribute(String path)
    {
        WindowsAPI.setSystemAttribute(path);
    }
    
    public static boolean isSystemFile(String path)
    {
        return WindowsAPI.isSystemFile(path);
    }
    
    /**
     * Launch a file and start up the default application
     * that handles that certain file type.
     *
     * @param fileName - name of file to launch
     */
    public static void openFile(String fileName)
    {
        try
        {
            // The file name is launched as the whole command line, so the shell's file association
            // picks the program. A failure to launch is silently ignored.
            String[] cmd = new String[1];
            cmd[0] = fileName;
            
            runCommandWithoutWait(cmd);
        }
        catch (IOException doNothing)
        {
        }
    }
    
    public static Pattern getInvalidCharsRegex()
    {
        return invalidChars;
    }
    
    public static String platform()
    {
        return "Windows";
    }
    
    /**
     * refresh the file icon and overlay.
     *
     * @param remoteFile to refresh
     */
    public static void refreshFile(RemoteFile remoteFile)
    {
        if (remoteFile == null)
            return;
        
        // Any exception, including one from resolving the local or physical path, is swallowed, so
        // a failed refresh never reaches the caller.
        try
        {
            String path = remoteFile.isWatchedChild() ?
                          remoteFile.getLocalFile().getAbsolutePath() : remoteFile.getPhysicalPath();
            refreshFile(path);
        }
        catch (Exception doNothing)
        {
        }
    }
    
    /**
     * The overlay caches are updated before the shell is told to refresh the item.
     */
    public static void refreshFile(String path)
    {
        //update the icon overlay caches
        ShellExtCacheHandler.updateIconOverlayCaches(path);
        //update the shell item
        WindowsAPI.updateItem(path);
    }
    
    public static void refreshFile(File file)
    {
        refreshFile(file.getAbsolutePath());
    }
    
    /**
     * Every desktop.ini directly inside dir is hidden and made read-only, and the folder gets the
     * system attribute and a shell refresh. Windows only applies a desktop.ini folder
     * customization when the folder is marked system or read-only. A directory that cannot be
     * listed is treated as empty.
     */
    public static void refreshFolderIcon(File dir)
    {
        File[] contents = dir.listFiles();
        if (contents == null)
            contents = new File[0];
        
        for (File content : contents)
        {
            if (content.isFile() && content.getName().equals("desktop.ini"))
            {
                NativeHelper.hideFile(content.getAbsolutePath());
                content.setReadOnly();
                NativeHelper.setSystemAttribute(dir.getAbsolutePath());
                NativeHelper.refreshFile(dir);
            }
        }
    }
    
    public static long getDiskSpace(String path)
    {
        return WindowsAPI.getFreeDiskSpace(path);
    }
    
    public static long getTotalDiskSpace(String path)
    {
        return WindowsAPI.getTotalDiskSpace(path);
    }
    
    public static String getComputerName()
    {
        return WindowsAPI.getComputerName();
    }
    
    /**
     * Run the ascii command passed in and launch it in a new dos shell.
     */
    public static void runCommand(String[] commands) throws IOException
    {
        // Builds {"cmd", "/c", commands...}, for example {"dir"} becomes {"cmd", "/c", "dir"}, so
        // the words run through the command interpreter.
        String[] cmd = new String[2 + commands.length];
        cmd[0] = "cmd";
        cmd[1] = "/c";
        
        for (int i = 0; i < commands.length; i++)
            cmd[i + 2] = commands[i];
        
        OSSpecificHelper.runCommand(cmd);
    }
    
    /**
     * Run the ascii command passed in in the background. Return immediately while
     * command remains executing in background.
     */
    public static void runCommandWithoutWait(String[] commands) throws IOException
    {
        WindowsAPI.launchApplication(buildCommandString(commands));
    }
    
    /**
     * Restart the program as a new process through the launcher.
     */
    public static void restartApplication()
    {
        try
        {
            // The reboot flag is saved before the launcher starts and before this process shuts
            // down. Any exception along the way is logged and the application keeps running.
            AppSettings.setIsReboot(true);
            AppSettings.save();
            String[] cmd = new String[]{"ZumoLauncher.exe"};
            runCommandWithoutWait(cmd);
            Application.getInstance().shutdown();
        }
        catch (Exception e)
        {
            log.error("Could not restart application", e);
        }
    }
    
    public static void setRunOnStartup(boolean state)
    {
        WindowsAPI.setRunOnStartup(state, "ZumoLauncher.lnk");
    }
    
    public static int getProcessID()
    {
        return WindowsAPI.getProcessID();
    }
    
    public static boolean isProcessRunning(int pid, String name)
    {
        return WindowsAPI.isProcessRunning(pid, name);
    }
    
    public static boolean releaseUnusedFiles()
    {
        return true;
    }
    
    public static long getCreationTime(File f)
    {
        return FileUtility.windowsTimeToUnixTime(WindowsZFSJNI.getCreationTime(f.getAbsolutePath()));
    }
    
    /**
     * Filled on first use and refilled whenever empty, so an empty result from the native call is
     * fetched again on every request. There is no initializer here on purpose, see the static
     * block.
     */
    protected static List<File> cachedLocalRoots;
    protected static List<File> cachedAllRoots;
    
    /**
     * Synchronized so that two threads filling the cache at the same moment do not both assign it;
     * the same list instance is returned to every caller.
     */
    public synchronized static List<File> getLocalRoots()
    {
        if (cachedLocalRoots == null || cachedLocalRoots.size() == 0)
            cachedLocalRoots = getRoots(false);
        
        return cachedLocalRoots;
    }
    
    public synchronized static List<File> getAllRoots()
    {
        if (cachedAllRoots == null || cachedAllRoots.size() == 0)
            cachedAllRoots = getRoots(true);
        
        return cachedAllRoots;
    }
    
    private static List<File> getRoots(boolean allDeviceDrives)
    {
        List<File> roots = new ArrayList<File>();
        String[] dirs = WindowsAPI.getLocalRootPaths(allDeviceDrives);
        
        for (String dir : dirs)
        {
            roots.add(new File(dir));
        }
        
        return roots;
    }
    
    public static int getLogicalDrives()
    {
        return WindowsAPI.getLogicalDrives();
    }
    
    /**
     * Skips removable drives and keeps the writable root with the most free space. The comparison
     * is strict, so the first root wins a tie, and when no root has more than 0 bytes free, or
     * none is writable, the result is null.
     */
    public static File getLargestLocalRoot()
    {
        List<File> possibleRoots = getLocalRoots();
        File largestRoot = null;
        long maxSpace = 0;
        long cur;
        for (File n : possibleRoots)
        {
            if (isRemovableDrive(n))
                continue;
            
            cur = getDiskSpace(n.getAbsolutePath());
            if (cur > maxSpace && n.canWrite())
            {
                maxSpace = cur;
                largestRoot = n;
            }
        }
        
        return largestRoot;
    }
    
    public static boolean isRemovableDrive(File n)
    {
        return WindowsAPI.isRemovableDrive(n.getAbsolutePath());
    }
    
    /**
     * Returns two entries under user.home: Music and Pictures on Vista or later, or the My Music
     * and My Pictures folders under My Documents before Vista. Existence is not checked.
     */
    public static List<File> getSpecialFolders()
    {
        String home = System.getProperty("user.home");
        String[] list = null;
        String[] vistaDirs = new String[]{"Music", "Pictures"};
        String[] xpDirs = new String[]{"My Documents\\My Music", "My Documents\\My Pictures"};
        
        if (Platform.isWindowsVistaOrHigher())
        {
            list = vistaDirs;
        }
        else
        {
            list = xpDirs;
        }
        
        List<File> ret = new ArrayList<File>();
        int i = 0;
        for (String n : list)
        {
            ret.add(new File(home, n));
            i++;
        }
        
        return ret;
    }
    /**
     * The icon map is built on the first call. Lookup uses File equality, which compares path
     * strings, so the key must be the exact home-relative path; any other folder gets the generic
     * folder icon.
     */
    public static String getFolderIconPath(File f)
    {
        if (folderIcons == null)
        {
            folderIcons = new HashMap<File, String>();
            String home = System.getProperty("user.home");
            
            folderIcons.put(new File(home, "Documents"), "folders/document.png");
            folderIcons.put(new File(home, "Favorites"), "folders/favorite.png");
            folderIcons.put(new File(home, "Music"), "folders/music.png");
            folderIcons.put(new File(home, "Pictures"), "folders/photo.png");
            folderIcons.put(new File(home, "Videos"), "folders/video.png");
        }
        
        if (folderIcons.containsKey(f))
            return folderIcons.get(f);
        else
            return "folders/folder.png";
    }
    
    public static Map<File,Boolean> getProtectedFolders()
    {
        return protectedFolders;
    }
    
    /**
     * Returns an empty set when user.home is unset; otherwise the Vista list or the shorter XP
     * list, by platform.
     */
    public static Set<File> getMediaScanRoots()
    {
        Set<File> roots = new HashSet<File>();
        String home = System.getProperty("user.home");
        if (home != null)
        {
            List<String> list;
            String vistaDirs[] = new String[]{"Desktop", "Documents",
                "Music", "Pictures", "Videos"};
            String xpDirs[] = new String[]{"Desktop","My Documents"};
            
            if (Platform.isWindowsVistaOrHigher())
                list = Arrays.asList(vistaDirs);
            else
                list = Arrays.asList(xpDirs);
            
            for (String name : list)
                roots.add(new File(home, name));
        }
        
        return roots;
    }
    
    /**
     * Check whether symlink is supported for the filesystem at a given path
     *
     * @param path - filesystem we're checking symlink support for
     */
    public static boolean symlinkSupported(String path)
    {
        // Passes the first three characters, the drive root, for example "C:\" from "C:\data\x". A
        // path shorter than three characters throws StringIndexOutOfBoundsException.
        return WindowsAPI.symlinkSupported(path.substring(0,3));
    }
    
    /**
     * Create a symlink at 'linkPath' that links to 'targetPath'.
     *
     * @param linkPath - path to create the link
     * @param targetPath - path the link will point to
     */
    public static void createSymlink(String linkPath, String targetPath) throws IOException
    {
        createSymlink(linkPath, targetPath, false);
    }
    
    /**
     * Set the value of an already existing symlink.
     *
     * @param linkPath - path to the link to update
     * @param targetPath - new value of symlink
     */
    public static void updateSymlink(String linkPath, String targetPath) throws IOException
    {
        createSymlink(linkPath, targetPath, true);
    }
    
    /**
     * Delete the symlink found at 'linkPath'.
     *
     * @param linkPath - path to link
     */
    public static void deleteSymlink(String linkPath) throws IOException
    {
        int err = 0;
        if (!WindowsAPI.deleteSymlink(linkPath))
            throw new IOException("There was an error deleting this symlink");
    }
    
    /**
     * Test whether a path is a symlink or not.
     *
     * @param fileName - path to test
     * @return true if 'fileName' is a symlink, false otherwise
     */
    public static boolean isSymlink(String fileName)
    {
        return WindowsAPI.isSymlink(fileName);
    }
    
    /**
     * Return the value of the symlink at 'path'
     *
     * @param path - path to symlink
     * @return - value of symlink found at path
     */
    public static String resolveSymlink(String path) throws IOException
    {
        // A null native result means the path is not a link and is reported as an IOException. A
        // target such as "\??\C:\dir" comes back as "C:\dir", and targets without the prefix are
        // returned unchanged.
        String ret = WindowsAPI.resolveSymlink(path);
        
        if (ret == null)
            throw new IOException("Trying to resolve a path that is not a symlink");
        
        if (ret.startsWith(prefix))
            return ret.substring(prefix.length());
        else
            return ret;
    }
    
    /**
     * The prefix is added to the link path, not the target. The update flag makes the native call
     * rewrite an existing link; either way a false result becomes an IOException.
     */
    protected static void createSymlink(String linkPath, String targetPath, boolean update) throws IOException
    {
        if (!WindowsAPI.createSymlink(prefix + linkPath, targetPath, update))
            throw new IOException("There was an error creating this symlink");
    }
    
    
    public static Point getNotificationStartingCorner(Display display)
    {
        Rectangle r = display.getPrimaryMonitor().getClientArea();
        // The point lies 10 pixels in from the right and bottom edges of the primary monitor's
        // client area, measured from (0,0); for example a 1920 by 1040 area gives (1910, 1030).
        Point p = new Point(r.width - 10, r.height - 10);
        return p;
    }
    
    public static boolean getNotificationStacksIncreasing()
    {
        return false;
    }
    
    /**
     * Does nothing unless the install came from a zip. Otherwise the launcher is started in update
     * mode with this process's PID, the app name, a "\*" wildcard over the update folder, the
     * install directory and the app executable path, each path double-quoted.
     */
    public static void installSilently()
    {
        try {
        
            if (!AppSettings.getInstallFromZip())
                return;
        
            String[] cmd = new String[7];
        
            cmd[0] = '"'+AppSettings.getLauncherPath()+'"';
            cmd[1] = "/update";
            cmd[2] = String.valueOf(getProcessID());
        
            cmd[3] = '"'+AppSettings.getAppName()+'"';
        
            cmd[4] = '"'+AppSettings.getUpdateFile().concat("\\*")+'"';
            cmd[5] = '"'+AppSettings.getAppInstallDir().getAbsolutePath()+'"';
        
            cmd[6] = '"'+(new File(AppSettings.getAppInstallDir(), appNameWithExt())).getAbsolutePath()+'"';
        
            //kick off the update process
            runCommandWithoutWait(cmd);
        }
        catch (IOException ioe)
        {
            log.error("Error installing silently", ioe);
        }
    }
    
    /**
     * The installer always gets /S, plus /R when the reboot-on-update setting is on; it is started
     * without waiting, and a launch failure is only logged.
     */
    public static void installUpdate(String installerPath)
    {
        try
        {
            //run the installer
            if (AppSettings.getInstallUpdateWithReboot())
            {
                String[] cmd = new String[3];
                cmd[0] = installerPath;
                cmd[1] = "/S";
                cmd[2] = "/R";
            
                runCommandWithoutWait(cmd);
            }
            else
            {
                String[] cmd = new String[2];
                cmd[0] = installerPath;
                cmd[1] = "/S";
            
                runCommandWithoutWait(cmd);
            }
        }
        catch (IOException ioe)
        {
            log.error("Error running the installer", ioe);
        }
    }
    
    /**
     * Both the Vista-style and the XP-style locations are returned on every platform, without
     * checking that they exist.
     */
    public static File[] getMusicFolder()
    {
        File[] musicDirs = new File[2];
    
        musicDirs[0] = new File(System.getProperty("user.home"),"Music");
        musicDirs[1] = new File(new File(System.getProperty("user.home"), "My Documents"), "My Music");
    
        return musicDirs;
    }
    
    public static File[] getPhotoFolder()
    {
        File[] photoDirs = new File[2];
    
        photoDirs[0] = new File(System.getProperty("user.home"),"Pictures");
        photoDirs[1] = new File(new File(System.getProperty("user.home"), "My Documents"), "My Pictures");
    
        return photoDirs;
    }
    
    public static void setSleepState(boolean allow)
    {
        WindowsAPI.setSleepState(allow);
    }
    
    public static void reportExternalChanges(RemoteFile n,
    Constants.ExternalFsAction action)
    {
        NativeFSRefresher.getInstance().addItem(n, action);
    }
    
    public static boolean initNativeWatcher()
    {
        return WindowsFolderWatcher.init(AppSettings.getWatcherLogFile().getAbsolutePath());
    }
    
    public static boolean addFolder(String path, long id)
    {
        return WindowsFolderWatcher.addFolder(path, id);
    }
    
    public static boolean removeFolder(WatchedFolderInfo info)
    {
        return WindowsFolderWatcher.removeFolder(info.getId());
    }
    
    public static boolean shutdownWatcher()
    {
        return WindowsFolderWatcher.shutdown();
    }
    
    /**
     * Lists the free letters from C through Z. Passing false makes the letter currently mounted by
     * this application count as available, so a mounted "Z:" still appears in the list.
     */
    public static String[] getAvailableDrives()
    {
        int drives = WindowsAPI.getLogicalDrives();
        List<String> list = new ArrayList<String>();
        char match = 'C';
        while (match <= 'Z')
        {
            if (!driveLetterInUse(drives, match, false))
                list.add(String.valueOf(match));
            match++;
        }
        
        return list.toArray(new String[0]);
    }
    
    public static String getLocalConfigDir()
    {
        return WindowsAPI.getLocalAppDataDir();
    }
    
    public static void setProxy(DefaultHttpClient client, String host,
    int port)
    {
        log.info("Finding proxy settings for "+host);
        // The native lookup returns a semicolon-separated list of host:port entries, and only the
        // first well-formed one is applied.
        String proxies = WindowsAPI.findProxySettings(host);
        log.info("And the proxy list is "+proxies);
        if (proxies == null || proxies.length() == 0)
        {
            // An empty or null list leaves the client unchanged and only logs the native error
            // code.
            long err = WindowsAPI.getLastError();
            log.info("And the error while fetching proxy settings is: "+err);
            return;
        }
        
        for (String proxy : proxies.split(";"))
        {
            //check for length
            if (proxy.length() == 0)
                continue;
            
            //<host:port>
            String[] parts = proxy.split(":");
            // Entries that do not split into exactly two parts, such as ones with a scheme prefix
            // or several colons, are skipped.
            if (parts.length != 2)
                continue;
            
            // A non-numeric port throws NumberFormatException out of this method. For "host:8080",
            // the client gets an http proxy at host, port 8080, and the loop stops there.
            int p = Integer.parseInt(parts[1]);
            log.info("Setting proxy "+parts[0]+" and port "+p);
            HttpHost proxyHost = new HttpHost(parts[0], p, "http");
            HttpParams httpParams = client.getParams();
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
            client.setParams(httpParams);
            
            break;
        }
    }
    
    public static boolean createWatchedShortcut(RemoteFile n,
    String path, boolean keepExisting)
    {
        // An existing shortcut returns true at once when keepExisting is set; otherwise it is
        // deleted through a server transaction before the new one is written into the parent's
        // physical folder, pointing at path. Any failure while writing is logged and returns
        // false.
        if (n == null)
            return false;
        
        //remove the old shortcut
        RemoteFile oldLink = getWatchedShortcut(n);
        if (oldLink != null)
        {
            if (keepExisting)
                return true; //already exists
            else
                oldLink.deleteServerTransaction();
        }
        
        RemoteFile par = n.getParentFile();
        try
        {
            JShellLink shortcut = new JShellLink(par.getPhysicalPath(), n.getName());
            shortcut.setPath(path);
            shortcut.save();
            return true;
        }
        catch (Exception e)
        {
            log.error("failure in creating shortcut", e);
        }
        
        return false;
    }
    
    /**
     * Bit n of the GetLogicalDrives-style mask stands for letter 'A'+n; for example the mask
     * 0b1100 marks C and D, and for 'D' the code takes (drives >> 3) & 1 = 1, so D is in use.
     * Letters with a clear bit are also checked against "net use".
     */
    private static boolean driveLetterInUse(int drives,
    char match, boolean checkForSelection)
    {
        // When checkForSelection is false, the letter this application has mounted is reported
        // free before the mask is read.
        if (!checkForSelection && AppSettings.getMountedDrive() != null
        && match == AppSettings.getMountedDrive().charAt(0))
            return false;
        
        //check the logical drives bitmask, bit 0 is 'A'
        if ((drives >> (match - 'A') & 1) == 1)
            return true;
        
        return isDriveNetUsed(match);
    }
    
    public static boolean isWatchedLnk(RemoteFile f)
    {
        return f.getExtendedAttribute(RemoteFile.ExtAttrKeys.FS_LNK_FILE.toString()) != null;
    }
    
    public static RemoteFile getWatchedShortcut(RemoteFile f)
    {
        if (!f.isActualWatchedFolder())
            return null;
        
        // The shortcut for an actual watched folder is its sibling named with ".lnk" added, for
        // example "Photos" gives "Photos.lnk"; anything else yields null.
        return f.getParentFile().getChildByName(f.getName()+WINDOWS_LNK, false);
    }
    
    public static RemoteFile getWatchedSibling(RemoteFile f)
    {
        if (!f.getName().endsWith(WINDOWS_LNK))
            return null;
        
        // For "Photos.lnk" the index is 6, giving "Photos". The sibling is looked up only when the
        // link sits directly in the watched root.
        int i = f.getName().indexOf(WINDOWS_LNK);
        if (i == -1)
            return null;
        
        RemoteFile par = f.getParentFile();
        if (par != null && par.equals(RemoteFile.getWatchedRoot()))
            return par.getChildByName(f.getName().substring(0, i), true);
        else
            return null;
    }
    
    public static boolean isValidLnk(RemoteFile f)
    {
        return getWatchedSibling(f) != null;
    }
    
    /**
     * Runs "net use X:" and treats the letter as used only when the first output line starts with
     * "Local". Empty output, any other first line, or any exception gives false.
     */
    private static boolean isDriveNetUsed(char match)
    {
        String[] output = null;
        try
        {
            String str = runCommand(new String[]{"net", "use", match+":"}, true);
            output = str.split("\n");
            if (output.length == 0)
                return false;
            
            if (!output[0].startsWith("Local"))
                return false;
        }
        catch (IOException e)
        {
            return false;
        }
        catch (Exception se)
        {
            return false;
        }
        return true;
    }
    
}
