/*
 * Stand-in for the client's Windows native library (WindowsAPI.dll), which cannot run here. It does the real work
 * where the JDK can (disk space, computer name, process id and whether a process runs, local roots, symbolic links,
 * whether iTunes and Picasa are installed, hiding, recycling by delete, the local application-data folder, launching
 * a command, the launcher's restart of this program, running at startup as a desktop autostart entry in
 * ~/.config/autostart) and nothing where only the Windows shell could (icons, overlays, the sleep state, shutdown
 * messages).
 */
package com.elrador;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.DosFileAttributeView;
import java.util.ArrayList;
import java.util.List;

public class WindowsAPI {
    /** The prefix NativeHelper puts before a link's path, as the Windows API wants it. */
    private static final String NT_PREFIX = "\\??\\";

    private static long lastError = 0;

    /** The folder of a programs.FolderType ordinal (0 = Desktop, 1 = Documents). */
    public static String getSpecialFolderPaths(int folderType) {
        return new File(System.getProperty("user.home"), folderType == 0 ? "Desktop" : "Documents").getAbsolutePath();
    }

    /** Picasa counts as installed when it has a list of watched folders where Picasa keeps it. */
    public static boolean isPicasaInstalled() {
        return !com.elrador.programs.MediaProgram.getInstance(com.elrador.programs.MediaProgram.Type.Picasa)
            .getScanRoots().isEmpty();
    }

    /** iTunes (its in-memory stand-in) counts as installed when its library file is where iTunes keeps it. */
    public static boolean isITunesInstalled() {
        try {
            return new com.elrador.util.xml.itunes.ITunesXmlReader().getMusicDataPath() != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static String pathToItunesExe() {
        return null;
    }

    public static boolean isWindowsVistaOrBetter() {
        return true;
    }

    public static boolean isProcessRunning(int pid, String exeName) {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    public static void shellExecuteProcess(String exePath, String args) {
        launchApplication(exePath + (args == null ? "" : " " + args));
    }

    public static void windowsSignal(Runnable onWindowsShutdown) {
        // there are no Windows shutdown messages here; Application handles the TERM signal itself
    }

    public static void loadIconOverlays() {
    }

    /** Deletes the file or folder, as there is no recycle bin here. */
    public static boolean recycle(String path) {
        return com.elrador.util.FileUtility.delete(new File(path));
    }

    public static void setDriveIcon(String letter) {
    }

    public static void unsetDriveIcon(String letter) {
    }

    public static void revealFile(String dirPath) {
    }

    public static void hideFile(String path) {
        setDosAttribute(path, "hidden");
    }

    public static void setSystemAttribute(String path) {
        setDosAttribute(path, "system");
    }

    public static boolean isSystemFile(String path) {
        try {
            DosFileAttributeView view = Files.getFileAttributeView(Paths.get(path), DosFileAttributeView.class);
            return view != null && view.readAttributes().isSystem();
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }

    private static void setDosAttribute(String path, String attribute) {
        try {
            Files.setAttribute(Paths.get(path), "dos:" + attribute, true);
        } catch (IOException | UnsupportedOperationException e) {
            // the file system keeps no such attribute
        }
    }

    public static void updateItem(String path) {
    }

    public static long getFreeDiskSpace(String path) {
        return existing(path).getUsableSpace();
    }

    public static long getTotalDiskSpace(String path) {
        return existing(path).getTotalSpace();
    }

    /** The nearest existing folder at or above the path (a drive path such as "Z:\" is not a folder here). */
    private static File existing(String path) {
        File file = new File(path).getAbsoluteFile();
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file != null ? file : new File(System.getProperty("user.home"));
    }

    public static String getComputerName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return System.getenv().getOrDefault("HOSTNAME", "localhost");
        }
    }

    /**
     * Starts the command line without waiting for it; its program runs without the execute bit too, as a downloaded
     * program does on Windows. The program's launcher starts this program again once this process has ended.
     */
    public static void launchApplication(String commandLine) {
        File program = new File(commandLine.startsWith("\"") ? commandLine.substring(1, commandLine.indexOf('"', 1))
            : commandLine.split(" ")[0]);
        if (program.getName().equalsIgnoreCase(com.elrador.os.NativeHelper.launcherNameWithExt())) {
            commandLine = "while kill -0 " + getProcessID() + " 2>/dev/null; do sleep 1; done; exec " + ownCommand();
        } else if (program.isFile()) {
            program.setExecutable(true);
        }
        try {
            // The line is run by sh here, so shell characters in it such as ";", "$" and
            // backquotes take effect. On Windows no shell reads a command line started this way.
            new ProcessBuilder("/bin/sh", "-c", commandLine).inheritIO().start();
        } catch (IOException e) {
            lastError = 2;
        }
    }

    /** Adds or removes the startup shortcut as an autostart entry that runs this program's command. */
    public static void setRunOnStartup(boolean on, String lnkName) {
        File entry = new File(System.getProperty("user.home"), ".config/autostart/" + lnkName.replace(".lnk", ".desktop"));
        if (!on) {
            entry.delete();
            return;
        }
        entry.getParentFile().mkdirs();
        try {
            Files.writeString(entry.toPath(), "[Desktop Entry]\nType=Application\nName=" + lnkName.replace(".lnk", "")
                + "\nPath=" + System.getProperty("user.dir") + "\nExec=" + ownCommand() + "\n");
        } catch (IOException e) {
            lastError = 5;
        }
    }

    /** The command that started this program, without /u and /p (they reset the program's state), each part quoted. */
    private static String ownCommand() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        StringBuilder command = new StringBuilder("\"" + info.command().orElse("java") + "\"");
        String[] arguments = info.arguments().orElse(new String[0]);
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].equals("/u") || arguments[i].equals("/p")) {
                i++;
            } else {
                command.append(" \"").append(arguments[i]).append('"');
            }
        }
        return command.toString();
    }

    public static int getProcessID() {
        return (int) ProcessHandle.current().pid();
    }

    /** The home folder stands for the system drive and the file system's root for a second local drive. */
    public static String[] getLocalRootPaths(boolean allDeviceDrives) {
        List<String> roots = new ArrayList<String>();
        roots.add(System.getProperty("user.home"));
        for (File root : File.listRoots()) {
            roots.add(root.getAbsolutePath());
        }
        return roots.toArray(new String[0]);
    }

    /** No drive letters are taken here. */
    public static int getLogicalDrives() {
        return 0;
    }

    public static boolean isRemovableDrive(String path) {
        return false;
    }

    public static boolean symlinkSupported(String root) {
        return true;
    }

    public static boolean createSymlink(String link, String target, boolean update) {
        Path linkPath = Paths.get(link.startsWith(NT_PREFIX) ? link.substring(NT_PREFIX.length()) : link);
        try {
            if (update) {
                Files.deleteIfExists(linkPath);
            }
            Files.createSymbolicLink(linkPath, Paths.get(target));
            return true;
        } catch (IOException e) {
            lastError = 5;
            return false;
        }
    }

    public static boolean deleteSymlink(String path) {
        try {
            return isSymlink(path) && Files.deleteIfExists(Paths.get(path));
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isSymlink(String path) {
        return Files.isSymbolicLink(Paths.get(path));
    }

    /** @return the link's target, or null if the path is not a link */
    public static String resolveSymlink(String path) {
        try {
            return isSymlink(path) ? Files.readSymbolicLink(Paths.get(path)).toString() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void setSleepState(boolean keepAwake) {
    }

    public static String getLocalAppDataDir() {
        // On Windows the local application-data folder is AppData\Local in the user's profile.
        // Here it is ~/.local/share under the home folder.
        return new File(new File(System.getProperty("user.home"), ".local"), "share").getAbsolutePath();
    }

    /** No system proxy is configured here. */
    public static String findProxySettings(String url) {
        return null;
    }

    public static long getLastError() {
        return lastError;
    }
}
