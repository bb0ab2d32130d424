package com.elrador.io;

import com.elrador.app.RunnableManager;
import com.elrador.file.RemoteFile;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is made to handle server threshold limits. We add a quickly increasing
 * delay between upload attempts of a file that is uploaded often.
 */
public class ThresholdingManager
{

    protected Map<RemoteFile, ThresholdInfo> thresholdMap = Collections.synchronizedMap(new HashMap<RemoteFile, ThresholdInfo>());
    /**
     * Delays are 0, 5 min, 20 min, 1 h and 6 h.
     */
    protected static final long[] DELAY_LEVELS = {0, 1000 * 60 * 5, 1000 * 60 * 20, 1000 * 60 * 60, 1000 * 60 * 60 * 6}; // DELAY_LEVELS[currentDelayIndex] is the current delay to add for upload
    // if a file is uploaded THRESHOLD times within TIME_WINDOW, we add a delay to its uploads
    protected static final int THRESHOLD = 5;
    protected static final long TIME_WINDOW = 1000 * 60 * 60 * 6;
    protected static ThresholdingManager _instance;
    protected static Log log = LogFactory.getLog(ThresholdingManager.class);

    public static ThresholdingManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new ThresholdingManager();
        }
        return _instance;
    }

    /**
     * We uploaded a file. Record this upload with the manager to increase throttling delays
     * for large upload volumes.
     */
    public static void didUpload(RemoteFile file)
    {
        getInstance().calculateThreshold(file);

    }

    /**
     * Runs hourly and removes entries that isOld reports as expired.
     */
    protected ThresholdingManager()
    {
        // Periodically clean the thresholdMap for old entries
        RunnableManager.getInstance().registerRunnable(new SafeRunnable()
        {

            public void safeRun()
            {
                synchronized (thresholdMap)
                {
                    ArrayList<RemoteFile> deadKeys = new ArrayList<RemoteFile>();
                    // Keys are collected first and removed after the loop, since removing while
                    // iterating keySet would throw ConcurrentModificationException.
                    for (RemoteFile key : thresholdMap.keySet())
                    {
                        ThresholdInfo info = thresholdMap.get(key);

                        if (info == null || info.isOld())
                        {
                            deadKeys.add(key);
                        }
                    }

                    for (RemoteFile key : deadKeys)
                    {
                        thresholdMap.remove(key);
                    }
                }
            }
        }, 1000 * 60 * 60, false);
    }

    protected void calculateThreshold(RemoteFile file)
    {
        // ThresholdInfo has no locking of its own. Both addTime and the cleanup's isOld run under
        // this map lock.
        synchronized (thresholdMap)
        {
            ThresholdInfo info;
            if (thresholdMap.containsKey(file)) // if remotefile info is in the map get it first
            {
                info = thresholdMap.get(file);
            } else
            {
                info = new ThresholdInfo(); // if not create new threshold info instance for file
                thresholdMap.put(file, info);
            }
            info.addTime(file);
        }
    }

    /**
     * Per-file upload history and current delay level.
     */
    private class ThresholdInfo
    {
        // List of times we uploaded files
        // This is per file.

        protected LinkedList<Long> uploadTimes = new LinkedList<Long>();
        protected int currentDelayIndex = 0;
        protected long lastUpdateTime = 0;
        /**
         * clearTime starts at creation and is reset on every clear, so the reset window runs from
         * the last step up or reset.
         */
        protected long clearTime = System.currentTimeMillis();

        public ThresholdInfo()
        {
        }

        public void addTime(RemoteFile file)
        {
            // Add upload time to upload info for file
            long now = System.currentTimeMillis();
            lastUpdateTime = now;
            uploadTimes.add(now);
            // Times older than TIME_WINDOW are dropped before counting.
            cleanUploadTimes(now);

            // THRESHOLD (5) uploads within TIME_WINDOW step up one level and restart the count.
            // Example: 5 uploads give a 5-minute delay; 5 more give 20 minutes.
            if (uploadTimes.size() >= THRESHOLD)  // raise the delay even if the time window is not up
            {
                clear(now);
                currentDelayIndex++; // May go over, that's OK
            }
            else if (clearTime < now - TIME_WINDOW && // if the time window is up
                (currentDelayIndex != DELAY_LEVELS.length - 1 || uploadTimes.size() == 0)) // unless we are at the largest delay and uploads are still recorded
            {
                clear(now);
                currentDelayIndex = 0;
            }
            if (currentDelayIndex > DELAY_LEVELS.length - 1) // cap at the largest delay
            {
                currentDelayIndex = DELAY_LEVELS.length - 1;
            }
            if (currentDelayIndex < 0)
            {
                currentDelayIndex = 0;
            }
            // At level 0 the file's nextUploadTime is left unchanged.
            if (currentDelayIndex == 0) //The next upload time for a file is set only if the delay to be added != 0
            {
                return;
            }
            // Add a delay to the file by bumping up its nextUploadTime
            file.setNextUploadTime(now + DELAY_LEVELS[currentDelayIndex]);
            file.save();
        }

        public boolean isOld()
        {
            long now = System.currentTimeMillis();
            cleanUploadTimes(now);
            // Removable only with no uploads in the window, and either no delay level or the last
            // upload over TIME_WINDOW ago.
            return uploadTimes.isEmpty() && (currentDelayIndex == 0 || lastUpdateTime < now - TIME_WINDOW);
        }

        private void cleanUploadTimes(long now)
        {
            // Times are appended in order, so the list is ascending and trimming stops at the
            // first recent one.
            while (uploadTimes.peek() != null && uploadTimes.peek() < (now - TIME_WINDOW))
            {
                uploadTimes.poll();
            }
        }

        private void clear(long now)
        {
            uploadTimes.clear();
            clearTime = now;
        }
    }
}
