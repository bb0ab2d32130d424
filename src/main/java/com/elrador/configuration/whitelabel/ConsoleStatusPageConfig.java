/*
 * Supplies three fixed hex colors for the status page transfer area: header background, border and
 * background.
 */
package com.elrador.configuration.whitelabel;

public class ConsoleStatusPageConfig {

    public static String getTransferHeaderBackgroundColor() {
        return "ECECEC";
    }

    public static String getTransferBorderColor() {
        return "A6A6A6";
    }

    public static String getTransferBackgroundColor() {
        return "FFFFFF";
    }
}
