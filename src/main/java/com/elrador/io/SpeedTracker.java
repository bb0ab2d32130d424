package com.elrador.io;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This is the SpeedTracker for a single file. We take a sample of the amount
 * of data transfered periodically.
 */
public class SpeedTracker {

  /**
   * Samples older than this many milliseconds are discarded, and speed is averaged over this span.
   */
  private static final int WINDOW = 10 * 1000; // ms

  /**
   * Maps a millisecond timestamp to cumulative progress. Two samples in the same millisecond keep
   * only the later one.
   */
  protected SortedMap<Long, Long> speedSamples;
  protected boolean download;
  protected boolean isOld;

  public SpeedTracker(boolean download) {
    this.download = download;
    this.isOld = false;
    speedSamples = new TreeMap<Long, Long>();
  }

  /**
   * Take a sample of amount of data we have sent. 
   */
  public synchronized void sampleSpeed(long progress) {
    speedSamples.put(System.currentTimeMillis(), progress);
  }

  /**
   * Tell the speed manager you are done with the transfer.
   */
  public void endTransfer() {
    this.isOld = true;
  }

  /** 
   * This runs the cleanup function for speeds and returns the current 
   * speed estimate for this transfer.
   */
  public synchronized long currentSpeed() {
    // Remove all the old samples
    speedSamples.headMap(System.currentTimeMillis() - WINDOW).clear();

    // Get the current speed estimate
    if (speedSamples.size() == 0) {
      return 0;
    }

    // Calculate bytes/second
    return 1000 * (speedSamples.get(speedSamples.lastKey()) -
                   speedSamples.get(speedSamples.firstKey())) / WINDOW;
  }

  /**
   * Returns if this object is old and is not receiving any updates.
   */
  public boolean getIsOld() {
    return isOld;
  }
}
