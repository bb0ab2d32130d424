/*
 * Builds the warning page of the iTunes wizard: a bold header line and a colored box with a title
 * and a wrapping explanation, with all text translated through i18n. The header image and both
 * colors come from ITunesImportConfig. When the page opens, it turns off the wizard's Previous
 * button through getParent.
 */
package com.elrador.ui.iTunes;

import com.elrador.configuration.whitelabel.ITunesImportConfig;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesWarningPage extends ITunesWizardPage {
  /**
   * Translations come from the com.elrador.i18n.Messages bundle, and every tr call below goes
   * through it.
   */
  protected static I18n i18n = I18nFactory.getI18n(ITunesWarningPage.class, "com.elrador.i18n.Messages");

  protected ZumoUI      _ui  = ZumoUI.getInstance();

  /**
   * The fonts are fetched from ZumoUI when the page object is created, so they exist before
   * getPageContent uses them.
   */
  protected Font headerFont = _ui.getSystemFontOfSize(12, SWT.BOLD);

  protected Font boxTitleFont = _ui.getSystemFontOfSize(12);

  protected Font boxContentFont = _ui.getSystemFontOfSize(10);
  
  /**
   * Both colors are read from the configuration once, when the class loads, and are not reread
   * later.
   */
  private static final String HEADER_COLOR = ITunesImportConfig.getWarningHeaderTextColor();
  private static final String BOX_COLOR = ITunesImportConfig.getWarningBoxColor();
  
  public Image getHeaderImage() {
    return _ui.getImage(ITunesImportConfig.getWarningHeaderImage());
  }

  public String getHeaderText() {
    return i18n.tr("Prepare iTunes to add your music");
  }
  
  public Composite getPageContent(Composite parent, int style) {
    Composite c = new Composite(parent, style);

    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 50;
    layout.verticalSpacing = 20;
    c.setLayout(layout);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.grabExcessVerticalSpace = true;
    // The page is centered horizontally and pinned to the top, with a 50-pixel margin above and
    // below.
    data.horizontalAlignment = GridData.CENTER;
    data.verticalAlignment = SWT.BEGINNING;
    c.setLayoutData(data);

    Label l = new Label(c, SWT.NONE);
    l.setFont(headerFont);
    l.setForeground(_ui.getColor(HEADER_COLOR));
    l.setText(i18n.tr("To add music properly:"));
    
    // The inner composite acts as the colored box: a 15-pixel padding on every side and a
    // background from BOX_COLOR, stretched to the full width of the page.
    Composite c2 = new Composite(c, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 15;
    layout.marginWidth = 15;
    layout.verticalSpacing = 15;
    c2.setLayout(layout);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    c2.setLayoutData(data);
    c2.setBackground(_ui.getColor(BOX_COLOR));
    
    l = new Label(c2, SWT.NONE);
    l.setFont(boxTitleFont);
    l.setText(i18n.tr("Complete the following quick steps carefully"));

    // SWT.WRAP together with the FILL layout data makes the long message break at the box width
    // rather than widen the box.
    l = new Label(c2, SWT.WRAP);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = SWT.FILL;
    l.setLayoutData(data);
    l.setFont(boxContentFont);
    l.setText(i18n.tr("Failing to do so could cause iTunes to import your music incorrectly, causing playback issues."));

    return c;
  }

  // Going back from this page is not allowed.
  public void onOpen() {
    getParent().enablePrevious(false);
  }
}
