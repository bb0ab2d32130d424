/*
 * Fans out file changes, throttled progress updates and completion to a set of listeners. Each
 * update adds startSize to the reported bytes, so a resumed transfer reports overall progress.
 * Listeners are copied under a lock before each notification.
 */
package com.elrador.io;

import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerThread;

import java.util.LinkedList;
import java.util.List;

public class ProgressDispatcher {

  private List<ProgressListener> listeners = new LinkedList<ProgressListener>();

  protected RemoteFile currentFile;
  protected long startSize = 0;
  protected long frequency;
  protected long lastUpdate = 0;

  public void addProgressListener(ProgressListener pl) {
    synchronized (listeners) {
      listeners.add(pl);
    }
  }

  public void removeProgressListener(ProgressListener pl) {
    synchronized (listeners) {
      listeners.remove(pl);
    }
  }

  public RemoteFile getCurrentFile() {
    return currentFile;
  }

  public void setCurrentFile(RemoteFile currentFile) {
    // Listeners hear only of a different file; setting the same non-null file again notifies
    // nobody.
    if (this.currentFile == null || !this.currentFile.equals(currentFile)) {
      this.currentFile = currentFile;
      for (ProgressListener pl : getListeners())
        pl.currentFileChanged(this.currentFile);
    }
  }

  public long getStartSize() {
    return startSize;
  }

  public void setStartSize(long startSize) {
    this.startSize = startSize;
  }

  public long getLastUpdate() {
    return lastUpdate;
  }

  /**
  * Set the frequency of progress updates (in milliseconds).
  */
  public void setProgressFrequency(long frequency) {
    this.frequency = frequency;
  }

  public void dispatchProgress(long total, long totalBytes) {
    // nothing to report while the total size is unknown
    if (totalBytes == 0)
      return;

    long elapsedTime = System.currentTimeMillis();
    boolean updated = false;
    for (ProgressListener pl : getListeners()) {
        // Skips a listener when fewer than frequency ms have passed since the last update, unless
        // the transfer is finished or the listener is a StreamerThread, which gets every call.
        if ((elapsedTime - lastUpdate < frequency) && total < totalBytes &&
        !(pl instanceof StreamerThread)) {
      continue;
    }
    updated = true;
    updateListener(pl, total, totalBytes);
    }
    // lastUpdate moves only when some listener was notified, so skipped calls do not push back the
    // next update.
    if (updated)
      lastUpdate = elapsedTime;
    }

    public void dispatchComplete() {
    for (ProgressListener pl : getListeners()) {
      pl.progressComplete(currentFile);
    }
  }

  protected List<ProgressListener> getListeners() {
    synchronized (listeners) {
      return new LinkedList<ProgressListener>(listeners);
    }
  }

  protected void updateListener(ProgressListener listener, long total, long totalBytes) {
    // Example: startSize 1000 and total 500 report 1500 of totalBytes.
    listener.progressUpdate(currentFile, startSize + total, totalBytes);
  }
}
