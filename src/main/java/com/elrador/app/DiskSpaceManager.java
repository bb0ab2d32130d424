package com.elrador.app;

import com.elrador.callbacks.OpenConsolePageCallback;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.ui.UIHelper;
import com.elrador.util.SafeRunnable;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class DiskSpaceManager {
    protected static I18n i18n = I18nFactory.getI18n(DiskSpaceManager.class, "com.elrador.i18n.Messages");

    public static long MIN_CACHE_SIZE = 500 * 1024 *1024;

    /**
     * The L suffix is required: 5 * 1024^3 overflows int arithmetic.
     */
    private static long FREE_SPACE_WARN = 5L *1024 *1024 *1024;
    private static long FREE_SPACE_FAIL = 50L *1024 *1024;
    private static long FAIL_MSG_INTERVAL = 3600 * 1000;
    private static long SCAN_INTERVAL = 5 * 60 * 1000;

    private boolean needToDeflate = false;
    private boolean needToFail = false;
    private long runnableId;

    private long lastMsgFailTime = 0;

    private static DiskSpaceManager _instance;
    public static DiskSpaceManager getInstance() {
        if (_instance == null) {
            _instance = new DiskSpaceManager();
        }
        return _instance;
    }

    private DiskSpaceManager() {
    }

    public boolean needToDeflate() {
        return this.needToDeflate;
    }

    public boolean needToFail() {
        // The notification is shown at most once per FAIL_MSG_INTERVAL (one hour), but the flag is
        // returned on every call.
        if (needToFail && lastMsgFailTime + FAIL_MSG_INTERVAL < System.currentTimeMillis() ) {
            lastMsgFailTime = System.currentTimeMillis();
            NotificationManager.notifyUser(i18n.tr("Write failed"),
                    i18n.tr("Could not write to {0} because you are running low on disk space.  {0} requires at least {1} of free space to run.",
                            GeneralConfig.getBrandName(), UIHelper.readableBytes(FREE_SPACE_FAIL)));
        }
        return this.needToFail;
    }
    /**
     * Check how much disk space cache folder and destination folder have
     * @return - 0 if both are OK, otherwise the number of bytes to deflate to return to safe free space
     */
    public long checkGetBytesToDeflate() {
        long deflateBytes = 0;

        long cacheSize = RemoteFile.getCacheSize();
        boolean deflate = false;     // Will get set to true if we still need to deflate
        int warn = 0;

        // Check whether the cache exceeds its configured size
        if (CacheSettings.getAllowDeflate() && cacheSize > CacheSettings.getCacheSize()) {
            // Example: a 3 GB cache with a 2 GB limit gives 1 GB to deflate.
            deflateBytes = cacheSize - CacheSettings.getCacheSize();
            deflate = true;
        }

        // Check available disk space
        long space = NativeHelper.getDiskSpace(CacheSettings.getUserCacheDirRoot().getAbsolutePath());

        // Absolute minimum check
        if (FREE_SPACE_WARN > space) {
            deflate = true;
            // Continuing the example with 4 GB free: 1 GB + (5 GB - 4 GB) = 2 GB, and the margin
            // below makes it 2 GB + 50 MB.
            deflateBytes += FREE_SPACE_WARN - space;

            if (FREE_SPACE_FAIL > space) {
                warn = 1;

            }
        }

        // Add to our deflate number so we deflate some more than free space exactly
        if (deflateBytes > 0) {
            // This margin is added only when something needs deflating, so 0 stays 0.
            deflateBytes += FREE_SPACE_FAIL;
        }

        needToDeflate = deflate;
        needToFail = warn > 0;

        // If there is more than FREE_SPACE_FAIL free and the cache is below the minimum size, don't deflate,
        // so we still have something cached to show when the user comes back online.
        if (space > FREE_SPACE_FAIL) {
            if (cacheSize < MIN_CACHE_SIZE) {
                needToDeflate = false;
                deflateBytes = 0;
            }
        }

        return deflateBytes;
    }

    public void registerFreeSpaceChecker() {
        // Periodically check free space and suggest turning off "Always Cache" mode when space runs low.
        runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                checkGetBytesToDeflate();
                // Shown only when the cache is over budget but deflating is turned off.
                if (needToDeflate && !CacheSettings.getAllowDeflate()) {
                    NotificationManager.notifyUser(i18n.tr("\"Always Cache\" mode is on"),
                            i18n.tr("You are running out of space on your computer. " +
                                    "You can free up some space by turning off \"Always Cache\" mode on {0}.", GeneralConfig.getBrandName()), new OpenConsolePageCallback());
                }
            }
        }, SCAN_INTERVAL, false);
    }

    public void unregisterFreeSpaceChecker() {
        // Uses the id from registerFreeSpaceChecker, so that must have run first.
        RunnableManager.getInstance().unregisterRunnable(runnableId);
    }
}
