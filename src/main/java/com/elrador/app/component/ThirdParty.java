package com.elrador.app.component;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;

/**
 * Whether this copy was installed through an affiliate, and the affiliate's code. The installer sets the affiliate
 * flag in the application's settings; the code is the flavor this copy was built for.
 */
public class ThirdParty implements StartupComponent {
    private static ThirdParty instance;

    /**
     * The instance exists only to hold a place in the start list.
     */
    public static synchronized ThirdParty getInstance() {
        if (instance == null) {
            instance = new ThirdParty();
        }
        return instance;
    }

    /**
     * Read from the settings on every call.
     */
    public static boolean isAffiliate() {
        return AppSettings.getThirdParty();
    }

    public static String getAffiliateCode() {
        return GeneralConfig.getFlavor();
    }

    public void startup() throws ComponentException {
        // nothing to start: the affiliate settings are read when they are needed
    }
}
