package com.elrador.app.component;

import com.elrador.os.NativeHelper;
import com.elrador.os.OSSpecificHelper;

/**
 * Starts and stops the program's ties to the operating system: shell overlays, the sleep handler, the refresher that
 * tells the drive about outside changes, and the temporary folders.
 */
public class NativeHandler implements StartupComponent, ShutdownComponent {
    /**
     * Listed for both start and shutdown, as two separate instances.
     */
    public void startup() throws ComponentException {
        NativeHelper.handleNativeStartup();
    }

    public void shutdown() throws ComponentException {
        OSSpecificHelper.handleNativeShutdown();
    }
}
