/*
 * Starts the whole application signed out against a port with nothing listening, then walks the
 * setup wizard through the no-connection page, a failed sign-in, a successful sign-in and the two
 * media pages to its end. All widget and browser access goes through onUi, which runs a callable
 * on the SWT display thread and hands its result back to the test thread. Progress is polled with
 * StandInServer.await under a 40-second limit. The second server must be listening on the same
 * port before "Try Again" is pressed, or the wizard stays on the no-connection page.
 */
package com.elrador.ui.wizard.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.Settings;
import com.elrador.configuration.UISettings;
import com.elrador.remote.Authentication;
import com.elrador.remote.StandInServer;
import com.elrador.ui.Widgets;
import com.elrador.ui.ZumoUI;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

/** The setup wizard of a program started signed out, with the stand-in's /wizard page in the embedded browser. */
public class SetupWizardTest {
    /**
     * syncExec blocks until the runnable has run, so result[0] is set before it is read. The
     * one-element array exists because a lambda cannot assign a local variable.
     */
    static <T> T onUi(Callable<T> call) {
        Object[] result = new Object[1];
        ZumoUI.getInstance().getDisplay().syncExec(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so failures from the callable are
                // wrapped as unchecked.
                throw new RuntimeException(e);
            }
        });
        // The cast is unchecked: T comes from the caller, and a wrong type only fails where the
        // caller uses the value.
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    static void signIn(SetupWizard wizard, String password) {
        // Fills the page's email and password fields by element id and calls its signin()
        // function. The values are spliced into single-quoted JavaScript strings.
        onUi(() -> wizard._browser.execute("document.getElementById('email').value = '" + StandInServer.EMAIL
            + "'; document.getElementById('password').value = '" + password + "'; signin();"));
    }

    @Test
    public void wizardWaitsForTheServerThenSignsInSetsUpAndFinishes() throws Exception {
        File data = Files.createTempDirectory("drive").toFile();
        // Port 0 picks a free port, and stopping the server right away leaves that port with
        // nothing listening. The program therefore starts with its server unreachable, while the
        // port and data directory stay known for reuse.
        ApiServer server = new ApiServer(0, data, StandInServer.EMAIL, StandInServer.PASSWORD, 1000000, 0, null, null);
        server.start();
        server.stop();
        // Clears saved settings so the program sees a first start.
        Settings.clearPrefs(); // a first start: no settings left by other tests
        // Runs the program in a daemon thread so it does not keep the JVM alive after the test,
        // passing /debug and the chosen host:port.
        Thread main = new Thread(() -> Application.main(new String[] { "/debug", "localhost:" + server.getPort() }));
        main.setDaemon(true);
        main.start();

        // The display is checked for null first because the UI may not exist yet, and onUi would
        // fail without it.
        StandInServer.await("the no-connection page", () -> ZumoUI.getInstance().getDisplay() != null
            && onUi(() -> SetupWizard.getWizard()._currentSetupPage instanceof NoConnectionPage), 40000);
        SetupWizard wizard = onUi(() -> SetupWizard.getWizard());
        // Same port and data as before, so the address the program already holds now answers.
        ApiServer back = new ApiServer(server.getPort(), data, StandInServer.EMAIL, StandInServer.PASSWORD, 1000000, 0,
            null, null);
        back.start();
        onUi(() -> {
            // The press is simulated by sending a Selection event to the button's listeners on the
            // UI thread.
            Widgets.button(wizard.getShell(), "Try Again").notifyListeners(SWT.Selection, new Event());
            return null;
        });
        // The "TITLE:" prefix on _lastTitle marks the sign-in page; "ERROR:" later marks the page
        // reporting a failed sign-in.
        StandInServer.await("the sign-in page", () -> onUi(() -> wizard._lastTitle.startsWith("TITLE:")), 40000);

        // the error is shown in the page; the program's own message box is not wanted in a test
        MiscSettings.setNoUI(true);
        signIn(wizard, "wrong");
        StandInServer.await("the error", () -> onUi(() -> wizard._lastTitle.startsWith("ERROR:")), 40000);
        assertFalse(Authentication.getInstance().isAuthenticated());

        signIn(wizard, StandInServer.PASSWORD);
        StandInServer.await("the media page after signing in and setting up the drive",
            () -> onUi(() -> wizard._currentSetupPage instanceof PreMediaSetupPage), 40000);
        assertTrue(Authentication.getInstance().isAuthenticated());
        // Signing in with the right password also completes drive setup, which mounts the drive at
        // Z:.
        assertEquals("Z:", AppSettings.getMountedDrive());

        // The first clientNext moves from the pre-media page to the media page; the second ends
        // the wizard, which disposes its shell.
        onUi(() -> {
            wizard.clientNext();
            return null;
        });
        StandInServer.await("the media page",
            () -> onUi(() -> wizard._currentSetupPage instanceof MediaSetupPage), 40000);
        onUi(() -> {
            wizard.clientNext();
            return null;
        });
        StandInServer.await("the end of the wizard", () -> onUi(() -> wizard.getShell().isDisposed()), 40000);
        // Finishing records the wizard as run for this account and turns on run-on-startup.
        assertTrue(UISettings.getWizardRun(StandInServer.EMAIL));
        assertTrue(AppSettings.getRunOnStartup());
    }
}
