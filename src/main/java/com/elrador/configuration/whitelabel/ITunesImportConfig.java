/*
 * Supplies fixed assets for the music import wizard: header images for the warning and two steps,
 * images for importing and completion, a spinner animation, and hex colors for the warning header
 * text and box.
 */
package com.elrador.configuration.whitelabel;

public class ITunesImportConfig {

    public static String getWarningHeaderImage() {
        return "wizard/itunes/cloud_headphone.png";
    }

    public static String getWarningHeaderTextColor() {
        return "2574FF";
    }

    public static String getWarningBoxColor() {
        return "FFF9DD";
    }

    public static String getStepOneHeaderImage() {
        return "wizard/itunes/step1.png";
    }

    public static String getStepTwoHeaderImage() {
        return "wizard/itunes/step2.png";
    }

    public static String getImportingImage() {
        return "wizard/itunes/itunes_importing.png";
    }

    public static String getImportCompleteImage() {
        return "wizard/itunes/import_complete.png";
    }

    public static String getSpinnerImage() {
        return "icons/status/spinning-sync.gif";
    }
}
