/*
 * Shows the wizard step telling the user to turn off file copying in the iTunes advanced
 * preferences, and decides how the wizard leaves it. The copy setting given to the constructor
 * drives two choices. When it is COPY, hasNextIndexOverride sends the wizard to the stored page
 * index instead of the next page. When it is NOT_FOUND, validated asks the user on the UI thread
 * whether to go on. The header and screenshot images both come from _ui.
 */
package com.elrador.ui.iTunes;

import com.elrador.configuration.whitelabel.ITunesImportConfig;
import com.elrador.ui.ZumoUI;
import com.elrador.util.GenericContants;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.MessageBox;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesAdvancedScreenShotPage extends ITunesScreenShotPage {
  
  protected static I18n i18n = I18nFactory.getI18n(ITunesAdvancedScreenShotPage.class, "com.elrador.i18n.Messages");
  private static String ITUNES_HEAD = i18n.tr("In Advanced tab, uncheck copy files");
  private static String HEADER_IMAGE_PATH = ITunesImportConfig.getStepTwoHeaderImage();
  private static String IMAGE_PATH = "wizard/itunes/screenshot2.png";
  
  /**
   * Target page for getNextIndex, used only when the override is active. ITunesDetectSettingsPage
   * passes the index that was current when it inserted this page.
   */
  protected int _nextPageIndex;
  protected GenericContants.ITunesCopySettings _doesCopy;
  
  /**
   * Creates a new another itunes screenshot page.
   * Use next page index to manually set which page to go next
   * @param nextIndex
   * @param doesCopy
   */
  public ITunesAdvancedScreenShotPage(int nextIndex, GenericContants.ITunesCopySettings doesCopy) {
    _nextPageIndex = nextIndex;
    _doesCopy = doesCopy;
  }
  
  @Override
  public Image getHeaderImage() {
    return _ui.getImage(HEADER_IMAGE_PATH);
  }

  @Override
  public String getHeaderText() {
    return ITUNES_HEAD;
  }
  
  @Override
  public boolean hasNextIndexOverride() {
    return _doesCopy == GenericContants.ITunesCopySettings.COPY;
  }

  @Override
  public int getNextIndex() {
    return _nextPageIndex;
  }
  
  @Override
  public boolean validated() {
    // NOT_FOUND means the setting could not be read, so the user decides instead of the page
    // blocking or passing silently.
    if (_doesCopy == GenericContants.ITunesCopySettings.NOT_FOUND) {
      // A one-element array lets the anonymous runnable store the answer. syncExec waits for the
      // dialog to close, so choice[0] is set before it is read below.
      final int choice[] = new int[1];
      ZumoUI.syncExec(new SafeRunnable() {
        public void safeRun() {
          MessageBox messageBox = new MessageBox(getParent().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
          messageBox.setText(i18n.tr("iTunes Import Wizard"));
          messageBox.setMessage(i18n.tr("Please make sure the copy-files option is unchecked in your iTunes advanced preferences, " +
          		"or the following process could take a very long time.  Continue import process?"));
          choice[0] = messageBox.open();
        }
      });
      // Any answer but YES, including closing the dialog, makes validated return false.
      return choice[0] == SWT.YES;
    }
    return true;
  }

  @Override
  protected Image getScreenShotImage() {
    return _ui.getImage(IMAGE_PATH);
  }

}
