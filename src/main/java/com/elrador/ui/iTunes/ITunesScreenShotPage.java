/*
 * Shows a single image, supplied by a subclass through getScreenShotImage, centered inside a
 * one-column page that fills its parent and asks for no default margins.
 */
package com.elrador.ui.iTunes;

import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class ITunesScreenShotPage extends ITunesWizardPage {
  protected ZumoUI _ui = ZumoUI.getInstance();
  
  public boolean useDefaultMargins() { return false; }

  public Composite getPageContent(Composite parent, int style) {
    Composite c = new Composite(parent, style);
    
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    c.setLayout(layout);
    
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    data.grabExcessVerticalSpace = true;
    data.verticalAlignment = SWT.FILL;
    c.setLayoutData(data);
    
    Label l = new Label(c, SWT.NONE);
    
    // The label grabs the spare space in both directions but centers itself within it, so the
    // image stays in the middle of the page at any size.
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.CENTER;
    data.grabExcessVerticalSpace = true;
    data.verticalAlignment = GridData.CENTER;
    l.setLayoutData(data);
    
    l.setImage(getScreenShotImage());
    
    return c;
  }
  
  /**
   * Called each time getPageContent builds the page, and the returned image is set on the label
   * unchanged.
   */
  protected abstract Image getScreenShotImage();
}
