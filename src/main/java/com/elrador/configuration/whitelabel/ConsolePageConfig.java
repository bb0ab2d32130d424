/*
 * Supplies fixed colors for the console page header and page titles as six-digit hex strings
 * without a '#'. The header has separate start and end colors for a top-half and a bottom-half
 * gradient, plus border, font, selected font and button background colors.
 */
package com.elrador.configuration.whitelabel;

public class ConsolePageConfig {

    public static String getHeaderTopHalfGradientStartColor() {
        return "686870";
    }

    public static String getHeaderTopHalfGradientEndColor() {
        return "6F7076";
    }

    public static String getHeaderBottomHalfGradientStartColor() {
        return "1A1B27";
    }

    public static String getHeaderBottomHalfGradientEndColor() {
        return "000904";
    }

    public static String getHeaderBorderColor() {
        return "A0A096";
    }

    public static String getHeaderFontColor() {
        return "FFFFFF";
    }

    public static String getHeaderSelectedFontColor() {
        return "000000";
    }

    public static String getHeaderButtonBackgroundColor() {
        return "EFEFEF";
    }

    public static String getPageHeaderFontColor() {
        return "1659D5";
    }
}
