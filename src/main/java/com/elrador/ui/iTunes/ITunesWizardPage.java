package com.elrador.ui.iTunes;

import com.elrador.ui.wizard.WizardPage;

/**
 * Base for iTunes wizard pages. By default a page is cancellable, always validated, and its
 * doneWithValidation feeds the wizard's disableOveride.
 */
public abstract class ITunesWizardPage extends WizardPage {
  public boolean canCancel() { return true; }
  
  /*
   * Defaulting to return "true" in order to not add behaviors to subclasses unless explicitly desired.
   */
  protected boolean validated() { return true; }
  
  /*
   * Defaulting to return "false" in order to not add behaviors to subclasses unless explicitly desired.
   */
  protected boolean doneWithValidation() { return false; }
  
  /**
   * The cast assumes the page was added to an ITunesWizard.
   */
  protected ITunesWizard getParent() {
    return (ITunesWizard)this.parent;
  }

}
