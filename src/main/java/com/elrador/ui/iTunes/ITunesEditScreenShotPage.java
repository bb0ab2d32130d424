/*
 * Shows the first screenshot step of the iTunes wizard. It asks the user to open the iTunes
 * preferences, showing the step-one header image from ITunesImportConfig and a bundled screenshot,
 * both loaded through _ui.
 */
package com.elrador.ui.iTunes;

import com.elrador.configuration.whitelabel.ITunesImportConfig;

import org.eclipse.swt.graphics.Image;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesEditScreenShotPage extends ITunesScreenShotPage {
  
  protected static I18n i18n = I18nFactory.getI18n(ITunesEditScreenShotPage.class, "com.elrador.i18n.Messages");
  private static String ITUNES_HEAD = i18n.tr("Select your iTunes Preferences");
  private static String HEADER_IMAGE_PATH = ITunesImportConfig.getStepOneHeaderImage();
  private static String IMAGE_PATH = "wizard/itunes/screenshot1.png";
  
  @Override
  public Image getHeaderImage() {
    return _ui.getImage(HEADER_IMAGE_PATH);
  }

  @Override
  public String getHeaderText() {
    return ITUNES_HEAD;
  }

  @Override
  protected Image getScreenShotImage() {
    return _ui.getImage(IMAGE_PATH);
  }
  
}
