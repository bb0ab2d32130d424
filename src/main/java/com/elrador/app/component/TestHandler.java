package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.remote.Authentication;
import com.elrador.util.AppUtil;
import com.elrador.util.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Signs in with the account given on the command line ("/u email /p password"), without the setup wizard. Unless
 * "/noreset" is given, the program's state is reset first.
 */
public class TestHandler implements StartupComponent {
    private static Log log = LogFactory.getLog(TestHandler.class);

    private final Application.TestOptions options;

    public TestHandler(Application.TestOptions options) {
        this.options = options;
    }

    /**
     * Does nothing unless both "/u" and "/p" were given.
     */
    public void startup() throws ComponentException {
        String email = options.getUsername();
        if (email == null || options.getPassword() == null) {
            return;
        }
        if (options.shouldReset()) {
            AppUtil.resetState();
            // the reset deleted the log with the configuration directory
            LogUtil.getInstance().startup();
        }
        // The e-mail is stored before signing in, whether or not the signin succeeds.
        UserSettings.setEmail(email);
        if (Authentication.getInstance().signin(email, options.getPassword())) {
            log.info("Signed in as " + email);
            // Only after a successful signin are the wizard skipped and the UI turned off. A
            // failure leaves a normal start.
            UISettings.setShowWizardOnStartup(false);
            MiscSettings.setNoUI(true);
        } else {
            log.error("Could not sign in as " + email + ": the server refused the e-mail and password or could not be reached");
        }
    }
}
