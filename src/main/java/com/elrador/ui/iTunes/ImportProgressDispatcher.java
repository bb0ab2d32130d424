/*
 * Keeps a running count of completed files against a total and sends both through dispatchProgress
 * each time files finish.
 */
package com.elrador.ui.iTunes;

import com.elrador.io.ProgressDispatcher;

public class ImportProgressDispatcher extends ProgressDispatcher {
  protected long total = 0;
  protected long completed = 0;

  public void setTotal(long total) {
    this.total = total;
  }

  public long getTotal() {
    return this.total;
  }

  public void setCompleted(long completed) {
    this.completed = completed;
  }

  public long getCompleted() {
    return this.completed;
  }

  /**
   * Caps completed at total; with total 10 and completed 8, finishing 5 files reports 10 of 10.
   */
  public void filesFinished(int nFiles) {
    completed += nFiles;
    if (completed > total) {
      completed = total;
    }
    dispatchProgress(completed, total);
  }
}
