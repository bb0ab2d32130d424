/*
 * Builds tray icon paths by joining a base folder and a file name with '/', choosing the base from
 * the platform and a UI setting each time a path is asked for.
 */
package com.elrador.configuration.whitelabel;

import com.elrador.configuration.UISettings;
import com.elrador.os.Platform;

public class TrayConfig {

    public static String getIconPath(String icon) {
        return getIconBase() + "/" + icon;
    }

    public static String getIconBase() {
        // Both conditions must hold; on macOS with black icons off, online.png resolves to
        // status/online.png, and with them on, to status_black/online.png.
        if (Platform.isMacOS() && UISettings.shouldUseBlackIcon())
            return "status_black";
        else
            return "status";
    }

    public static String getOfflineStatusIcon() {
        return getIconPath("offline.png");
    }

    public static String getStatusIcon() {
        return getIconPath("online.png");
    }

    public static String[] getStatusSpinningIcons() {
        // Six frames, spin1 to spin6 in order, each resolved through the same base, so a changed
        // icon setting shows up on the next call.
        return new String[] {
                getIconPath("spin1.png"),
                getIconPath("spin2.png"),
                getIconPath("spin3.png"),
                getIconPath("spin4.png"),
                getIconPath("spin5.png"),
                getIconPath("spin6.png")
        };
    }
}
