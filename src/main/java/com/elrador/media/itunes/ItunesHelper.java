/*
 * Opens iTunes through the shared media program instance and polls it every 500 ms until it
 * reports open or the summed sleep time reaches a limit; restart quits iTunes first, then reopens
 * it the same way.
 */
package com.elrador.media.itunes;

import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;

public class ItunesHelper
{
  public static void blockingOpenITunes()
  {
    long waitTime = 0, delay = 500;
    ITunes iTunes = (ITunes)MediaProgram.getInstance(MediaProgram.Type.iTunes);
    iTunes.openITunes();

    // poll until iTunes reports open or the wait limit is reached
    while(!iTunes.isITunesOpen() && waitTime < MAX_WAIT_TIME) {
      try { Thread.sleep(delay); waitTime += delay; } 
      catch(InterruptedException e) {} // just keep trying
    }
  }
  
  public static void restart()
  {
    ITunes iTunes = (ITunes)MediaProgram.getInstance(MediaProgram.Type.iTunes);
    iTunes.quit();
    blockingOpenITunes();
  }

  /**
   * 1000 * 60 * 10 = 600000 ms, ten minutes of summed sleep delays.
   */
  private static long MAX_WAIT_TIME = 1000 * 60 * 10;
}
