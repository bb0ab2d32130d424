package com.elrador.ui.settings;

import com.elrador.app.Application;
import com.elrador.app.component.ThirdParty;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.remote.Authentication;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SignupSettingsPage extends BrowserSettingsPage
{
    protected static I18n i18n = I18nFactory.getI18n(SignupSettingsPage.class,
            "com.elrador.i18n.Messages");

    /**
     * Creates a new page.
     * 
     * @param ui
     *            The UI to which the creating Wizard belongs
     */
    public SignupSettingsPage(ZumoUI ui)
    {
        super(ui);
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#apply()
     */
    public void apply() throws SettingsApplyFailedException
    {
        // nothing to apply
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#save(boolean)
     */
    public boolean save(boolean validate) throws SettingsValidationException
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.BrowserSettingsPage#getPageContent(org.eclipse.swt.widgets.Composite, int)
     */
    public Composite getPageContent(Composite parent, int style)
    {
        // The browser content is built by the superclass before the URL is set on it.
        Composite c = super.getPageContent(parent, style);

        // build the signup url for the current domain, with the affiliate code if any
        String url = domain + "/client/signup?time=" + System.currentTimeMillis();
        if (ThirdParty.isAffiliate())
        {
            // The referral code is added only for affiliate builds.
            url += "&refcode=" + ThirdParty.getAffiliateCode();
        }
        setCurrentDomain(url);

        return c;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.BrowserSettingsPage#shouldSkipPage()
     */
    public boolean shouldSkipPage()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.BrowserSettingsPage#onDone()
     */
    public void onDone()
    {
        // Finishing is deferred: super.onDone runs only after the new account's authentication has
        // been verified.
        doSignup();
    }

    /**
     * Verifies the authentication of the new account in the background and finishes the signup on the UI thread.
     */
    protected void doSignup()
    {
        getParent().hideButtons();
        showSpinner(i18n.tr("Signing in..."));

        // get a reference to the shell
        final Shell shell = getParent().getShell();

        Thread thread = new Thread(new SafeRunnable()
        {
            @Override
            public void safeRun()
            {
                // A blocking call, kept off the UI thread. Its result is applied through
                // asyncExec.
                final boolean verified = Authentication.getInstance().verifyAuthentication();

                // run on the ui thread
                ZumoUI.asyncExec(new SafeRunnable()
                {
                    @Override
                    public void safeRun()
                    {
                        if (verified)
                        {
                            // everything worked
                            signupDone();
                        }
                        else
                        {
                            ui
                                    .showMessage(i18n
                                            .tr(
                                                    "We have successfully created your account but there was an error on the server. Please exit {0} and sign in again later.",
                                                    GeneralConfig.getBrandName()));
                            // clear the credentials and close the wizard
                            UserSettings.clearAuthSettings();

                            shell.dispose();
                        }
                    }
                });
            }
        }, "Signup");
        thread.setDaemon(false);
        thread.start();
    }

    /** Finishes the signup once the authentication has been verified */
    private void signupDone()
    {
        // we know the user signed up, save this
        UserSettings.setNeedsToSubscribe(UserSettings.getAuthToken(AppSettings.getCurrentDomain()));

        // add the other pages
        getParent().addComponents();

        // since we authenticated, send a message
        Application.getInstance().dispatchEvent(Application.Event.AUTHENTICATED);

        // don't allow going back past this page
        getParent().setPageLowerBound(this);

        // Runs last, after the pages are added and the back limit is set.
        super.onDone();
    }
}
