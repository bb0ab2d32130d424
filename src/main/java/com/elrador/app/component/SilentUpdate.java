package com.elrador.app.component;

import com.elrador.update.AutoUpdater;

/**
 * Installs an update downloaded in an earlier run, if it can be installed without the user: the launcher replaces
 * the program's files once this copy has shut down.
 */
public class SilentUpdate implements StartupComponent {
    public void startup() throws ComponentException {
        // Runs before the UI and the drive start, so an install shuts down before anything is
        // mounted.
        if (AutoUpdater.getForPlatform().performSilentUpdate()) {
            throw new ShutdownRequest("Installing an update");
        }
    }
}
