/*
 * Supplies fixed wizard styling: header text and background colors as hex strings, and relative
 * paths for the header and footer gradients and a spinner animation.
 */
package com.elrador.configuration.whitelabel;

public class WizardConfig {

    public static String getHeaderTextColor() {
        return "FFFFFF";
    }

    public static String getBackgroundColor() {
        return "FFFFFF";
    }

    public static String getHeaderGradientImage() {
        return "wizard/top_gradient.png";
    }

    public static String getFooterGradientImage() {
        return "wizard/bottom_gradient.png";
    }

    public static String getSpinnerImage() {
        return "icons/wizard/spinner-trans.gif";
    }
}
