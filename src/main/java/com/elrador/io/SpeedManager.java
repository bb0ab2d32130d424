package com.elrador.io;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.SpeedSettings;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Speeds are calculated by doing computations in a background thread.
 *
 * A SpeedTracker is created for each transfer and all updates are sent to it.
 * It is responsible for taking regular sample points to generate a speed.
 * currentUploadSpeed() and currentDownloadSpeed() generate an overall speed
 * based on all the SpeedTrackers.
 *
 * A call to ping() gets a ping time. The program keeps track of a clean ping,
 * measured when the network is quiet. Then every ping it determines if the upload
 * speed needs to be increased or decreased. If no upload speed was measured or
 * the automatic mode is unthrottled, no adjustment is made.
 */
public class SpeedManager {

  protected static final int SAMPLE_SIZE = 3;
  protected static final int IDEAL_PING_INTERVAL = 1000 * 60 * 10; // 10 minutes
  protected static final int SPEED_PING_INTERVAL = 1000 * 20; // 20 seconds
  protected static final int SPEED_CHECK_INTERVAL = 500; // 500 ms
  protected static final int MAX_DELTA = 5120; // maximum amount of bandwidth to adjust by

  protected List<Long> pingSamples;
  protected static long cleanPing; // ping value when system is very quiet
  protected static long lastCleanPingTime = 0;

  protected List<SpeedTracker> downloadTrackers = Collections.synchronizedList(new LinkedList<SpeedTracker>());
  protected List<SpeedTracker> uploadTrackers = Collections.synchronizedList(new LinkedList<SpeedTracker>());
  protected static long lastDownloadSpeed;
  protected static long lastDownloadSpeedTime;

  protected static final int UPLOAD_TIMES_MIN = 1000 * 10;
  protected static final int UPLOAD_TIMES_MAX = 1000 * 15;
  /**
   * uploadSpeeds and uploadSpeedTimes are parallel lists. They are always added to, trimmed and
   * cleared together under the uploadSpeeds lock.
   */
  protected static LinkedList<Long> uploadSpeeds = new LinkedList<Long>();
  protected static LinkedList<Long> uploadSpeedTimes = new LinkedList<Long>(); //creates a window of upload speeds to look at
  protected static long lastUploadSpeed = 0;

  protected static SpeedManager instance;
  protected static boolean isPinging = false;

  /**
   * The constructor registers the periodic tasks, so the first call here starts them.
   */
  public static SpeedManager getInstance() {
    if (instance == null) {
      instance = new SpeedManager();
    }
    return instance;
  }

  protected SpeedManager() {
    pingSamples = Collections.synchronizedList(new LinkedList<Long>());
    // Runs every SPEED_PING_INTERVAL (20 s) and only acts in automatic mode.
    RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
      public void safeRun() {
        if (!SpeedSettings.getAutomaticMode()) {
          return;
        }

        // remove the download limit
        SpeedSettings.setMaxDownloadBandwidth(0);

        if (SpeedSettings.getAutomaticUnthrottled()) {
          SpeedSettings.setMaxUploadBandwidth(0);
          return;
        }

        // get max of window
        long maxUploadSpeed = 0;
        synchronized (uploadSpeeds) {
          //Cleaning up old uploadSpeeds
          while (uploadSpeedTimes.size() > 0 && (System.currentTimeMillis() > (UPLOAD_TIMES_MAX + uploadSpeedTimes.getFirst()))) {
            uploadSpeedTimes.remove();
            uploadSpeeds.remove();
          }
          // The window's maximum is used only once its oldest entry is over UPLOAD_TIMES_MIN (10
          // s) old. With less history, maxUploadSpeed stays 0 and this cycle makes no adjustment.
          if (uploadSpeedTimes.size() > 0 && System.currentTimeMillis() > (UPLOAD_TIMES_MIN + uploadSpeedTimes.getFirst())) {
            for (Long speed : uploadSpeeds) {
              if (speed > maxUploadSpeed) {
                maxUploadSpeed = speed;
              }
            }
          }
        }

        if (maxUploadSpeed == 0) {
          // no upload speed measured: reset the upload limit once nothing is left to upload
          if (SyncManager.getInstance().getUploadTotal() == 0 && SpeedSettings.getMaxUploadBandwidth() != 0) {
            SpeedSettings.setMaxUploadBandwidth(0);
            synchronized (uploadSpeeds) {
              uploadSpeeds.clear();
              uploadSpeedTimes.clear();
            }
          }
          // Clearing lastUploadSpeed means the 1.25 rule below needs two consecutive measured
          // cycles.
          lastUploadSpeed = 0;
          return;
        }

        // if we are currently running the ping then just skip this cycle
        if (isPinging) {
          lastUploadSpeed = maxUploadSpeed;
          return;
        }

        // here we ping the server asynchronously and average the samples.
        new Thread(new SafeRunnable() {
           public void safeRun() {
             // adds to the synchronized pingSamples list
             try {
                pingSamples.add(SpeedManager.ping());
              } catch (ServerOfflineException ex) {
              }
           }
        }, "Ping").start();

        if (pingSamples.size() > 0) {
          long avgPing = 0;
          synchronized (pingSamples) {
            // cut the samples to SAMPLE_SIZE
            while(pingSamples.size() > SAMPLE_SIZE) {
              pingSamples.remove(0);
            }

            // loop to calculate the final sum used in the averaging
            for (Long ping : pingSamples) {
              avgPing += ping;
            }

            // keeps the ping average within the synchronized block to ensure wholeness
            avgPing /= pingSamples.size();
          }
          if (avgPing == 0L) {
            return; // no ping, ignore
          }
          // if both this and the last upload speed are well below maxUploadBandwidth,
          // the limit is not being reached, so set it to the current maxUploadSpeed
          if (maxUploadSpeed*1.25 < SpeedSettings.getMaxUploadBandwidth() && lastUploadSpeed != 0L && lastUploadSpeed*1.25 < SpeedSettings.getMaxUploadBandwidth()) {
            SpeedSettings.setMaxUploadBandwidth(maxUploadSpeed);
          } else {
            // acceptable ping range around the ideal ping
            long minAdjustedPing = 2 * SpeedManager.getIdealPing() / 3;
            long maxAdjustedPing = 3 * SpeedManager.getIdealPing() / 2;

            // adjust the upload bandwidth based on the ping time
            if (avgPing < minAdjustedPing) {
              // if ping was faster than normal, speed up sending
              long delta = 1024 + 2048 * minAdjustedPing / (3 * avgPing);
              // a really big adjustment up isn't good. so cap it
              if (delta > MAX_DELTA) {
                delta = MAX_DELTA;
              }
              // A limit under 10*1024 includes 0 (no limit), so the measured speed becomes the
              // base instead.
              SpeedSettings.setMaxUploadBandwidth(
                (SpeedSettings.getMaxUploadBandwidth() < 10 * 1024 ? maxUploadSpeed : SpeedSettings.getMaxUploadBandwidth()) // start from the measured upload speed while the limit is below 10*1024
                + delta);
            } else if (avgPing > maxAdjustedPing) {
              // if ping was slower than normal, slow down sending
              long delta = 1024 + 2048 * avgPing / (3 * maxAdjustedPing);
              // a really big adjustment down isn't good. so cap it
              if (delta > MAX_DELTA) {
                delta = MAX_DELTA;
              }
              SpeedSettings.setMaxUploadBandwidth(
                (SpeedSettings.getMaxUploadBandwidth() < 10 * 1024 ? maxUploadSpeed : SpeedSettings.getMaxUploadBandwidth()) // start from the measured upload speed while the limit is below 10*1024
                - delta);
              }
          }

          // avgPing is less than the clean ping, so speed up
          // our evaluation of what a clean ping is.
          if (avgPing < cleanPing) {
            // we want to lower the clean ping quickly so that
            // we have a more accurate estimate of a clean ping
            cleanPing = (long) (cleanPing * 0.90);
          }
        }
      // Kept for the next cycle's 1.25 comparison.
      lastUploadSpeed = maxUploadSpeed;
    }
   }, SPEED_PING_INTERVAL, false);

    // Recomputes the upload speed every 500 ms so the window above keeps filling.
    RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
      public void safeRun() {
        currentUploadSpeed();
      }
    }, SPEED_CHECK_INTERVAL, false);
  }

  /**
   * Get the speed tracker started at this point
   */
  public static SpeedTracker trackSpeed(boolean download, RemoteFile currentFile) {
    // The tracker stays listed until it is ended and reports zero speed; the speed methods then
    // remove it.
    List<SpeedTracker> speedTrackers = download ? getInstance().downloadTrackers : getInstance().uploadTrackers;
    SpeedTracker tracker = new SpeedTracker(download);
    speedTrackers.add(tracker);
    return tracker;
  }

  public static long currentUploadSpeed() {
    synchronized(uploadSpeeds) {
      // return the cached speed if it was computed within SPEED_CHECK_INTERVAL
      if (uploadSpeedTimes.size() > 0 && System.currentTimeMillis() < uploadSpeedTimes.getLast() + SPEED_CHECK_INTERVAL)
        return uploadSpeeds.getLast();
    }

    long speed = 0;

    // Accumulate the speed
    // Do it this way, otherwise we could get a ConcurrentModificationException
    ArrayList<SpeedTracker> deadTrackers = new ArrayList<SpeedTracker>();
    synchronized (getInstance().uploadTrackers) {
      for (SpeedTracker tracker : getInstance().uploadTrackers) {
        // A tracker is removed only when it has ended and all its samples have expired. A live
        // tracker at zero speed stays.
        if (tracker.currentSpeed() == 0 && tracker.getIsOld()) {
          deadTrackers.add(tracker);
        } else {
          speed += tracker.currentSpeed();
        }
      }
    }
    for (SpeedTracker tracker : deadTrackers) {
      getInstance().uploadTrackers.remove(tracker);
    }
    if (speed > 10 * 1024) {
        // the 10*1024 number should match the lower limit of upload bandwidth.
        // Low speeds are not stored so that they don't replace the last recorded uploadSpeedTimes.
        synchronized(uploadSpeeds) {
              uploadSpeeds.add(speed);
              uploadSpeedTimes.add(System.currentTimeMillis());
        }
      }
    return speed;
  }

  public static long currentDownloadSpeed() {
    // Prevent from computing speeds too frequently
    if (System.currentTimeMillis() < lastDownloadSpeedTime + SPEED_CHECK_INTERVAL) {
      return lastDownloadSpeed;
    }

    long speed = 0;

    // Accumulate the speed
    // Do it this way, otherwise we could get a ConcurrentModificationException
    ArrayList<SpeedTracker> deadTrackers = new ArrayList<SpeedTracker>();
    synchronized (getInstance().downloadTrackers) {
      for (SpeedTracker tracker : getInstance().downloadTrackers) {
        if (tracker.currentSpeed() == 0 && tracker.getIsOld()) {
          deadTrackers.add(tracker);
        } else {
          speed += tracker.currentSpeed();
        }
      }
    }
    for (SpeedTracker tracker : deadTrackers) {
      getInstance().downloadTrackers.remove(tracker);
    }

    // Cached for SPEED_CHECK_INTERVAL (500 ms).
    lastDownloadSpeed = speed;
    lastDownloadSpeedTime = System.currentTimeMillis();
    return speed;
  }

  /**
   * Static synchronized, so only one ping runs at a time, and isPinging is true for its duration.
   * Any failure marks the connection offline and throws ServerOfflineException.
   */
  public synchronized static long ping() throws ServerOfflineException {
    long ping = 0;
    try {
      isPinging = true;
      ping = ServerAPI.getInstance().ping();
      return ping;
    } catch(Exception ex) {
    } finally {
        isPinging = false;
    }
    ConnectionHandler.setOffline(true);
    throw new ServerOfflineException();
  }

  public static void doCleanPing() {
    // We do a 'clean' ping which measures the ping time when the network is very quiet.
    // We like to know the clean ping time so that we can improve our automatic bandwidth
    // settings if it is available.
    if (System.currentTimeMillis() > lastCleanPingTime + IDEAL_PING_INTERVAL) {
      try {
        cleanPing = ping();
        lastCleanPingTime = System.currentTimeMillis();
      } catch (ServerOfflineException ex) {
        // the server may have just gone down so ignore the error
      }
    }
  }

  // Returns the ideal ping that we want to shoot for to get good scheduling:
  // from 2x the clean ping at scale factor 0 up to 3x at scale factor 100.
  public static long getIdealPing() {
    int scaleFactor = SpeedSettings.getAutomaticScaleFactor();
    // Integer arithmetic. Example: cleanPing 40, scale factor 50 gives 40 * 250 / 100 = 100, i.e.
    // 2.5x.
    return cleanPing * (2 * (100 - scaleFactor) + 3 * scaleFactor) / 100;
  }
}
