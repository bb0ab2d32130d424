/*
 * Supplies fixed colors, as six-digit hex strings, for the media selector's background, header
 * text, header size text and scan text, and for storage text in a normal state and in wizard, ok
 * and error variants of the used-storage figure.
 */
package com.elrador.configuration.whitelabel;

public class MediaSelectorConfig {

    public static String getBackgroundColor() {
        return "FFFFFF";
    }

    public static String getHeaderTextColor() {
        return "000000";
    }

    public static String getHeaderSizeTextColor() {
        return "0070CD";
    }

    public static String getHeaderBackgroundColor() {
        return "F0F8FF";
    }

    public static String getScanTextColor() {
        return "000000";
    }

    public static String getStorageTextNormalColor() {
        return "000000";
    }

    public static String getStorageUsedWizardTextColor() {
        return "0070CD";
    }

    public static String getStorageUsedOkTextColor() {
        return "48812C";
    }

    public static String getStorageUsedErrorTextColor() {
        return "FF0000";
    }
}
