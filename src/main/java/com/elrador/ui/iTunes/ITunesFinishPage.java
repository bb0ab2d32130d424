/*
 * Shows the last wizard page: a completion image and a branded message, with the next button
 * relabelled Finish. On opening it disables going back. On Windows it also restarts iTunes on a
 * separate daemon thread, so the UI thread does not wait for the restart.
 */
package com.elrador.ui.iTunes;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.ITunesImportConfig;
import com.elrador.media.itunes.ItunesHelper;
import com.elrador.os.Platform;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesFinishPage extends ITunesWizardPage {

  protected static I18n i18n = I18nFactory.getI18n(ITunesFinishPage.class, "com.elrador.i18n.Messages");
  
  protected ZumoUI _ui = ZumoUI.getInstance();
  
  @Override
  public Image getHeaderImage() {
    // This page has no header image, as with the import pages.
    return null;
  }

  @Override
  public String getHeaderText() {
    return i18n.tr("Successfully added music into iTunes!");
  }

  @Override
  public Composite getPageContent(Composite parent, int style) {
    Composite content = new Composite(parent, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    // The margin and spacing match the import pages, so the image sits in the same place across
    // steps.
    layout.marginHeight = 50;
    layout.verticalSpacing = 20;
    content.setLayout(layout);
    GridData gData = new GridData();
    gData.grabExcessHorizontalSpace = true;
    gData.grabExcessVerticalSpace = true;
    gData.horizontalAlignment = SWT.FILL;
    gData.verticalAlignment = SWT.BEGINNING;
    content.setLayoutData(gData);
    
    Label imageLabel = new Label(content, SWT.NONE);
    GridData labelData = new GridData();
    labelData.grabExcessHorizontalSpace = true;
    labelData.horizontalAlignment = GridData.CENTER;
    imageLabel.setLayoutData(labelData);
    imageLabel.setImage(_ui.getImage(ITunesImportConfig.getImportCompleteImage()));
    
    // WRAP lets a long branded message break across lines instead of widening the page.
    Label label = new Label(content, SWT.WRAP | SWT.CENTER);
    GridData finishData = new GridData();
    finishData.grabExcessHorizontalSpace = true;
    finishData.horizontalAlignment = GridData.CENTER;
    label.setLayoutData(finishData);
    label.setFont(_ui.getSystemFontOfSize(12));
    label.setText(i18n.tr("Enjoy streaming your music from {0}.", GeneralConfig.getBrandName()));
    
    // The button is relabelled when the content is built, not in onOpen.
    getParent().setNextText(i18n.tr("Finish"));
    return content;
  }

  @Override
  public void onOpen() {
    // Disabling previous keeps the user from stepping back into the finished import pages.
    getParent().enablePrevious(false);
    // iTunes is restarted only on Windows; on other platforms opening the page does nothing more.
    if (Platform.isWindows()) {
      final Thread restartThread = new Thread(new SafeRunnable() {
        @Override
        public void safeRun() {
          try {
            ItunesHelper.restart();
          } catch (Throwable e) {
            throw e;
          }
        }
      }, "iTunesRestartThread");
      // As a daemon, a slow or hanging restart does not keep the JVM alive when the application
      // exits.
      restartThread.setDaemon(true);
      restartThread.start();
    }
  }
}
