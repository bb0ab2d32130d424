/*
 * Returns the relative path of the logo image for the upgrade screen.
 */
package com.elrador.configuration.whitelabel;

public class UpgradeConfig {

    public static String getUpgradeLogoImage() {
        return "ui/update-logo.png";
    }
}
