package com.elrador.ui.settings;

import com.elrador.ui.wizard.WizardContainer;

import org.eclipse.swt.widgets.Shell;

/**
 *  Anything that contains PluggableSettingsPages must implement PluggableSettingsContainer,
 *  which the pages notify when they have finished saving or applying their data.
 */

public interface PluggableSettingsContainer extends WizardContainer
{

    /**
     * Pages call this right after setting their own applyFinished flag.
     */
    public void applyFinished();
    
    void saveFinished();
    
    public Shell getShell();
}
