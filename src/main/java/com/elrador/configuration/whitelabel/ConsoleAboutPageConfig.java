/*
 * Returns fixed about-page branding values: a relative logo image path and an edition name.
 */
package com.elrador.configuration.whitelabel;

public class ConsoleAboutPageConfig {

    public static String getLogoImage() {
        return "icons/console/about-logo.png";
    }

    public static String getName() {
        return "Netbook Edition";
    }
}
