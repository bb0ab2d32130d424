/*
 * Wizard page that shows the plan-selection web page and, on save, records that the subscription
 * step is done and refreshes the storage quota in the background. getPageContent builds the
 * browser page through its base class, then points it at a URL carrying a token and the space
 * figure stored on the parent wizard under "spaceNeeded". save disables navigation and returns
 * false, and the background thread later calls the parent's saveFinished so the wizard can
 * continue.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.file.Quota;
import com.elrador.notification.NotificationManager;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Composite;

public class BillingSettingsPage extends BrowserSettingsPage {

    private static Log log = LogFactory.getLog(BillingSettingsPage.class);
    
    public BillingSettingsPage(ZumoUI ui)
    {
        super(ui);
    }

    @Override
    public void apply() throws SettingsApplyFailedException 
    {
        // We have already set these settings on the page.
    }

    @Override
    public boolean save(boolean finished) throws SettingsValidationException 
    {
        // Only the final save passes this page to the parent's setPageLowerBound, then clears the
        // subscribe flag, marks the user verified and persists the user settings.
        if (finished) {
            getParent().setPageLowerBound(this);
            UserSettings.setNeedsToSubscribe(null);
            UserSettings.setVerified(true);
            UserSettings.save();
        }
        
        // The quota request runs off the UI thread. A RemoteServerException is shown to the user
        // and logged, but saveFinished is still called afterwards, so a quota failure does not
        // hold up the wizard.
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun()
            {
                try {
                    Quota.updateQuota();
                } catch (RemoteServerException e) {
                    NotificationManager.notifyUser(i18n.tr("Account Successfully Updated"), 
                            i18n.tr("However, we were unable to update storage information for this computer.  We will try again in a few minutes."));
                    log.error("Could not update quota: " + e.getMessage());
                }
                
                getParent().saveFinished();
            }
        }).start();
        
        // Both buttons stay disabled until the thread above calls saveFinished; false is returned
        // while that work is still running.
        getParent().enableNext(false);
        getParent().enablePrevious(false);
        
        return false;
    }
    
    @Override
    public Composite getPageContent(Composite parent, int flags)
    {
        Composite content = super.getPageContent(parent, flags);
        
        // A missing value becomes 0, so the URL always carries a space_needed parameter.
        Long spaceNeeded = (Long) getParent().getData("spaceNeeded");
        
        if (spaceNeeded == null) {
            spaceNeeded = 0L;
        }

        // The subscribe token is used while a subscription is pending; otherwise the
        // authentication token for the current domain is used.
        String token = UserSettings.needsToSubscribe() ? UserSettings.subscribeToken() : UserSettings.getAuthToken(AppSettings.getCurrentDomain());
        
        // The current time in milliseconds is added as a parameter, so each load gets a distinct
        // URL, for example domain/client/select_plan?token=T&space_needed=0&time=1234.
        setCurrentDomain(domain + "/client/select_plan?token=" + token + "&space_needed=" + spaceNeeded + "&time=" + System.currentTimeMillis());
        
        return content;
    }    
}
