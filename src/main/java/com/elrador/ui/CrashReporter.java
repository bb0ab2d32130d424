/*
 * When settings show the last session did not shut down properly, starts a daemon thread named
 * CrashReporter that sends crash-type logs to the server, so the caller is not blocked.
 */
package com.elrador.ui;

import com.elrador.configuration.AppSettings;
import com.elrador.util.LogUtil;
import com.elrador.util.SafeRunnable;

public class CrashReporter {

  public static void checkCrash() {
    if (!AppSettings.isProperShutdown()) {
      Thread t = new Thread(new SafeRunnable() {
        @Override
        public void safeRun() {
          LogUtil.getInstance().sendLogsToServer(86400L, LogUtil.LogType.CRASH);
        }
      }, "CrashReporter");

      t.setDaemon(true);
      t.start();
    }
  }

}
