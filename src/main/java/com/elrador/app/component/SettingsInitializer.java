/*
 * On a run where AppSettings reports it is not initialized, copies the wizard and disk quota
 * defaults from GeneralConfig into the settings, saves them, and reports the install to the
 * server. A failed report is only logged, so startup goes on.
 */
package com.elrador.app.component;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.Settings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.ServerAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sets the defaults of a first run.
 */
public class SettingsInitializer implements StartupComponent {
    private static Log log = LogFactory.getLog(SettingsInitializer.class);

    public void startup() throws ComponentException {
        // This method never sets the initialized flag directly.
        if (!AppSettings.isInitialized()) {
            UISettings.setShowWizardOnOpen(GeneralConfig.getShowWizardOnOpen());
            UISettings.setShowTrayWizard(GeneralConfig.getShowTrayWizard());
            MiscSettings.setDiskQuota(GeneralConfig.getDriveSpace());
            MiscSettings.getMachineUUID();
            Settings.save();
            try {
                // The report comes after the save, so the defaults are kept even if the server
                // call fails.
                ServerAPI.getInstance().reportInstall();
            } catch (RemoteServerException e) {
                log.error("Could not report the install", e);
            }
        }
    }
}
