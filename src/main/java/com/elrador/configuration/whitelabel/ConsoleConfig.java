/*
 * Holds fixed console styling: two gradient end colors and a selection color as six-digit hex
 * strings without a leading '#', a selection alpha, and relative image paths for the console
 * icons.
 */
package com.elrador.configuration.whitelabel;

public class ConsoleConfig {

    public static String getBeginGradientColor() {
        return "202020";
    }

    public static String getEndGradientColor() {
        return "676465";
    }

    public static String getSelectionColor() {
        return "FFFFFF";
    }

    /**
     * Returned as an int, unlike the hex string colors in this class.
     */
    public static int getSelectionAlphaValue() {
        return 51;
    }

    public static String getCornerLogoImage() {
        // Unlike the other image getters this returns null instead of a path, so a caller must
        // check for null before loading it.
        return null;
    }

    public static String getStatusImage() {
        return "icons/console/transfer.png";
    }

    public static String getLinkedFolderImage() {
        return "icons/console/manage.png";
    }

    public static String getSettingsImage() {
        return "icons/console/settings.png";
    }

    public static String getMusicPhotosImage() {
        return "icons/console/itunes.png";
    }

    public static String getAboutImage() {
        return "icons/console/about.png";
    }
}
