package com.elrador.ui.settings;

import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;

/**
 *  Settings page that only shows information: saving always succeeds and
 *  applying finishes at once.
 */

public abstract class PluggableInfoPage extends PluggableSettingsPage
{

    /**
     * Nothing to apply, so the container is told at once that this page is done.
     */
    @Override
    public void apply() throws SettingsApplyFailedException
    {
        applyFinished = true;
        getParent().applyFinished();
    }

    @Override
    public boolean save(boolean forward) throws SettingsValidationException
    {    
        return true;
    }

    
}
