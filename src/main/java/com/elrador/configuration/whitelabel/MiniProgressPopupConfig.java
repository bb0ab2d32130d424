/*
 * Supplies fixed styling for a small progress popup: hex colors for the shell, title bar and their
 * fonts, a progress bar given top, bottom and incomplete colors, plus relative paths for the shell
 * icon and the close button's normal and hover images.
 */
package com.elrador.configuration.whitelabel;

public class MiniProgressPopupConfig {

    public static String getShellBackgroundColor() {
        return "1D1D1D";
    }

    public static String getShellFontColor() {
        return "FFFFFF";
    }

    public static String getTitleBackgroundColor() {
        return "000000";
    }

    public static String getTitleFontColor() {
        return "FFFFFF";
    }

    public static String getProgressBarTopColor() {
        return "FFFFFF";
    }

    public static String getProgressBarBottomColor() {
        return "E0E0E0";
    }

    public static String getProgressBarIncompleteColor() {
        return "506070";
    }

    public static String getShellIcon() {
        return "icons/progress/icon.png";
    }

    public static String getCloseImage() {
        return "icons/progress/close.png";
    }

    public static String getCloseHoverImage() {
        return "icons/progress/close-hover.png";
    }
}
