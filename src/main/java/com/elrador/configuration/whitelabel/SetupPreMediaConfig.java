/*
 * Supplies fixed hex colors for the setup choices: border, background, and the colors for each
 * choice's number and type.
 */
package com.elrador.configuration.whitelabel;

public class SetupPreMediaConfig {

    public static String getChoicesBorderColor() {
        return "D1E3F8";
    }

    public static String getChoicesBackgroundColor() {
        return "EDF3F8";
    }

    public static String getChoicesNumberColor() {
        return "2B8300";
    }

    public static String getChoicesTypeColor() {
        return "000000";
    }
}
