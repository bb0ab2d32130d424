/*
 * Feeds each progress report to a speed tracker, created on the first report, then notifies
 * listeners at most once per frequency ms or when the transfer reaches its total.
 */
package com.elrador.io;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpeedProgressDispatcher extends ProgressDispatcher {

  protected Log log = LogFactory.getLog(getClass());
  protected SpeedTracker speedTracker;
  protected boolean download;

  public SpeedProgressDispatcher(boolean download) {
    this.download = download;
    this.speedTracker = null;
  }

  public boolean getDownload() {
    return download;
  }

  public void dispatchProgress(long total, long totalBytes) {
    // First record the speed
    if (speedTracker == null)
      speedTracker = SpeedManager.trackSpeed(download, currentFile);
    speedTracker.sampleSpeed(startSize + total);

    // Then notify the listeners
    long elapsedTime = System.currentTimeMillis();
    // Unlike the base class, all listeners are throttled alike, and a total beyond totalBytes is
    // clamped before reporting.
    if (elapsedTime - lastUpdate > frequency || total >= totalBytes) {
      for (ProgressListener pl : getListeners()) {
        if (total > totalBytes)
          total = totalBytes;
        pl.progressUpdate(currentFile, startSize + total, totalBytes);
        lastUpdate = elapsedTime;
      }
    }
  }

  public void dispatchComplete() {
    super.dispatchComplete();
    if (speedTracker != null)
      speedTracker.endTransfer();
    // Clearing the tracker makes the next transfer start a fresh one.
    speedTracker = null;
  }
}
