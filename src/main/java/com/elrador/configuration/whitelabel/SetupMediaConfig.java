/*
 * Supplies four fixed hex colors for the setup media step: plan border, plan background, plan info
 * and trial.
 */
package com.elrador.configuration.whitelabel;

public class SetupMediaConfig {

    public static String getPlanBorderColor() {
        return "91ACCC";
    }

    public static String getPlanBackgroundColor() {
        return "EDF3F8";
    }

    public static String getPlanInfoColor() {
        return "0070CD";
    }

    public static String getTrialColor() {
        return "2B8300";
    }
}
