package com.elrador.configuration;

import com.elrador.app.Application;
import com.elrador.cache.CachePolicy;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.MoveCacheDirOperation;
import com.elrador.ui.CacheMissingDialog;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * User Cache settings that control the cache location, cache policy and cache
 * size.
 */
public class CacheSettings extends Settings {
	protected static I18n i18n = I18nFactory.getI18n(CacheSettings.class, "com.elrador.i18n.Messages");
	
    private static Log log = LogFactory.getLog(CacheSettings.class);
    
    private static String strAllowDeflate = "cache.allowDeflate";

    // Constants
    private static final String cacheDirName = ".zumodrive_cache_do_not_delete";

    // Saved keys
    private static final String cacheRootKey = "cache.%s.cacheRoot";
    private static final String rootKey = "cache.%s.root";

    // Class members
    private static File userCacheDir = null;

    /**
     * Reset the cache in case of emergency.
     */
    public static void clearCache() {
        FileUtility.delete(RemoteFile.getCacheRoot());
    }

    /**
     * Get the root of the drive that holds the user's cache directory. If no
     * root has been stored yet, it is computed from the cache directory and
     * saved.
     * 
     * @return the root of the user's cache directory
     */
    public static File getUserCacheDirRoot() {
        String path = prefs.get(String.format(rootKey, getMD5(getCachePrefix())), null);
        if (path == null) {
            // getUserCacheDir may block on the missing-cache dialog before the root can be
            // computed.
            File root = FileUtility.getRoot(CacheSettings.getUserCacheDir());
            path = root.getAbsolutePath();
            
            prefs.put(String.format(rootKey, getMD5(getCachePrefix())), path);
            CacheSettings.save();
        }
        return new File(path);
    }

    /**
     * Get the root of the default cache directory.
     * 
     * @return the root of the default cache directory
     */
    public static File getDefaultUserCacheDirRoot() {
        return FileUtility.getRoot(CacheSettings.getDefaultCacheDir());
    }

    /**
     * Set the root cache directory. This is where the actual cache directory is
     * kept.
     * 
     * @param root the new root cache directory
     */
    public static void setUserCacheDirRoot(File root) {
        log.info("[setUserCacheDirRoot] Called with root: " + root);

        // Choosing the current root again does nothing, which avoids a move and a restart.
        if (root.equals(getUserCacheDirRoot())) {
            log.info("[setUserCacheDirRoot] Passed in root equal to getUserCacheDirRoot: " + getUserCacheDirRoot());
            return;
        }

        // A root equal to the config directory's root maps to the default "cache" folder inside
        // the config directory, not to root/cacheDirName.
        if (root.equals(FileUtility.getRoot(AppSettings.getConfigDirectory()))) {
            setUserCacheDir(getDefaultCacheDir());
        } else {
            // Real cache dir underneath the root
            File dir = new File(root, cacheDirName);
    
            setUserCacheDir(dir);
        }
    }

    /**
     * Get the default directory for the set of cache files, inside the
     * configuration directory.
     * 
     * @return the cache directory
     */
    private static File getDefaultCacheDir() {
        return new File(AppSettings.getConfigDirectory(), "cache");
    }

    /**
     * Get the location of the directory for the set of cache files. This
     * directory contains the offline cache files that people can access.
     * 
     * @return the user's cache directory
     */
    public synchronized static File getUserCacheDir() {
        if (userCacheDir == null) {
            // Grab the stored userCacheDir
            String userCacheDirPath = getUserCacheDirReal();
            if (userCacheDirPath == null) {
                // User doesn't have a cache path, use the default one
                File defaultCacheDir = getDefaultCacheDir();
                if (!defaultCacheDir.exists()) {
                    defaultCacheDir.mkdirs();
                    NativeHelper.hideFile(defaultCacheDir.getAbsolutePath());
                }
                setUserCacheDirReal(defaultCacheDir);
                // Returns before the existence loop below. setUserCacheDirReal leaves the cached
                // field null, so the next call reloads the path from prefs and goes through the
                // loop.
                return defaultCacheDir;
            } else {
                // User has a cache path, create a File object for it.
                userCacheDir = new File(userCacheDirPath);
            }
        }
        
        // Test whether that File object points to an existing directory.
        boolean reset = true;
        // Loops only while the user picks Retry in the missing-cache dialog, so the check runs
        // again after they reconnect the drive. Any other answer falls back to the default
        // directory inside the config directory. That fallback is saved only when the user ticks
        // the permanent option.
        while (reset) {
            reset = false;
            if (!userCacheDir.exists()) {
                // Empty drive letter syndrome
                String path = prefs.get(String.format(rootKey, getMD5(getCachePrefix())), null);
                // The stored root is used when present, because deriving it from a directory on an
                // absent drive may not give the drive that was meant.
                File root = path == null ? FileUtility.getRoot(userCacheDir) : new File(path);
                if (!root.exists()) {
                    // The root doesn't exist, display the cache-missing warning.
                    final CacheMissingDialog dialog = new CacheMissingDialog(root, getDefaultUserCacheDirRoot());
                    // A one-element array lets the runnable hand the dialog result back. syncExec
                    // blocks until the runnable finishes, so val[0] is set before it is read.
                    final int[] val = new int[1];
                    
                    ZumoUI.syncExec(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            val[0] = dialog.open();
                        }
                    });
                    if (val[0] == SWT.RETRY) {
                        reset = true;
                    }
                    else
                    {
                        if (dialog.getChangePermanently()) {
                            CacheSettings.setUserCacheDirReal(getDefaultCacheDir());
                        }
                        userCacheDir = CacheSettings.getDefaultCacheDir();
                    }
                }
                else
                {
                    // The drive is present but the directory is not, so it is recreated and hidden
                    // in place.
                    userCacheDir.mkdirs();
                    NativeHelper.hideFile(userCacheDir.getAbsolutePath());
                }
            }
        }
        return userCacheDir;
    }

    /**
     * Set the user's cache directory. If the old cache directory exists on a
     * different root and there is enough free space, a MoveCacheDirOperation
     * is saved and the application is restarted. May block while prompting
     * the user.
     * 
     * @param dir The cache directory
     */
    public static void setUserCacheDir(File dir)
    {
        log.info("[setUserCacheDir] Called with dir: " + dir);
        
        // Determine if this is a valid cache path
        String oldCacheDirPath = getUserCacheDirReal();

        // If the old path is null, then we don't have a cache dir yet
        if (oldCacheDirPath == null)
        {
            log.info("[setUserCacheDir] oldCachePath is null.  Returning.");
            setUserCacheDirReal(dir);
            return;
        }

        // If the old cache dir doesn't exist, we don't have anything to move
        File oldCacheDir = new File(oldCacheDirPath);
        if (!oldCacheDir.exists())
        {
            log.info("[setUserCacheDir] oldCacheDir does not exist: " +
                     oldCacheDir);
            setUserCacheDirReal(dir);
            return;
        }

        // If the old cache dir and the new dir have the same root, then just
        // return.
        if (FileUtility.sameRoot(dir, oldCacheDir))
        {
            log.info("[setUserCacheDir] oldCachePath and " +
                     "new dir have the same root.  Returning.");
            return;
        }

        // Before continuing, check that there's enough space at the new
        // cache dir location.
        // Create the new cache dir, if it doesn't exist, so that
        // NativeHelper.getDiskSpace will work.  It is deleted again once
        // the space check is done.
        boolean newCacheDirCreated = false;
        // The directory is created only so free space can be measured on its drive. The finally
        // block removes it again, including when the user answers NO.
        if (!dir.exists())
        {
            log.info("[setUserCacheDir] Creating dir since it does not exist.");
            dir.mkdirs();
            log.info("[setUserCacheDir] Create dir finished.");
            newCacheDirCreated = true;
        }
        try
        {
            // rc stays -1 when there is enough space, which ends the loop. YES measures both sizes
            // again. NO returns without storing or moving anything.
            int rc = -1;
            do {
                rc = -1;
                long spaceRequested = FileUtility.folderSize(oldCacheDir);
                long freeSpaceAvailable = NativeHelper.getDiskSpace(dir.getAbsolutePath());
                log.info("[setUserCacheDir] Space Required: " + spaceRequested);
                log.info("[setUserCacheDir] Space Available: " + freeSpaceAvailable);
                if (spaceRequested > freeSpaceAvailable)
                {
                    log.info("[setUserCacheDir] Prompting...");
                    rc = ZumoUI.getInstance().showMessage
                    	(i18n.tr("You need at least {0} of free space on {1} in " +
                                 "order to move your {2} cache directory.  " +
                                 "Please free up some space and try again.  " +
                                 "Would you like to try again now?",
                					UIHelper.readableBytes(spaceRequested, 0),
									dir.getAbsolutePath(),
									GeneralConfig.getBrandName()),
							 i18n.tr("Not enough space"),
                                 SWT.ICON_ERROR | SWT.YES | SWT.NO);
                }

                if (rc == SWT.NO)
                {
                    log.info("[setUserCacheDir] User selected 'NO'.");
                    return;
                }
            } while (rc == SWT.YES);
        }
        finally
        {
            if (newCacheDirCreated)
            {
                log.info("[setUserCacheDir] Deleting dir now that we are done calculating space.");
                dir.delete();
                log.info("[setUserCacheDir] Delete finished.");
            }
        }

        // Create new move cache dir operation
        MoveCacheDirOperation op = new MoveCacheDirOperation(oldCacheDir, dir);
        // The operation is saved before the restart so the move happens on the next start; this
        // method copies no files itself.
        op.save();

        // Arbitrary wait
        try {
            // Interruption is ignored, and the restart still follows.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }

        // Restart ZumoDrive.
        log.info("[setUserCacheDir] MoveCacheDirOp created, restarting ZumoDrive.");
        Application.getInstance().restart();
    }

    /**
     * Store the cache directory and its root without moving any files.
     */
    public static void setUserCacheDirReal(File file) {
        // Keys use the MD5 of "domain.email", so each account on each domain keeps its own cache
        // location.
        String cachePrefix = getCachePrefix();
        userCacheDir = null;
        prefs.put(String.format(cacheRootKey, getMD5(cachePrefix)), file.getAbsolutePath());
        // The root is stored next to the directory so a missing drive can still be recognised
        // after the directory itself is gone.
        prefs.put(String.format(rootKey, getMD5(cachePrefix)), FileUtility.getRoot(file).getAbsolutePath());
        CacheSettings.save();
    }

    /**
     * Get the stored path of the user cache directory, or null if none is
     * stored.
     */
    public static String getUserCacheDirReal() {
        String cachePrefix = getCachePrefix();
        String path = prefs.get(String.format(cacheRootKey, getMD5(cachePrefix)), null);
        // Paths stored under the unhashed prefix are moved to the hashed key on the first read,
        // and the old key is removed.
        if (path == null) {
            // Migrate a path stored under the unhashed prefix
            path = prefs.get(String.format(cacheRootKey, cachePrefix), null);
            if (path != null) {
                prefs.put(String.format(cacheRootKey, getMD5(cachePrefix)), path);
                prefs.remove(String.format(cacheRootKey, cachePrefix));
            }
        }
        return path;
    }

    private static String getCachePrefix() {
        return AppSettings.getCurrentDomain() + "." + UserSettings.getEmail();
    }

    /**
     * Get the cache policy for a file category.
     * 
     * @param category the file category type
     * @return the cache policy
     */
    public static CachePolicy getCachePolicy(FileCategory category) {
        // Video shares the "Other" policy key; the setter folds it the same way.
        if (category == FileCategory.Video) {
            category = FileCategory.Other;
        }

        return CachePolicy.getPolicy(prefs.getInt("cache." + category + ".policy",
            CachePolicy.Automatic.getValue()));
    }

    /**
     * Set the cache policy for a file category.
     * 
     * @param category the file category
     * @param policy the cache policy to assign to the file category
     */
    public static void setCachePolicy(FileCategory category, CachePolicy policy) {
        if (category == FileCategory.Video) {
            category = FileCategory.Other;
        }

        // The old policy is read before the new one is written so that a change can be detected.
        CachePolicy existing = getCachePolicy(category);

        prefs.putInt("cache." + category + ".policy", policy.getValue());

        // Follow-up work runs only on an actual change. Switching to AlwaysKeep forces downloads.
        // Leaving AlwaysKeep resets downloads before deflating, and any other change only
        // deflates.
        if (policy.getValue() != existing.getValue()) {
            RemoteFile.flattenCachePolicy(category);

            if (policy == CachePolicy.AlwaysKeep) {
                SyncManager.getInstance().forceDownload();
            } else {
                if (existing == CachePolicy.AlwaysKeep) {
                    SyncManager.getInstance().resetDownloads();
                }
                SyncManager.getInstance().forceDeflate();
            }
        }
    }

    /**
     * Find a list of categories matching a particular cache policy.
     * 
     * @param policy the cache policy for which the category is checked
     * @return the list of all categories that match the cache policy
     */
    public static List<FileCategory> getCategoryByPolicy(CachePolicy policy) {
        List<FileCategory> categories = new ArrayList<FileCategory>();
        for (FileCategory category : FileCategory.values()) {
            // Because Video reads Other's policy, Video is listed whenever Other matches.
            if (policy.equals(getCachePolicy(category))) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Get the cache size percentage. The cache size percentage is used to
     * determine a maximum cache size by calculating the percentage of the total
     * disk available.
     * 
     * @return an integer between 0 and 100 that indicate the percentage of the
     *         total disk space to store cached files
     */
    public static int getCacheSizePercentage() {
        return prefs.getInt("cache.percentSize", 100);
    }

    /**
     * Set the cache size percentage. The cache size percentage is used to
     * determine a maximum cache size by calculating the percentage of the total
     * disk available.
     * 
     * @param percentage an integer between 0 and 100 that indicates the
     *            percentage of the total disk space to store cached files
     */
    public static void setCacheSizePercentage(int percentage) {
        // Stored as given, with no check against the 0 to 100 range.
        prefs.putInt("cache.percentSize", percentage);
    }

    /**
     * Get the maximum cache size. If no size is stored (or it is 0), it is
     * calculated as the cache size percentage of the total disk space on the
     * cache root and saved.
     */
    public static long getCacheSize() {
        // 0 means no size has been stored yet.
        long cacheSize = prefs.getLong("cache.size", 0);
        if (cacheSize == 0) {
            // Multiplying before dividing keeps the precision of the long value. For example,
            // 500,000,000,000 bytes at 20% gives 100,000,000,000. The result is saved, so later
            // percentage changes take effect only after the size is reset to 0.
            cacheSize =
                NativeHelper.getTotalDiskSpace(CacheSettings.getUserCacheDirRoot().getAbsolutePath())
                    * CacheSettings.getCacheSizePercentage() / 100;
            CacheSettings.setCacheSize(cacheSize);
        }
        return cacheSize;
    }

    public static void setCacheSize(long cacheSize) {
        prefs.putLong("cache.size", cacheSize);
    }
    
    public static boolean getAllowDeflate() {
        // Deflating is allowed unless it has been turned off explicitly.
        return prefs.getBoolean(strAllowDeflate, true);
    }
    
    public static void setAllowDeflate(boolean allowDeflate) {
        prefs.putBoolean(strAllowDeflate, allowDeflate);
    }
}
