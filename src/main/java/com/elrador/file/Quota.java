/*
 * Keeps the account's storage and sharing limits as one database row, cached by getQuota and
 * reused until resetCache clears it. Server figures arrive through updateQuota and setQuotaData,
 * which overwrite the fields and save them. Saving shows a one-off "storage updated" notice when a
 * positive limit has changed. Static helpers check file size, shared folders and remaining space
 * against the cached row. verify asks the server to refresh when local and server usage drift
 * apart. showUpsellWhenNecessary raises low-space or no-space notices and adds a tray upgrade
 * item.
 */
package com.elrador.file;

import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.notification.NotificationManager;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.SystemTray;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.Map;

import net.sf.persist.annotations.Column;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Quota extends DBOps {
  
  protected static I18n i18n = I18nFactory.getI18n(Quota.class, "com.elrador.i18n.Messages");
  
  /**
   * Sentinel that marks localSpaceUsed as stale. The reader constructor and
   * expireLocalSpaceUsedCache both set it.
   */
  public static final long LOCAL_SPACE_USED_EXPIRED = -1;
  /**
   * 150 MiB. When storage left is below this, showUpsellWhenNecessary may notify.
   */
  public static final long LOW_SPACE = 150 * (1024 * 1024);
  /**
   * 100 GiB. The L suffix makes the multiplication long, because 100 * 1073741824 does not fit in
   * an int.
   */
  public static final long DEFAULT_LIMIT = 100L * (1024 * 1024 * 1024);
  /**
   * One day in milliseconds. verify skips its check while the last successful refresh is newer
   * than this.
   */
  public static final long QUOTA_VERIFY_PERIOD = 24 * 60 * 60 * 1000L;
  /**
   * 10 MiB. A gap larger than this between local and server usage triggers a refresh in verify.
   */
  public static final long QUOTA_VERIFY_THRESHOLD = 10 * 1024 * 1024L;

  protected int id;

  protected long storageLimit;
  protected long storageLeft;
  /**
   * Zero means no cap, as canAddSharedFolder shows.
   */
  protected int maxSharedFolders;
  protected int sharedFolders;
  /**
   * Zero means no per-file limit, as allowFileSize shows.
   */
  protected int maxFileSize;
  protected int activityTracking;
  protected boolean useSSL;

  protected long localSpaceUsed;

  // Not saved to DB.
  private boolean storageChanged; // Storage size used/limit changed.

  /**
   * The time each upsell notice was shown, with zero meaning not yet. They are instance fields, so
   * resetCache and a reload clear them.
   */
  protected long lowSpaceNotificationShown;
  protected long noSpaceNotificationShown;
  /**
   * Static, so the tray upgrade item is added at most once per process, even across resetCache.
   */
  protected static boolean upgradeItemAdded = false;
  /**
   * Time of the last successful refresh started by verify. Zero lets the first check run.
   */
  protected static long lastQuotaVerifyTime = 0;

  private static Log log = LogFactory.getLog(Quota.class);
  
  /**
   * Cached row shared by every static helper. Null means the next getQuota call reads it again.
   */
  private static Quota instance = null; 

  public static void resetCache() {
    instance = null;
  }
  
  /**
   * Reads the stored row lazily. If there is none, it builds a default that is pending insert: no
   * shared-folder or file-size cap, and storage taken from MiscSettings. This means callers never
   * get null.
   */
  public static Quota getQuota() {
    if (instance == null) {
      instance = DBServer.getInstance().read(Quota.class, SQL.GET_QUOTA.getQuery(), "Could not get quota");
      if (instance == null) {
        instance = new Quota(0, 0, 0, 0, true);
      }
    }
    return instance;
  }
  
  /**
   * A null map is ignored. Otherwise each key must be present, with Long values and a Boolean for
   * use_ssl. A missing key throws NullPointerException on unboxing, after earlier fields have
   * already changed but before save.
   */
  public static void setQuotaData(Map<String, Object> newObj) {
    if (newObj == null) {
      return;
    }
    Quota quota = Quota.getQuota();
    quota.setStorageLimit((Long) newObj.get("storage_limit"));
    quota.setStorageLeft((Long) newObj.get("storage_left"));
    quota.setMaxSharedFolders(((Long) newObj.get("max_shared_folders")).intValue());
    quota.setSharedFolders(((Long) newObj.get("shared_folders")).intValue());
    quota.setMaxFileSize(((Long) newObj.get("max_file_size")).intValue());
    quota.setActivityTracking(((Long) newObj.get("activity_tracking")).intValue());
    quota.setUseSSL((Boolean) newObj.get("use_ssl"));
    quota.save();
  }

  /**
   * A server error propagates before any field changes.
   */
  public static void updateQuota() throws RemoteServerException {
    Map<String, Object> quota = ServerAPI.getInstance().getQuota();
    setQuotaData(quota);
  }

  /**
   * For example, with maxFileSize 1000, a 1000-byte file passes and a 1001-byte file fails.
   */
  public static boolean allowFileSize(long fileSize) {
    Quota quota = getQuota();
    if (quota.getMaxFileSize() == 0) {
      return true; // file size unlimited
    }

    return (fileSize <= quota.getMaxFileSize());
  }

  /**
   * For example, with a cap of 5, a fourth folder allows one more, while a fifth refuses.
   */
  public static boolean canAddSharedFolder() {
    Quota quota = getQuota();
    if (quota.getMaxSharedFolders() == 0) {
      return true; // unlimited
    }

    return (quota.getSharedFolders() < quota.getMaxSharedFolders());
  }

  /**
   * Uses the server-reported figure, not getStorageLeftLocal.
   */
  public static boolean hasSpaceLeft() {
    return (getQuota().getStorageLeft() > 0);
  }

  /**
   * Changes only the cached count and saves it, without contacting the server. save() may also
   * show the storage notice if a limit change is pending.
   */
  public static void addSharedFolder() {
    Quota quota = getQuota();
    quota.setSharedFolders(quota.getSharedFolders() + 1);
    quota.save();
  }

  public static void removeSharedFolder() {
    Quota quota = getQuota();
    quota.setSharedFolders(quota.getSharedFolders() - 1);
    quota.save();
  }
  
  /**
   * Runs only when settings allow a refresh and a day has passed since the last successful one. It
   * compares server usage (limit minus left) with the local sum. For example, server 500 MiB
   * against local 480 MiB is a 20 MiB gap, above the threshold, so it refreshes and records the
   * time. A failed refresh is swallowed and leaves lastQuotaVerifyTime unchanged, so the next call
   * tries again.
   */
  public static void verify() {
    long now = System.currentTimeMillis();
    if (AppSettings.allowQuotaRefresh() && lastQuotaVerifyTime < now - QUOTA_VERIFY_PERIOD) {
      Quota quota = getQuota();
      long localStorageUsed = RemoteFile.getLocalQuota();
      long serverStorageUsed = quota.getStorageUsed(false);
      if (Math.abs(serverStorageUsed - localStorageUsed) > QUOTA_VERIFY_THRESHOLD) {
        try {
          ServerAPI.getInstance().refreshQuota();
          AppSettings.didQuotaRefresh(now);
          lastQuotaVerifyTime = now;
        } catch (RemoteServerException e) {
          //ignore refresh failure
        }
      }
    }
  }
  
  /**
   * Marks the object as an existing row to update rather than insert, and resets the transient
   * state.
   */
  public Quota() { // This constructor is used by the reader.
    dbStatus = DB_STATUS.DB_UPDATE;
    localSpaceUsed = LOCAL_SPACE_USED_EXPIRED;
    lowSpaceNotificationShown = 0;
    noSpaceNotificationShown = 0;
    storageChanged = false;
  }

  /**
   * Switches to insert status after this() has set update. Both limit and left start at
   * MiscSettings.getDiskQuota.
   */
  protected Quota(int maxSharedFolders, int sharedFolders,
      int maxFileSize, int activityTracking, boolean useSSL) {
    this();
    dbStatus = DB_STATUS.DB_INSERT;
    setMaxSharedFolders(maxSharedFolders);
    setSharedFolders(sharedFolders);
    setMaxFileSize(maxFileSize);
    setActivityTracking(activityTracking);
    setUseSSL(useSSL);
    setStorageLimit(MiscSettings.getDiskQuota());
    setStorageLeft(MiscSettings.getDiskQuota());
    storageChanged = false;
  }
  
  public void setId(int id) {
    this.id = id;
  }

  @Column(autoGenerated=true)
  public int getId() {
    return id;
  }

  /**
   * Flags a change only when a previously positive limit differs, so a first load from zero is not
   * announced. For example, 0 to 5 GB is not flagged, while 5 GB to 10 GB is. Once set, the flag
   * stays until save.
   */
  public void setStorageLimit(long storageLimit) {
    if (!storageChanged) {
      storageChanged = (this.storageLimit != storageLimit) && this.storageLimit > 0;
      if (storageChanged) {
        log.info("Changing storage limit from: " + this.storageLimit + ", to: " + storageLimit);
      }
    }
    this.storageLimit = storageLimit;
  }

  public long getStorageLimit() {
    return storageLimit;
  }

  /**
   * Only logs. It does not set storageChanged, so a change to storage left alone never triggers
   * the save notice.
   */
  public void setStorageLeft(long storageLeft) {
    if (this.storageLeft != storageLeft) {
      log.info("Changing storage left from: " + this.storageLeft + ", to: " + storageLeft);
    }
    this.storageLeft = storageLeft;
  }

  public long getStorageLeft() {
    return storageLeft;
  }

  /**
   * Subtracts RemoteFile's local cache size from the server figure, so the result can be negative.
   */
  public long getStorageLeftLocal() {
    return storageLeft - RemoteFile.getCacheSizeLocal();
  }

  public void setMaxSharedFolders(int maxSharedFolders) {
    this.maxSharedFolders = maxSharedFolders;
  }

  public int getMaxSharedFolders() {
    return maxSharedFolders;
  }

  public void setSharedFolders(int sharedFolders) {
    this.sharedFolders = sharedFolders;
  }

  public int getSharedFolders() {
    return sharedFolders;
  }

  public void setMaxFileSize(int maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

  public int getMaxFileSize() {
    return maxFileSize;
  }

  public void setActivityTracking(int activityTracking) {
    this.activityTracking = activityTracking;
  }

  public int getActivityTracking() {
    return activityTracking;
  }

  public void setUseSSL(boolean useSSL) {
    this.useSSL = useSSL;
  }

  /**
   * In debug mode SSL is off, whatever the stored value.
   */
  public boolean getUseSSL() {
    return useSSL && !AppSettings.isDebugMode();
  }
  
  /**
   * For example, a 10 GB limit with 4 GB left gives 6 GB used. Local mode subtracts the cache size
   * from left first, which raises the result.
   */
  public long getStorageUsed(boolean localMode) {
    return getStorageLimit() - (localMode ? getStorageLeftLocal() : getStorageLeft());
  }

  @Override
  public boolean save() {
    return save(true);
  }
  
  /**
   * Passing false skips the notice but still clears the flag, so that limit change is never
   * announced.
   */
  public boolean save(boolean notify) {
    if (storageChanged && notify) {
      showQuotaInformation(i18n.tr("Storage updated on {0}", GeneralConfig.getBrandName()));
    }
    storageChanged = false;
    return super.save();
  }

  public void expireLocalSpaceUsedCache() {
    localSpaceUsed = LOCAL_SPACE_USED_EXPIRED;
  }

  /**
   * The && binds before the ||. It returns early when both notices have been shown, or when at
   * least LOW_SPACE remains. Otherwise each kind of notice is shown once, with its time recorded.
   * For example, 100 MiB left gives the low-space notice once, and reaching zero later gives the
   * no-space notice once.
   */
  public void showUpsellWhenNecessary() {
    if (lowSpaceNotificationShown > 0 && noSpaceNotificationShown > 0 || getStorageLeft() >= LOW_SPACE) {
      return;
    }
    String title = i18n.tr("Upgrade {0}", GeneralConfig.getBrandName());
    String message = i18n.tr("Your {0} account is out of space so some files will not be uploaded. Click here to upgrade your storage.",
        GeneralConfig.getBrandName());
    if (Quota.hasSpaceLeft()) {
      message = i18n.tr("You are almost out of space on {0} ({1} left). Click here to upgrade your storage.",
          GeneralConfig.getBrandName(), UIHelper.readableBytes(getStorageLeft()));
    }
    if ((Quota.hasSpaceLeft() && lowSpaceNotificationShown == 0) || (!Quota.hasSpaceLeft() && noSpaceNotificationShown == 0)) {
      addStatusItem();
      OpenWebPageCallback callback = new OpenWebPageCallback();
      callback.setLaunchUrl(URLHelper.getPageWithLogin("/settings/billing?source=c_notification"));
      NotificationManager.notifyUser(title, message, callback);
      if (Quota.hasSpaceLeft()) {
        lowSpaceNotificationShown = System.currentTimeMillis();
      } else {
        noSpaceNotificationShown = System.currentTimeMillis();
      }
    }
  }
  
  /**
   * The static flag makes this a no-op after the first call. The flag is set after the tray work
   * has been handed to ZumoUI.syncExec.
   */
  protected void addStatusItem() {
    if (upgradeItemAdded) {
      return;
    }
    ZumoUI.syncExec(new SafeRunnable() {
      @Override
      public void safeRun() {
        SafeRunnable billingAction = new SafeRunnable() {
          @Override
          public void safeRun() {
            URLHelper.launchPageWithLogin("/settings/billing?source=c_menu");
          }
        };
        ZumoUI.getInstance().getTray().addItem(SystemTray.MenuItemType.Upgrade, i18n.tr("Upgrade {0}", GeneralConfig.getBrandName()), null, billingAction, 0);
        ZumoUI.getInstance().getTray().addSeparator(1);
      }
    });
    upgradeItemAdded = true;
  }

  /**
   * Uses msg as the title and "free of total", in readable units, as the body. Clicking the notice
   * runs OpenZDriveCallback.
   */
  public void showQuotaInformation(String msg) {
    NotificationManager.notifyUser(msg, i18n.tr("{0} free of {1}", UIHelper.readableBytes(getStorageLeft(), 0), UIHelper.readableBytes(getStorageLimit(), 0)), new OpenZDriveCallback());
  }
}
