package com.elrador.app;

import com.elrador.configuration.Settings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.remote.StandInServer;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.setup.SetupWizard;

import example.drive.ApiServer;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.xnap.commons.i18n.I18nFactory;

/** The /desktop start mode (the desktop icon): signed out, it opens the setup wizard even when none is due at start. */
public class StartModeTest {
    /**
     * Looks among the shown windows, as SetupWizard.getWizard() would make the wizard (and start WebKit's processes,
     * which can take in the pipes of a process the program starts meanwhile, so that its start never returns).
     */
    static boolean wizardShown() {
        // An array, so the lambda run on the UI thread can hand its result back.
        boolean[] shown = new boolean[1];
        // syncExec waits until the lambda has run on the display thread.
        ZumoUI.getInstance().getDisplay().syncExec(() -> shown[0] = Arrays.stream(ZumoUI.getInstance().getDisplay()
            .getShells()).anyMatch(s -> s.isVisible() && s.getText().equals(I18nFactory.getI18n(
            SetupWizard.class, "com.elrador.i18n.Messages").tr("Welcome to {0}", GeneralConfig.getBrandName()))));
        return shown[0];
    }

    @Test
    public void desktopStartOpensTheWizardWhenSignedOut() throws Exception {
        ApiServer server = new ApiServer(0, Files.createTempDirectory("drive").toFile(), StandInServer.EMAIL,
            StandInServer.PASSWORD, 1000000, 0, null, null);
        server.start();
        // With no saved sign-in, the program starts signed out.
        Settings.clearPrefs();
        // No wizard is due at start, so only /desktop can open it.
        UISettings.setShowWizardOnStartup(false);
        // main runs on a thread of its own. As a daemon thread it does not keep the test JVM
        // alive.
        Thread main = new Thread(() -> Application.main(new String[] { "/debug", "localhost:" + server.getPort(),
            "/desktop" }), "main");
        main.setDaemon(true);
        main.start();

        // The display stays null until the UI has started.
        StandInServer.await("the wizard opens", () -> ZumoUI.getInstance().getDisplay() != null && wizardShown(), 60000);
    }
}
