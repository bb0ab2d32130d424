/*
 * Supplies fixed styling for the setup wizard: header text and background colors as six-digit hex
 * strings, and relative paths for the header gradient, header icon, header logo and a spinner
 * animation.
 */
package com.elrador.configuration.whitelabel;

public class SetupWizardConfig {

    public static String getHeaderTextColor() {
        return "000000";
    }

    public static String getBackgroundColor() {
        return "FFFFFF";
    }

    public static String getHeaderGradientImage() {
        return "wizard/top-gradient-bar.png";
    }

    public static String getHeaderImage() {
        return "wizard/drive-icon.png";
    }

    public static String getHeaderLogoImage() {
        return "wizard/hp-logo.png";
    }

    public static String getSpinnerImage() {
        return "icons/wizard/spinner-trans.gif";
    }
}
