package com.elrador.ui.settings;

import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.ui.wizard.WizardPage;

/**
 *  WizardPage used as part of the settings wizard.  This allows you to keep the settings
 *  in the classes that produce them, rather than relegating all of the saving and loading
 *  to the parent class.
 */

public abstract class PluggableSettingsPage extends WizardPage
{
    /**
     * Set by a page's apply() just before it notifies the container, and read through
     * isApplyFinished().
     */
    protected boolean applyFinished = false;
    
    public abstract boolean save(boolean forward) throws SettingsValidationException;
    
   
    public abstract void apply() throws SettingsApplyFailedException;
    
    public boolean isApplyFinished()
    {
        return applyFinished;
    }
    
    public void cleanup()
    {
        //useful for cleaning up any resources we don't want around any longer, like other
        //threads still running when navigating back and forth
        return;
    }
    
    /**
     * This cast requires the page's parent to be a SettingsWizard. Any other container fails with
     * ClassCastException.
     */
    protected SettingsWizard getParent()
    {
        return (SettingsWizard) parent;
    }
    
    /**
     * Move forward in the settings wizard
     */
    public void next()
    {
        getParent().next();
    }
    
    /**
     * Move backward in the settings wizard
     */
    public void previous()
    {
        getParent().previous();
    }
}
