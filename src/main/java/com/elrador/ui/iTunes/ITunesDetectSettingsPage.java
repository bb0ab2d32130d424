/*
 * Reads the iTunes copy-files setting on a background thread, then moves the wizard on from the UI
 * thread. Unless the setting is NOT_COPY, it inserts three pages right after itself: a warning,
 * the preferences screenshot and the advanced screenshot. The addedWarningPages flag keeps them
 * from being inserted twice. Next and previous are disabled while the reader runs, and cancel is
 * not offered.
 */
package com.elrador.ui.iTunes;

import com.elrador.ui.ZumoUI;
import com.elrador.util.GenericContants;
import com.elrador.util.ITunesSettingsReader;
import com.elrador.util.SafeRunnable;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesDetectSettingsPage extends ITunesSpinnerPage {

  protected static I18n i18n = I18nFactory.getI18n(ITunesDetectSettingsPage.class, "com.elrador.i18n.Messages");
  private static String DETECTING_SETTINGS = i18n.tr("We are now detecting your iTunes settings");
  private boolean addedWarningPages = false;
  /**
   * Written by the detection thread and read by the UI-thread callback and by
   * hasNextIndexOverride.
   */
  private GenericContants.ITunesCopySettings doesCopy = GenericContants.ITunesCopySettings.NOT_FOUND;
  
  @Override
  public String getHeaderText() {
    return i18n.tr("Detecting iTunes Settings");
  }
  
  public ITunesDetectSettingsPage() {
    super(DETECTING_SETTINGS);
  }
  
  @Override
  public boolean canCancel() {
    return false;
  }
  
  @Override
  public void onOpen() {
    getParent().enableNext(false);
    getParent().enablePrevious(false);
    Thread detectThread = new Thread(new SafeRunnable() {
      @Override
      public void safeRun() {
        ITunesSettingsReader reader = new ITunesSettingsReader();
        doesCopy = reader.doesCopy();
        ZumoUI.asyncExec(new SafeRunnable() {
          @Override
          public void safeRun() {
            // Add warning pages unless explicitly avoid warning
            if (doesCopy != GenericContants.ITunesCopySettings.NOT_COPY && !addedWarningPages) {
              // Taken while this page is still current, so the three pages land at the next three
              // slots.
              int currentIndex = getParent().getCurrentPageIndex();
              getParent().addPage(currentIndex + 1, new ITunesWarningPage());
              getParent().addPage(currentIndex + 2, new ITunesEditScreenShotPage());
              getParent().addPage(currentIndex + 3, new ITunesAdvancedScreenShotPage(currentIndex, doesCopy));
              addedWarningPages = true;
            }
            getParent().next();
          }
        });
      }
    }, "iTunesDetection");
    detectThread.setDaemon(true);
    detectThread.start();
  }

  @Override
  public boolean hasNextIndexOverride() {
    // This is true only when the warning pages were added on an earlier visit but the setting now
    // reads NOT_COPY. The wizard then skips over those pages.
    return addedWarningPages && doesCopy == GenericContants.ITunesCopySettings.NOT_COPY;
  }

  @Override
  public int getNextIndex() {
    // Adding 4 steps past the three inserted pages. For example, from index 2 it goes to 6,
    // skipping 3, 4 and 5.
    return getParent().getCurrentPageIndex() + 4;
  }
}
