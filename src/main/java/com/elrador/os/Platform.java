/*
 * Detects the host operating system and version from JVM system properties, using
 * NativeHelper.getOSVersion for macOS releases. Each answer is cached in a Boolean field where
 * null means not yet computed. Version tests are prefix checks via indexOf(...) == 0, so an
 * os.version of 6.1.7601 counts as 6.1. Concurrent first calls may each compute a value, but they
 * store the same result.
 */
package com.elrador.os;

public class Platform {
    protected static Boolean isLeopardOrGreater = null;
    protected static Boolean isSnowLeopardOrGreater = null;
    protected static Boolean isWindows = null;
    protected static Boolean isMacOS = null;
    protected static Boolean isWindowsXp = null;
    protected static Boolean isWindowsVista = null;
    protected static Boolean isWindows7 = null;
    protected static Boolean isLinux = null;
    
    public static boolean isMacOS() {
        if (isMacOS == null) {
            // Exact match on os.name; any other spelling counts as not macOS.
            isMacOS = System.getProperty("os.name").equals("Mac OS X");
        }
        return isMacOS;
    }

    public static boolean isMacNonSnowLeopard() {
        return isMacOS() && !isSnowLeopardOrGreater();
    }

    public static boolean isSnowLeopardOrGreater() {
        if (isSnowLeopardOrGreater == null) {
            // True only for versions starting with 10.6; isMacOS is checked first, so NativeHelper
            // is not asked on other systems.
            isSnowLeopardOrGreater = isMacOS() && NativeHelper.getOSVersion().indexOf("10.6") == 0;
        }
        return isSnowLeopardOrGreater;
    }

    public static boolean isLeopardOrGreater() {
        if (isLeopardOrGreater == null) {
            // Example: 10.5.8 or 10.6.3 gives true, 10.4.11 gives false.
            isLeopardOrGreater = isMacOS() && (NativeHelper.getOSVersion().indexOf("10.5") == 0
                || NativeHelper.getOSVersion().indexOf("10.6") == 0);
        }
        return isLeopardOrGreater;
    }
    
    public static boolean isWindows() {
        if (isWindows == null) {
            isWindows = System.getProperty("os.name").indexOf("Windows") == 0;
        }
        return isWindows;
    }

    /**
     * Windows releases are told apart by os.version prefix: 5.1 for XP, 6.0 for Vista, 6.1 for
     * Windows 7.
     */
    public static boolean isWindowsXP() {
        if (isWindowsXp == null) {
            isWindowsXp = isWindows() && System.getProperty("os.version").indexOf("5.1") == 0;
        }
        return isWindowsXp;
    }

    public static boolean isWindowsVista() {
        if (isWindowsVista == null) {
            isWindowsVista = isWindows() && System.getProperty("os.version").indexOf("6.0") == 0;
        }
        return isWindowsVista;
    }

    public static boolean isWindows7() {
        if (isWindows7 == null) {
            isWindows7 = isWindows() && System.getProperty("os.version").indexOf("6.1") == 0;
        }
        return isWindows7;
    }

    /**
     * True exactly when the Vista or Windows 7 prefix matched; an os.version of 5.1 returns false.
     */
    public static boolean isWindowsVistaOrHigher() {
        return isWindowsVista()
        || isWindows7();
    }

    public static boolean isLinux() {
        if (isLinux == null) {
            isLinux = System.getProperty("os.name").equals("Linux");
        }
        return isLinux;
    }
    
}
