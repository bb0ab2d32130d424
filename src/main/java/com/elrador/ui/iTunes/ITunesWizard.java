/*
 * Runs the iTunes import as a single wizard window holding five pages in a fixed order, from
 * preparation through finish. openWizard either creates the window and starts a metadata chunk
 * download, or brings the open window to the front. The constructor sizes the shell and places it
 * at the top-right of the primary monitor. Next and the disable override are decided by asking the
 * current page through validated and doneWithValidation.
 */
package com.elrador.ui.iTunes;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.Wizard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesWizard extends Wizard {
  protected static I18n i18n = I18nFactory.getI18n(ITunesWizard.class, "com.elrador.i18n.Messages");

  /**
   * Holds the current wizard so a second openWizard call reuses it instead of opening another
   * window.
   */
  private static ITunesWizard _instance;

  private static int finalWindowWidth = 480;
  private static int finalWindowHeight = 450;
  
  public static void openWizard(ZumoUI ui) {
    openWizard(ui, false);
  }

  /**
   * The resync flag reaches only the music and playlist import pages.
   */
  public static void openWizard(ZumoUI ui, boolean resync) {
    // Reuse the open wizard if its shell is still alive.
    if (_instance == null || _instance._shell == null || _instance._shell.isDisposed()) {
      _instance = new ITunesWizard(ui);
      _instance.addPage(new ITunesPreparationPage());
      _instance.addPage(new ITunesDetectSettingsPage());
      _instance.addPage(new ITunesImportMusicPage(resync));
      _instance.addPage(new ITunesImportPlaylistPage(resync));
      _instance.addPage(new ITunesFinishPage());

      ImportHelper.startChunkDownload();

      _instance.open();
    } else {
      ZumoUI.forceActive(_instance._shell);
    }
  }

  private ITunesWizard(ZumoUI ui) {
    super(ui);
    
    // Uses the primary monitor's client area; with a width of 1920 and a 480-wide shell, x becomes
    // 1440.
    Rectangle screenBounds = Display.getCurrent().getPrimaryMonitor().getClientArea();

    _shell.setSize(finalWindowWidth, finalWindowHeight);
    
    Rectangle shellBounds = _shell.getBounds();
    int y = screenBounds.y; // Place the window in the top-right corner of the screen.
    int x = screenBounds.width - shellBounds.width;
    _shell.setBounds(new Rectangle(x, y, shellBounds.width, shellBounds.height));

    _shell.setText(i18n.tr("iTunes Import Wizard"));
  }

  protected void openFinish() {
    if (_shell != null) {
      _shell.open();
    }
  }

  /**
   * Next is allowed only when the current page's validated returns true, which is the default for
   * ITunesWizardPage.
   */
  protected boolean nextAllowed() {
    ITunesWizardPage currentPage = (ITunesWizardPage) _pages.get(_currentPageIndex);
    return currentPage.validated();
  }

  protected boolean disableOveride() {
    ITunesWizardPage currentPage = (ITunesWizardPage) _pages.get(_currentPageIndex);
    return currentPage.doneWithValidation();
  }
  
  protected void finishWizard() {
    if (_shell != null) {
      _shell.dispose();
    }
  }
  
  protected Image getHeaderImage() {
    if (_ui == null) { return null; }

    return _ui.getImage("wizard/small_top_gradient.png");
  }
  
  /**
   * Needs getHeaderImage to return an image, so _ui must be set before this is called.
   */
  protected int getHeaderHeight() {
    return getHeaderImage().getImageData().height;
  }
}
