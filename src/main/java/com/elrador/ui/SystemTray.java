/*
 * Drives the application's tray icon and menu, passing every menu, tooltip and image call to a
 * platform OSTray that NativeHelper creates. The constructor picks the icons and subscribes to
 * application events; callers then build the menu with addDefaultItems, addAddtionalItems,
 * addInstallItem and addQuitMenu, each item keyed by a MenuItemType. Application events enable or
 * disable items on the UI thread. A delayed one-shot task rebuilds the Recently Changed submenu. A
 * repeating task started by setSyncing or setNotification cycles the spinning icons until syncing
 * stops, then puts back the regular icon.
 */
package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.StartUpdateCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.TrayConfig;
import com.elrador.file.Quota;
import com.elrador.file.RecentFile;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.ui.console.CentralConsole;
import com.elrador.update.AutoUpdater;
import com.elrador.util.FormatHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.eclipse.swt.widgets.ToolTip;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SystemTray implements EventListener {
  protected static I18n i18n = I18nFactory.getI18n(SystemTray.class,
      "com.elrador.i18n.Messages");
  OSTray tray; // System Dependent Tray API
  private String regularIcon; // Regular icon
  /**
   * Frames come from TrayConfig in setTrayIcons; the animation task wraps around to index 0 when
   * spinIndex passes the last frame.
   */
  private String[] syncIcons; // Array of animation frames
  private boolean synching; // Should be animating the icon
  private boolean hasEvent; // There is some new activity. Animate the icon
  private int spinIndex; // Current frame for the animation
  /**
   * Zero means no animation task is registered; startUpdateThread uses this to keep at most one
   * task running.
   */
  private long runnableId; // RunnableId associated with the update thread
  /**
   * Null means the Status item shows quota usage from refreshSize instead of a custom text.
   */
  private String currentStatusText;
  protected ZumoUI ui;

  // Titles

  // Base Level Items
  protected String statusTitle = i18n.tr("Status");
  protected String recentMenuTitle = i18n.tr("Recently Changed");
  protected String recentEmptyTitle = i18n.tr("Nothing changed recently");
  protected String manageTitle = i18n.tr("Linked Folders");
  protected String settingsTitle = i18n.tr("Settings");
  protected String helpMenuTitle = i18n.tr("Help");

  // Sub Menu items
  protected String helpTourTitle = i18n.tr("Tour");
  protected String helpFeedbackTitle = i18n.tr("Feedback");
  protected String helpSupportTitle = i18n.tr("Support");

  /**
   * Keeps addInstallItem from adding a second Install Software Update item; removeAllItems resets
   * it.
   */
  protected boolean installItemAdded;

  /**
   * Created once on the first refresh request and reused for every later scheduling.
   */
  private SafeRunnable refreshMenuRunnable;
  /**
   * Non-null while a refresh is scheduled but not yet run, so further requests in that window are
   * dropped.
   */
  private Future<?> refreshMenuFuture;

  public static final String OFFLINE_TOOLTIP = i18n.tr("{0} - Offline for ",
      GeneralConfig.getBrandName());

  public static final String DRIVE_TOOLTIP = GeneralConfig.getBrandName();

  protected static final String OPEN_DRIVE_TITLE = i18n.tr("Open {0}",
      GeneralConfig.getBrandName());

  /**
   * Ordinals matter: getByIndex looks constants up by ordinal, and refreshRecentMenu adds an index
   * to RecentFile0's ordinal, so RecentFile0 to RecentFile8 must stay consecutive and in order.
   */
  public enum MenuItemType {
    // Order of the base menu items
    OpenDrive,
    OpenSite,
    Status,
    RecentMenu,
    Manage,
    Settings,
    // Second level menu items
    HelpMenu,
    // Order of the menu items in Help
    HelpTour,
    HelpFeedback,
    HelpSupport,
    // Quit Item
    Quit,
    // Item to install an update
    InstallUpdate,
    // Upgrade account
    Upgrade,
    Test,
    // Recently Changed
    RecentEmpty,
    RecentFile0,
    RecentFile1,
    RecentFile2,
    RecentFile3,
    RecentFile4,
    RecentFile5,
    RecentFile6,
    RecentFile7,
    RecentFile8;

    /**
     * Linear scan over values(); any index outside 0 to values().length - 1 returns null.
     */
    public static MenuItemType getByIndex(int index) {
      for (MenuItemType item : MenuItemType.values()) {
        if (item.ordinal() == index) {
          return item;
        }
      }
      return null;
    }
  }

  public SystemTray(ZumoUI ui) {
    this.ui = ui;
    hasEvent = false;
    synching = false;
    spinIndex = 0;
    runnableId = 0L;
    this.installItemAdded = false;
    currentStatusText = null;
    // The tray must exist before setTrayIcons runs, because that method calls tray.setImage.
    this.tray = NativeHelper.createOSTray(ui);

    setTrayIcons();

    if (Platform.isWindows()) {
      this.tray.setToolTipText(DRIVE_TOOLTIP);
    }

    // After registration, onApplicationEvent receives mount and wizard events that toggle menu
    // items.
    Application.getInstance().addEventListener(this);
  }

  public void addDefaultItems() {
    addItem(MenuItemType.OpenSite, i18n.tr("{0} Web Access",
        GeneralConfig.getBrandName()), null, new SafeRunnable() {
      public void safeRun() {
        URLHelper.launchPageWithLogin("/files");
      }
    }, 0);

    // Web Access stays disabled until a DRIVE_MOUNTED event re-enables it, but only when the user
    // is not authenticated and the wizard is shown at startup.
    if (!Authentication.getInstance().isAuthenticated()
        && GeneralConfig.getShowWizardOnStartup()) {
      setEnabled(MenuItemType.OpenSite, false);
    }

    addItem(MenuItemType.OpenDrive, OPEN_DRIVE_TITLE, null, new SafeRunnable() {
      public void safeRun() {
        Application.getInstance().open();
      }
    }, 0);
    // Makes Open Drive the tray's default item.
    setDefault(MenuItemType.OpenDrive);
  }

  public void addQuitMenu() {
    addItem(MenuItemType.Quit, Platform.isMacOS() ? i18n.tr("Quit")
        : i18n.tr("Exit"), null, new SafeRunnable() {
      public void safeRun() {
        Application.getInstance().shutdown();
      }
    }, 0);
  }

  public void addAddtionalItems() {
    // Help menu
    addSubMenu(MenuItemType.HelpMenu, helpMenuTitle, null, 0);
    addItem(MenuItemType.HelpMenu, MenuItemType.HelpSupport,
        helpSupportTitle, null, new SafeRunnable() {
          public void safeRun() {
            URLHelper.launchPageWithLogin("/public/multipass");
          }
        }, 0);
    addItem(MenuItemType.HelpMenu, MenuItemType.HelpFeedback,
        helpFeedbackTitle, null, new SafeRunnable() {
          public void safeRun() {
            URLHelper.launchPageWithLogin("/feedback");
          }
        }, 0);
    addItem(MenuItemType.HelpMenu, MenuItemType.HelpTour,
        helpTourTitle, null, new SafeRunnable() {
          public void safeRun() {
            URLHelper.launchPageWithLogin("/tour");
          }
        }, 0);
    addSeparator(0);

    addItem(MenuItemType.Settings, settingsTitle, null, new SafeRunnable() {
      public void safeRun() {
        ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Settings);
      }
    }, 0);
    addItem(MenuItemType.Status, statusTitle, null, new SafeRunnable() {
      public void safeRun() {
        ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Status);
      }
    }, 0);

    addSeparator(0);

    addSubMenu(MenuItemType.RecentMenu, recentMenuTitle, null, 0);
    addSeparator(0);
    // Fills the new submenu at once rather than waiting for a scheduled refresh.
    refreshRecentMenu();
  }

  public void addInstallItem() {
    // The user notification is sent on every call, even when the menu item already exists.
    final StartUpdateCallback callback = new StartUpdateCallback();

    NotificationManager.notifyUser(i18n.tr(
        "A new version of {0} is available", GeneralConfig.getBrandName()),
        i18n.tr("Click here to install the update"), callback);

    if (!installItemAdded) {
      installItemAdded = true;

      // The menu change is queued through ZumoUI.asyncExec, while the flag above is set right away
      // on the calling thread.
      ZumoUI.asyncExec(new SafeRunnable() {
        @Override
        public void safeRun() {
          addItem(MenuItemType.InstallUpdate, i18n
              .tr("Install Software Update"), 'I', new SafeRunnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void safeRun() {
              AutoUpdater.getForPlatform().askInstallUpdate();
            }
          }, 0);
        }
      });
    }
  }

  /**
   * Merges bursts of calls into one rebuild that runs 3000 after the first call, the delay
   * argument passed to scheduleOneTimeTask.
   */
  public void requestRecentMenuRefresh() {
    // if some one is already waiting, nothing to do
    if (refreshMenuFuture != null)
      return;

    synchronized (this) {
      if (refreshMenuRunnable == null) {
        refreshMenuRunnable = new SafeRunnable() {
          public void safeRun() {
            // Cleared before the rebuild so that a request arriving during the rebuild schedules a
            // new one.
            refreshMenuFuture = null;
            refreshRecentMenu();
          }
        };
      }
    }

    refreshMenuFuture = RunnableManager.getInstance().scheduleOneTimeTask(
        refreshMenuRunnable, 3000, true);
  }

  private void refreshRecentMenu() {
    // The submenu is emptied first, so each call rebuilds it from scratch.
    clearSubMenu(MenuItemType.RecentMenu);

    // trim out entries which call back with null for remote file,
    // since we can't use it anyway
    List<RecentFile> files = RecentFile.getRecentlyChanged(6);
    List<RemoteFile> rfiles = new ArrayList<RemoteFile>();

    if (files != null) {
      for (RecentFile f : files) {
        RemoteFile rf = f.getRemoteFile();
        if (rf != null)
          rfiles.add(rf);
      }
    }

    // When no file resolves to a RemoteFile, one disabled placeholder item takes the list's place.
    if (rfiles.isEmpty()) {
      // empty menu
      addItem(MenuItemType.RecentMenu, MenuItemType.RecentEmpty,
          recentEmptyTitle, null, null, 0);
      setEnabled(MenuItemType.RecentEmpty, false);
    } else {
      // Maps list index to enum constant: the third remote file (i = 2) is keyed RecentFile2, and
      // its position argument is also 2.
      int offset = MenuItemType.RecentFile0.ordinal();
      for (int i = 0; i < rfiles.size(); i++) {
        final RemoteFile rf = rfiles.get(i);
        this.addItem(MenuItemType.RecentMenu,
            MenuItemType.getByIndex(offset + i), rf.getName(), null,
            new SafeRunnable() {
              public void safeRun() {
                NativeHelper.revealFile(rf);
              }
            }, i);
      }
    }
  }

  public void removeAllItems() {
    // Resets the flag so a later addInstallItem adds its menu item again.
    this.installItemAdded = false;
    tray.removeAllItems();
  }

  public void addItem(MenuItemType parentMenuName,
      MenuItemType subMenuItemName, String title, Character acceleratorKey,
      Runnable method, int position) {
    tray.addMenuItem(parentMenuName, subMenuItemName, title, acceleratorKey,
        method, position);
  }

  public void addItem(MenuItemType menuName, String title,
      Character acceleratorKey, Runnable method, int pos) {
    // A null parent adds the item to the top-level menu.
    addItem(null, menuName, title, acceleratorKey, method, pos);
  }

  public void addSubMenu(MenuItemType parentName, MenuItemType subMenuName,
      String title, Character acceleratorKey, int pos) {
    tray.addSubMenu(parentName, subMenuName, title, acceleratorKey, pos);
  }

  public void addSubMenu(MenuItemType subMenuName, String title,
      Character key, int pos) {
    // A null parent adds the submenu to the top-level menu.
    addSubMenu(null, subMenuName, title, key, pos);
  }

  public void clearSubMenu(MenuItemType name) {
    tray.clearSubMenu(name);
  }

  public void addSeparator(int pos) {
    tray.addSeparator(pos);
  }

  public void setEnabled(MenuItemType type, boolean enabled) {
    tray.setEnabled(type, enabled);
  }

  public void setDefault(MenuItemType name) {
    tray.setDefault(name);
  }

  public void setToolTipText(String text) {
    tray.setToolTipText(text);
  }

  public void setToolTip(ToolTip tip) {
    tray.setToolTip(tip);
  }

  public void setMenuItemTitle(MenuItemType name, String title) {
    tray.setMenuItemTitle(name, title);
  }

  /**
   * Called from the constructor, and again by callers when connectivity changes, to switch between
   * the offline and online status icons.
   */
  public void setTrayIcons() {
    // determine what icons to use
    if (ConnectionHandler.isOffline())
      regularIcon = TrayConfig.getOfflineStatusIcon();
    else
      regularIcon = TrayConfig.getStatusIcon();
    syncIcons = TrayConfig.getStatusSpinningIcons();

    // This shows only the regular icon; the spin frames are used by the task from
    // startUpdateThread.
    tray.setImage(regularIcon);
  }

  // Call this on app quit to dispose the System Tray
  public void dispose() {
    tray.dispose();
  }

  // HasEvent notifies the taskbar icon there is a new activity
  // which might require attention from the user
  public synchronized void setNotification(boolean hasEvent) {
    this.hasEvent = hasEvent;
    // Only starts the task; it animates only while synching is true, so with syncing off the first
    // tick puts back the regular icon and stops.
    if (this.hasEvent) startUpdateThread();
  }

  public void setConsoleItemsEnabled(boolean enabled) {
    // Tolerates a missing tray so event handling does not fail.
    if (tray == null) return;
    tray.setEnabled(MenuItemType.Status, enabled);
    tray.setEnabled(MenuItemType.Manage, enabled);
    tray.setEnabled(MenuItemType.Settings, enabled);
  }

  public boolean hasEvent() {
    return hasEvent;
  }

  // Sets the Syncing boolean to indicate that the client is syncing stuff
  public synchronized void setSyncing(boolean syncing) {
    this.synching = syncing;
    if (this.synching) startUpdateThread();
  }

  // Sets the status text for the status menu item
  public void setStatusText(String statusText) {
    // Determine whether or not i need to update the status text
    if (statusText == currentStatusText)
      return;
    else if (statusText != null && currentStatusText == null
        && statusText.equals(currentStatusText))
      return;
    else
      currentStatusText = statusText;

    // The title is written later on the UI thread and reads the field then, so it shows the latest
    // text rather than the one passed to this call.
    ZumoUI.asyncExec(new SafeRunnable() {
      public void safeRun() {
        if (currentStatusText == null)
          refreshSize();
        else if (tray != null) tray.setMenuItemTitle(MenuItemType.Status,
            statusTitle + " - " + currentStatusText);
      }
    });
  }

  public void refreshSize() {
    Quota q = Quota.getQuota();
    // Skipped while a custom status text is set, so quota never overwrites it.
    if (tray != null && currentStatusText == null) {
      // Example: 512 MB used of a 1 GB limit gives 0.5 to formatPercentage with one decimal, and
      // readableBytes gives "1 GB", since a whole value drops its decimals.
      tray.setMenuItemTitle(MenuItemType.Status, statusTitle
          + " - "
          + i18n.tr("{0} of {1} used", FormatHelper.formatPercentage(q
              .getStorageUsed(true)
              / (float) q.getStorageLimit(), 1), UIHelper.readableBytes(q
              .getStorageLimit(), 1)));
    }
  }

  /**
   * Console items (Status, Linked Folders, Settings) need both a mounted drive and a finished
   * wizard; DRIVE_MOUNTED and WIZARD_COMPLETED each check the other condition, so the order of the
   * two events does not matter.
   */
  public void onApplicationEvent(final Application.Event event) {
    ZumoUI.asyncExec(new SafeRunnable() {
      public void safeRun() {
        switch (event) {
        case DRIVE_MOUNTED:
          setEnabled(MenuItemType.OpenDrive, true);
          setEnabled(MenuItemType.OpenSite, true);

          if (UISettings.getWizardRun(UserSettings.getEmail())) {
            setConsoleItemsEnabled(true);
          }

          break;

        case DRIVE_UNMOUNTED:
          setEnabled(MenuItemType.OpenDrive, false);
          setEnabled(MenuItemType.OpenSite, false);
          setConsoleItemsEnabled(false);

          break;

        case WIZARD_COMPLETED:
          if (AppSettings.getMountedDrive() != null) {
            setConsoleItemsEnabled(true);
          }

          break;
        }
      }
    });
  }

  /**
   * starts the timer to update the system tray in regular intervals
   */
  protected synchronized void startUpdateThread() {
    // Already running: the live task picks up the new synching value on its next tick.
    if (runnableId != 0) return;

    // The last argument pair, 250L and true, is passed to registerRunnable as the task's interval
    // settings.
    runnableId = RunnableManager.getInstance().registerRunnable(
        new SafeRunnable() {

          public void safeRun() {
            // Stops touching SWT resources once the display is gone.
            if (ui.getDisplay().isDisposed()) return;

            boolean doneWithTimer = false;
            String currentSpinIcon = null;
            if (synching) {
              // Update the index of the icon for Spinning icon animation
              if (spinIndex >= syncIcons.length) spinIndex = 0;
              currentSpinIcon = syncIcons[spinIndex++];
            } else {
              // If the client is not syncing, stop the thread
              doneWithTimer = true;
            }

            // No spinning icon available, stop the thread
            if (currentSpinIcon == null) {
              // Also covers a null entry in syncIcons, which ends the animation the same way.
              doneWithTimer = true;
            }

            if (doneWithTimer) {
              currentSpinIcon = regularIcon;
              // The task removes itself and clears runnableId, so the next setSyncing(true) or
              // setNotification(true) registers a new one.
              RunnableManager.getInstance().unregisterRunnable(runnableId);
              runnableId = 0;
            }

            // Sets the current tray icon
            tray.setImage(currentSpinIcon);
          }

        }, 250L, true);

  }

}
