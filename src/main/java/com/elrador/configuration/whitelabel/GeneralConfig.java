/*
 * Supplies fixed branding values: flavor, brand name, server host, company, tray icon file names,
 * a drive space figure and three wizard flags, all false.
 */
package com.elrador.configuration.whitelabel;

public class GeneralConfig {

    public static String getFlavor() {
        return "hp";
    }

    public static String getBrandName() {
        return "Example Drive";
    }

    public static String getServer() {
        return "drive.example";
    }

    public static String getCompany() {
        return "Example Corp.";
    }

    public static String getTrayIcon() {
        return "icon_status.png";
    }

    public static String getTrayIconLarge() {
        return "icon_status_large.png";
    }

    public static long getDriveSpace() {
        // 100*1024*1024 is computed as int first, 104857600, then times 1024L gives 107374182400
        // as a long.
        return 100 * 1024 * 1024 * 1024L;
    }

    public static boolean getShowWizardOnStartup() {
        return false;
    }

    public static boolean getShowWizardOnOpen() {
        return false;
    }

    public static boolean getShowTrayWizard() {
        return false;
    }
}
