package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.app.DiskSpaceManager;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RecentFile;
import com.elrador.file.RemoteFile;
import com.elrador.file.SpecialFile;
import com.elrador.file.UserFilePrefs;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.remote.Authentication;
import com.elrador.ui.SystemTray;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * What the program does once the user is signed in, once each run: it finishes the transactions an earlier run left
 * open, renews the links to drive files, drops old recently changed entries, loads the server's routing, watches the
 * free disk space, starts the hourly playlist upload, shows the signed-in tray menu and says the start is complete.
 */
public class AuthenticatedStartup implements StartupComponent {
    private static Log log = LogFactory.getLog(AuthenticatedStartup.class);
    private static boolean done = false;

    /**
     * Returns without setting done while no one is signed in, so the start after AUTHENTICATED
     * still runs the steps. Setting done under the class lock keeps the steps to one run, even
     * when two starts overlap.
     */
    public void startup() throws ComponentException {
        synchronized (AuthenticatedStartup.class) {
            if (done || !Authentication.getInstance().isAuthenticated()) {
                return;
            }
            done = true;
        }

        RemoteFile.performStartupOps();
        SpecialFile.performStartupOps();
        UserFilePrefs.updateSymlinks();
        RecentFile.removeOldItems();
        UserSettings.writeUserFile();
        try {
            // A failure is logged and the start goes on without the server settings.
            ServerSettings.syncFromServerPeriodic();
        } catch (RemoteServerException e) {
            log.error("Could not load the server settings", e);
        }
        DiskSpaceManager.getInstance().registerFreeSpaceChecker();
        PlaylistManager.getInstance().handleImporterRegistration();

        // The tray is rebuilt on the UI thread. With no tray, this does nothing.
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                SystemTray tray = ZumoUI.getInstance().getTray();
                if (tray != null) {
                    tray.removeAllItems();
                    tray.addQuitMenu();
                    tray.addAddtionalItems();
                    tray.addDefaultItems();
                }
            }
        });
        // Dispatched as soon as the tray work is posted, which may still be pending.
        Application.getInstance().dispatchEvent(Application.Event.START_COMPLETE);
    }
}
