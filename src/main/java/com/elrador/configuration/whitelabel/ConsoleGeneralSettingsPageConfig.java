/*
 * Supplies four fixed storage colors named green, yellow, orange and red, each as a six-digit hex
 * string without a '#'.
 */
package com.elrador.configuration.whitelabel;

public class ConsoleGeneralSettingsPageConfig {

    public static String getStorageGreenColor() {
        return "89CC32";
    }

    public static String getStorageYellowColor() {
        return "FFC000";
    }

    public static String getStorageOrangeColor() {
        return "FF781E";
    }

    public static String getStorageRedColor() {
        return "FF0000";
    }
}
