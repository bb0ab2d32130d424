package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.ServerAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles the start mode that stops the program at once: "/uninstall" reports the uninstall, stops the program from
 * running at startup and shuts down. The other modes are handled once the program has started.
 */
public class SpecialStartupHandler implements StartupComponent {
    private static Log log = LogFactory.getLog(SpecialStartupHandler.class);

    private final Application.StartMode startMode;

    public SpecialStartupHandler(Application.StartMode startMode) {
        this.startMode = startMode;
    }

    /**
     * Runs before the UI starts. The other modes need nothing here.
     */
    public void startup() throws ComponentException {
        if (startMode == Application.StartMode.UNINSTALL) {
            try {
                // A failed report is only logged, so the uninstall still completes.
                ServerAPI.getInstance().reportUninstall();
            } catch (RemoteServerException e) {
                log.error("Could not report the uninstall", e);
            }
            // Saved before the ShutdownRequest, because the shutdown ends by halting the JVM.
            AppSettings.setRunOnStartup(false);
            AppSettings.save();
            throw new ShutdownRequest("Uninstalling");
        }
    }
}
