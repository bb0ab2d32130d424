/*
 * Gets the wizard ready on a background thread. It waits up to ten minutes for a first sync, then
 * switches the label to opening iTunes. It then blocks until iTunes has opened and advances the
 * wizard on the UI thread. Next stays disabled throughout. The label and the wizard are touched
 * only inside asyncExec, never directly from the worker thread.
 */
package com.elrador.ui.iTunes;

import com.elrador.media.itunes.ItunesHelper;
import com.elrador.sync.SyncInfo;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunesPreparationPage extends ITunesSpinnerPage {

  protected static I18n i18n = I18nFactory.getI18n(ITunesPreparationPage.class, "com.elrador.i18n.Messages");
  private static String OPENING_ITUNES = i18n.tr("Opening iTunes...");
  private static String DOWNLOADING_METADATA = i18n.tr("Downloading music metadata...");
  /**
   * 10 × 60 × 1000 = 600000 ms, the upper limit on waiting for the first sync.
   */
  private static long MAX_WAIT_TIME = 10 /*minutes*/ * 60 /*sec*/ * 1000 /*millisec*/;
  private static Log log = LogFactory.getLog(ITunesPreparationPage.class);

  @Override
  public String getHeaderText() {
    return i18n.tr("Preparing the iTunes Import Wizard");
  }
  
  public ITunesPreparationPage() {
    super(DOWNLOADING_METADATA);
  }
  
  @Override
  public void onOpen() {
    getParent().enableNext(false);
    Thread prepareThread = new Thread(new SafeRunnable() {
      public void safeRun() {
        long totalSleepTime = 0l;
        long sleepTime = 250;
        // If we have already synced, skip to waiting for iTunes
        while (!SyncInfo.getInstance().syncedOnce() && totalSleepTime < MAX_WAIT_TIME) {
          try {
            Thread.sleep(sleepTime);
            // An interrupted sleep is logged but not counted, so interruptions lengthen the wait
            // beyond the limit.
            totalSleepTime += sleepTime;
          } catch (InterruptedException e) {
            log.error("Interrupted during sleep", e);
          }
        }
        
        // After the wait, whether the sync finished or the limit ran out, the label changes to
        // opening iTunes.
        ZumoUI.asyncExec(new SafeRunnable() {
          public void safeRun() {
            _centerLabel.setText(OPENING_ITUNES);
            _content.layout(true, true);
          }
        });
        
        // Only this background thread waits here, so the UI stays responsive while iTunes opens.
        ItunesHelper.blockingOpenITunes();
        
        ZumoUI.asyncExec(new SafeRunnable() {
          @Override
          public void safeRun() {
            getParent().next();
          }
        });
      }
    }, "iTunesPrepare");
    prepareThread.setDaemon(true);
    prepareThread.start();
  }
}
