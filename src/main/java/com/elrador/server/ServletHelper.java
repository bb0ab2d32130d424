/*
 * Builds menu descriptions for local and remote file selections and carries out the action a
 * caller sends back for a chosen item. Each menu is a List of Hashtable items keyed by the KEY_
 * constants. An item's action is stored as a CMAction ordinal, so the same integer comes back
 * through executeAction or executeActionForFiles and is turned back into a constant by getAction.
 * Local File selections can only be linked as folders, while RemoteFile selections offer sharing,
 * sync policy, local copies, online viewing and unlinking. UI work is handed to ZumoUI.syncExec or
 * asyncExec, and sync work is called directly on SyncManager.
 */
package com.elrador.server;

import com.mellavel.share.PublicShare;
import com.mellavel.share.Share;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.file.UserFilePrefs;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.sync.SyncManager;
import com.elrador.ui.DialogWithDontBother;
import com.elrador.ui.SendNotificationDialog;
import com.elrador.ui.ShareDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ServletHelper
{
    /**
     * This field must stay declared above the label constants, because static fields initialize in
     * textual order and the i18n.tr calls below would otherwise see null. As a result, the labels
     * are translated once, at class load, using the brand name of that moment.
     */
    protected static I18n i18n = I18nFactory.getI18n(ServletHelper.class, "com.elrador.i18n.Messages");

    /**
     * These are the keys of each menu item map. KEY_TYPE holds "-" only for separators, and
     * KEY_SUBMENU holds the nested List of item maps.
     */
    public static final String KEY_NAME = "name";
    public static final String KEY_TYPE = "type";
    public static final String KEY_ACTION = "action";
    public static final String KEY_ICON = "icon";
    public static final String KEY_SUBMENU = "menuItems";

    private static final String SHARE_MENU_OPTION = i18n.tr("{0} - Share...", GeneralConfig.getBrandName());
    private static final String SUB_MENU_OPTION = i18n.tr("{0} - More", GeneralConfig.getBrandName());
    private static final String SUB_MENU_OPTION_ALONE = GeneralConfig.getBrandName();
    private static final String SYNC_SUB_MENU_OPTION = i18n.tr("Sync Policy");
    private static final String SET_SYNCED = i18n.tr("Always keep local");
    private static final String SET_AUTOMATIC = i18n.tr("Automatic");
    private static final String KEEP_COPY_LOCALLY = i18n.tr("Download local copy");
    private static final String VIEW_ONLINE_OPTION = i18n.tr("View online");
    private static final String VIEW_PHOTO_ALBUM = i18n.tr("View photos");

    private static final String WATCHED_TITLE = i18n.tr("Linked Folders");

    private static Log log = LogFactory.getLog(InfoServlet.class);

    /**
     * Icon ids are sent as ordinals; only LOGO is used here, with the value 0.
     */
    private enum CMICON
    {
        LOGO,
        CHECKED,
        UNCHECKED
    }

    /**
     * Values travel as ordinals (NONE 0, OPEN_IN_VDRIVE 1, REVEAL 2), so reordering or inserting
     * constants changes what a received integer means.
     */
    public static enum CMRemoteAction
    {
        NONE,
        OPEN_IN_VDRIVE,
        REVEAL;

        public int getValue()
        {
            return ordinal();
        }

        /**
         * Does a linear search over the constants and returns null for an integer with no matching
         * ordinal, e.g. 5.
         */
        public static CMRemoteAction getAction(int actionValue)
        {
            for (CMRemoteAction value : CMRemoteAction.values())
            {
                if (value.getValue() == actionValue)
                    return value;
            }
            return null;
        }
    }

    /**
     * Item actions are sent as ordinals, e.g. SHARE is 3, INFLATE 8, SYNC 9, DESYNC 10 and
     * SYNC_SUBMENU 12. New constants belong at the end so existing numbers keep their meaning.
     */
    public static enum CMAction
    {
        NONE,
        VIEW_ONLINE,
        VIEW_PHOTOS,
        SHARE,
        SEND_NOTES,
        VIEW_HISTORY,
        ADD_WATCHED_FOLDER,
        REMOVE_WATCHED_FOLDER,
        INFLATE,
        SYNC,
        DESYNC,
        MORE_SUBMENU,
        SYNC_SUBMENU;

        public int getValue()
        {
            return ordinal();
        }

        /**
         * Uses the same lookup as CMRemoteAction.getAction, so it returns null for values outside
         * 0 to 12.
         */
        public static CMAction getAction(int actionValue)
        {
            for (CMAction value : CMAction.values())
            {
                if (value.getValue() == actionValue)
                    return value;
            }
            return null;
        }
    }

    /**
     * Offers a single link entry only when every selected path is a non-root directory that
     * FolderWatcher accepts and a computer name is set. One failing file hides the entry for the
     * whole selection. Null or empty input yields an empty list; otherwise the list starts with
     * the separator from initMenu.
     */
    public static List generateMenuItemsForFiles(ArrayList<File> files)
    {
        if (files == null || files.size() == 0)
            return new ArrayList();

        List menuItems = initMenu();

        int count = files.size();

        boolean canAdd = true;
        for (File file : files)
        {
            if (isRootDrive(file))
            {
                canAdd = false;
                break;
            }

            if (file.isDirectory() &&
                FolderWatcher.canAddFolderNoThrow(file) &&
                !AppSettings.getComputerName().equals(""))
            {
                // we can add the folder
            }
            else
            {
                canAdd = false;
                break;
            }
        }

        if (canAdd)
        {
            // The label uses the singular form for one folder and the counted form otherwise, e.g.
            // three folders give "Link 3 folders to" plus the brand.
            menuItems.add(createItem(count == 1 ? i18n.tr("Link folder to {0}", GeneralConfig.getBrandName())
                                                : i18n.tr("Link {0} folders to {1}", count, GeneralConfig.getBrandName()),
                                     CMAction.ADD_WATCHED_FOLDER,
                                     Integer.valueOf(CMICON.LOGO.ordinal())));
        }

        return menuItems;
    }

    /**
     * Unlike generateMenuItemsForFiles, this returns null for null or empty input. It also returns
     * null when watchedOnly is set and the first file, the only one checked, is not a watched
     * child. A single file gets a top-level share entry plus a More submenu. Several files get
     * only a brand-named submenu holding sync policy and either a download or an unlink entry.
     */
    public static List generateMenuItems(ArrayList<RemoteFile> files, boolean watchedOnly)
    {
        if (files == null || files.size() == 0)
            return null;

        if (watchedOnly && !files.get(0).isWatchedChild())
            return null;

        List menuItems = initMenu();

        boolean showInflate;
        List subMenuItems = new ArrayList();

        if (files.size() == 1)
        {
            RemoteFile file = files.get(0);

            // Files with no parent, or that belong to the watched structure, get only the
            // separator.
            if (file.getParentFile() == null || file.isWatchedStructure())
                return menuItems;

            menuItems.add(createItem(SHARE_MENU_OPTION, CMAction.SHARE, Integer.valueOf(CMICON.LOGO.ordinal())));

            if (file.isActualWatchedFolder())
                subMenuItems.add(createItem(i18n.tr("Unlink this folder"), CMAction.REMOVE_WATCHED_FOLDER, Integer.valueOf(CMICON.LOGO.ordinal())));

            // Sync policy, download and online viewing are offered only for files on the server.
            // Otherwise the submenu may hold just the unlink entry, or be left out entirely.
            if (file.isOnServer())
            {
                List syncItems = new ArrayList();
                syncItems.add(createItem(SET_AUTOMATIC, CMAction.DESYNC, null));
                syncItems.add(createItem(SET_SYNCED, CMAction.SYNC, null));
                boolean isManualSync = SyncManager.SyncPriority.isSetToManualSync(file);
                // The label shows the current policy, e.g. "Sync Policy (Always keep local)" when
                // the file is set to manual sync.
                subMenuItems.add(createSubMenu(SYNC_SUB_MENU_OPTION + " (" + (isManualSync ? SET_SYNCED : SET_AUTOMATIC) + ")", CMAction.SYNC_SUBMENU, syncItems, Integer.valueOf(CMICON.LOGO.ordinal())));

                // A plain file offers a download only while it is deflated and not already marked
                // for manual inflation. A directory offers it unless it is a watched child, since
                // some of its contents may be deflated.
                if (!file.getIsDir())
                    showInflate = file.isDeflated() && !SyncManager.SyncPriority.isSetToManualInflate(file);
                else
                    showInflate = !file.isWatchedChild();    // some may be deflated

                if (showInflate)
                {
                    subMenuItems.add(createItem(KEEP_COPY_LOCALLY, CMAction.INFLATE, Integer.valueOf(CMICON.LOGO.ordinal())));
                }

                PublicShare publicShare = Share.getPublicShare(file.getExplicitShares());

                // A public share with a photo URL replaces the online view with the photo view;
                // the two are never both added.
                if (publicShare != null && publicShare.hasPhotoUrl())
                    subMenuItems.add(createItem(VIEW_PHOTO_ALBUM, CMAction.VIEW_PHOTOS, Integer.valueOf(CMICON.LOGO.ordinal())));
                else
                    subMenuItems.add(createItem(VIEW_ONLINE_OPTION, CMAction.VIEW_ONLINE, Integer.valueOf(CMICON.LOGO.ordinal())));
            }

            // The More submenu is added only when it holds at least one entry.
            if (subMenuItems.size() > 0)
                menuItems.add(createSubMenu(SUB_MENU_OPTION, CMAction.MORE_SUBMENU, subMenuItems, Integer.valueOf(CMICON.LOGO.ordinal())));
        }
        else
        {
            int count = files.size();
            int watchedCount = 0;
            int alreadyInflate = 0;
            boolean allManualSync = true;
            boolean allAutomatic = true;

            // alreadyInflate counts directories plus deflated files not set to manual inflate,
            // that is, the entries a download could affect.
            for (RemoteFile file : files)
            {
                if (file.getIsDir())
                    alreadyInflate += 1;
                else if (file.isDeflated() && !SyncManager.SyncPriority.isSetToManualInflate(file))
                    alreadyInflate += 1;

                if (file.isActualWatchedFolder())
                    watchedCount++;

                // Each file clears one of the two flags, so a mixed selection leaves both false.
                if (SyncManager.SyncPriority.isSetToManualSync(file))
                    allAutomatic = false;
                else
                    allManualSync = false;
            }

            List syncItems = new ArrayList();
            syncItems.add(createItem(SET_AUTOMATIC, CMAction.DESYNC, null));
            syncItems.add(createItem(SET_SYNCED, CMAction.SYNC, null));
            String submenuLabel = SYNC_SUB_MENU_OPTION;
            // Example: three files, two on manual sync and one automatic, leave both flags false,
            // so the label is a plain "Sync Policy" with no suffix.
            if (allManualSync)
            {
                submenuLabel += " (" + SET_SYNCED + ")";
            }
            else if (allAutomatic)
            {
                submenuLabel += " (" + SET_AUTOMATIC + ")";
            }

            subMenuItems.add(createSubMenu(submenuLabel, CMAction.SYNC_SUBMENU, syncItems, Integer.valueOf(CMICON.LOGO.ordinal())));

            // The download entry wins whenever there is a candidate and no linked folder is
            // selected. Only otherwise is unlinking considered, and it appears only when every
            // selected file is an actual watched folder, e.g. 2 of 2.
            if (alreadyInflate > 0 && watchedCount == 0)
            {
                subMenuItems.add(createItem(KEEP_COPY_LOCALLY, CMAction.INFLATE, Integer.valueOf(CMICON.LOGO.ordinal())));
            }
            else 
            {
                if (watchedCount == count)
                    subMenuItems.add(createItem(i18n.tr("Unlink {0} folders", count), CMAction.REMOVE_WATCHED_FOLDER, Integer.valueOf(CMICON.LOGO.ordinal())));
            }

            // A multi-file selection gets no top-level share item; everything sits under a submenu
            // labelled with the brand name alone.
            menuItems.add(createSubMenu(SUB_MENU_OPTION_ALONE, CMAction.MORE_SUBMENU, subMenuItems, Integer.valueOf(CMICON.LOGO.ordinal())));
        }
        return menuItems;
    }

    /**
     * The integer overloads map the received ordinal back to a constant before dispatching.
     */
    public static void executeActionForFiles(ArrayList<File> files, int actionVal)
    {
        executeActionForFiles(files, CMAction.getAction(actionVal));
    }

    public static void executeAction(ArrayList<RemoteFile> files, int actionVal)
    {
        executeAction(files, CMAction.getAction(actionVal));
    }

    /**
     * Only ADD_WATCHED_FOLDER does anything; other actions just log. The notification title ends
     * as the message for the last file processed, unless more than one link succeeded, in which
     * case a count summary replaces it. No notification is shown when no title was set.
     */
    public static void executeActionForFiles(ArrayList<File> files, CMAction action)
    {
        int count = 0;
        String title = null;

        for (File file : files)
        {
            log.debug(file + " added " + action);

            switch (action)
            {
            case ADD_WATCHED_FOLDER:
            {
                // In debug mode the addability check is repeated, and rejected folders are skipped
                // without setting any title.
                if (AppSettings.isDebugMode())
                {
                    if (!FolderWatcher.canAddFolderNoThrow(file))
                        continue;
                }

                boolean ok = FolderWatcher.getWatcher().addFolder(file);

                if (ok)
                {
                    count++;
                    title = i18n.tr("{0} is now linked to {1}", file.getName(), GeneralConfig.getBrandName());
                    NativeHelper.refreshFile(file);
                }
                else
                {
                    log.error("added folder " + file.getName() + " failed");
                    title = i18n.tr("Linking folder {0} unsuccessful ", file.getName());
                }
                break;
            }

            default:
                break;
            }
        }

        // Example: linking three folders that all succeed gives "3 folders are now linked to" plus
        // the brand.
        if (count > 1)
            title = i18n.tr("{0} folders are now linked to {1}", count, GeneralConfig.getBrandName());

        if (title != null)
            NotificationManager.notifyUser(WATCHED_TITLE, title);
    }

    /**
     * Dispatches one CMAction over a RemoteFile selection. View, photo, history, share and note
     * actions run only when one file is selected, and they are posted to the UI thread. Inflate,
     * sync and desync call SyncManager for every file. Unlinking counts files so that one summary
     * notification can be shown.
     */
    public static void executeAction(ArrayList<RemoteFile> files, CMAction action)
    {
        // short-circuit the inflate
        boolean[] doReturn = new boolean[1];
        // The one-element array carries the dialog's answer out of the anonymous runnable, because
        // captured locals cannot be reassigned inside it.
        doReturn[0] = false;
        if (action == CMAction.INFLATE)
        {
            // syncExec blocks until the dialog closes, so doReturn is set before the check below
            // reads it. Only an explicit NO cancels; if the display is already disposed, the
            // inflate proceeds without asking.
            ZumoUI.syncExec(new SafeRunnable()
            {
                public void safeRun()
                {
                    if (ZumoUI.getInstance().getDisplay().isDisposed())
                        return;

                    DialogWithDontBother dialog =
                        new DialogWithDontBother(ZumoUI.getInstance(), NotificationType.Inflate, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                    dialog.setTitle(i18n.tr("Download local copy"));
                    dialog.setMessage(i18n.tr("By choosing to download a local copy, you are telling {0} to temporarily download" +
                            " the file for offline use.  Would you like to continue?", GeneralConfig.getBrandName()));
                    int ret = dialog.open();

                    if (ret == SWT.NO)
                    {
                        doReturn[0] = true;
                        return;
                    }
                }
            });
        }

        if (doReturn[0])
            return;

        int count = 0;
        String title = null;
        for (RemoteFile rFile : files)
        {
            log.info("Executing action " + action + ", on file: " + rFile.getName());

            switch (action)
            {
            case VIEW_ONLINE:
                // continue skips to the next file, so with several files selected these
                // single-file actions do nothing.
                if (files.size() != 1)
                    continue;

                ZumoUI.asyncExec(new SafeRunnable()
                {
                    public void safeRun()
                    {
                        URLHelper.viewFile(rFile);
                    }
                });
                break;

            case VIEW_PHOTOS:
                if (files.size() != 1)
                    continue;

                PublicShare publicShare = Share.getPublicShare(rFile.getExplicitShares());

                // Nothing opens when the file has no public share with a photo URL.
                if (publicShare != null && publicShare.hasPhotoUrl())
                {
                    ZumoUI.asyncExec(new SafeRunnable()
                    {
                        public void safeRun()
                        {
                            Program.launch(publicShare.getPhotoUrl());
                        }
                    });
                }
                break;

            case VIEW_HISTORY:
                if (files.size() != 1)
                    continue;

                ZumoUI.asyncExec(new SafeRunnable()
                {
                    public void safeRun()
                    {
                        // History opens only for files, passing history=true to
                        // URLHelper.viewFile; a directory is ignored without any message.
                        if (!rFile.getIsDir())
                        {
                            Map params = new HashMap();
                            params.put("history", "true");
                            URLHelper.viewFile(rFile, params);
                        }
                    }
                });
                break;

            case SHARE:
                if (files.size() != 1)
                    continue;

                ZumoUI.asyncExec(new SafeRunnable()
                {
                    public void safeRun()
                    {
                        if (ZumoUI.getInstance().getDisplay().isDisposed())
                            return;

                        // checkCanShare shows an error and returns false when sharing is not
                        // permitted, so the dialog opens only for shareable files.
                        if (checkCanShare(rFile)) {
                            ShareDialog dialog = new ShareDialog(ZumoUI.getInstance(), rFile);
                            dialog.open();
                        }
                    }
                });
                break;

            case SEND_NOTES:
                if (files.size() != 1)
                    continue;

                ZumoUI.asyncExec(new SafeRunnable()
                {
                    public void safeRun()
                    {
                        if (ZumoUI.getInstance().getDisplay().isDisposed())
                            return;

                        SendNotificationDialog dialog = new SendNotificationDialog(ZumoUI.getInstance(), rFile);
                        dialog.open();
                    }
                });
                break;

            // These tree operations run on the calling thread, once per selected file, with no
            // single-file restriction.
            case INFLATE:
                SyncManager.getInstance().inflateTree(rFile);
                break;

            case SYNC:
                SyncManager.getInstance().syncTree(rFile);
                break;

            case DESYNC:
                SyncManager.getInstance().desyncTree(rFile);
                break;

            // Each unlink sets a per-file title, so a single unlinked folder reports its own name,
            // while two or more are replaced by a count below.
            case REMOVE_WATCHED_FOLDER:
                FolderWatcher.getWatcher().unWatchFolders(rFile);
                count++;
                title = i18n.tr("{0} has been unlinked from {1}", rFile.getName(), GeneralConfig.getBrandName());
                break;

            case NONE:
            default:
                break;
            }
        }

        if (count > 1)
            title = i18n.tr("{0} folders have been unlinked from {1}", count, GeneralConfig.getBrandName());

        if (title != null)
            NotificationManager.notifyUser(WATCHED_TITLE, title);
    }

    public static void executeRemoteAction(RemoteFile remoteFile, int actionVal)
    {
        executeRemoteAction(remoteFile, CMRemoteAction.getAction(actionVal));
    }

    /**
     * Only REVEAL has an effect: a notification naming the file is shown before FileUtility.reveal
     * is called. NONE and OPEN_IN_VDRIVE do nothing.
     */
    public static void executeRemoteAction(RemoteFile file, CMRemoteAction action)
    {
        switch (action)
        {
        case REVEAL:
            notifyOpen(file);
            FileUtility.reveal(file);
            break;
        default:
            break;
        }
    }

    /**
     * The title names the file's type from getTypeName, and the body is the file name.
     */
    protected static void notifyOpen(RemoteFile file)
    {
        String typeName = file.getTypeName();
        String title = i18n.tr("Opening {0}", typeName);
        NotificationManager.notifyUser(title, file.getName());
    }

    /**
     * On Windows, any path of three characters or fewer counts as a root, so "C:\" (length 3) is
     * rejected while "C:\a" (length 4) is not. Elsewhere "/" (length 1) counts as a root, as does
     * any direct child of /Volumes, such as "/Volumes/Disk".
     */
    protected static boolean isRootDrive(File file)
    {
        if (Platform.isWindows())
        {
            // Do not allow adding a linked folder to a drive or root
            return (file.getPath().length() <= 3);
        }
        else
        {
            // Do not allow linked if folder is at root of filesystem
            if (file.getPath().length() <= 1)
                return true;

            File parent = file.getParentFile();
            return (parent.getAbsolutePath().equals("/Volumes") || parent.getAbsolutePath().equals("/Volumes/"));
        }
    }


    protected static boolean checkCanShare(RemoteFile file)
    {
        if (!file.getCanShare())
        {
            ZumoUI.getInstance().showMessage(
                    i18n.tr("The user who shared this {0} with you has chosen not to allow you to share it." +
                            " Please contact the user for permission.", file.getTypeName()),
                            i18n.tr("You do not have permission to share {0}", file.getTypeName()),
                            SWT.ICON_ERROR);
            return false;
        }
        return true;
    }

    /**
     * The three-argument form always builds a non-separator item.
     */
    public static Map createItem(String name, CMAction action, Integer iconId)
    {
        return createItem(name, action, iconId, false);
    }

    /**
     * Hashtable rejects null values, which is why the icon is stored only when given; name and
     * action must therefore be non-null. The action is stored as its ordinal, e.g. SHARE becomes
     * 3.
     */
    public static Map<String, Object> createItem(String name, CMAction action, Integer iconId, boolean isSeparator)
    {
        Map item = new Hashtable();
        item.put(KEY_NAME, name);
        item.put(KEY_ACTION, Integer.valueOf(action.getValue()));
        if (iconId != null)
            item.put(KEY_ICON, iconId);
        if (isSeparator)
            item.put(KEY_TYPE, "-");
        return item;
    }

    /**
     * A submenu entry carries its item list under KEY_SUBMENU. An action ordinal is attached only
     * on Linux, so on other platforms submenu entries have no KEY_ACTION.
     */
    public static Map<String, Object> createSubMenu(String name, CMAction action, List menuItems, Integer iconId)
    {
        Map item = new Hashtable();
        item.put(KEY_NAME, name);
        item.put(KEY_SUBMENU, menuItems);

        if (Platform.isLinux())
            item.put(KEY_ACTION, Integer.valueOf(action.getValue()));
        if (iconId != null)
            item.put(KEY_ICON, iconId);

        return item;
    }

    /**
     * Returns the file's icon index as a string. As a side effect, it opens the setup wizard
     * asynchronously when the file is the welcome text file and the show-on-open setting is on, so
     * an icon query can trigger UI.
     */
    public static String getIconOverlayIndex(RemoteFile file)
    {
        if (UISettings.getShowWizardOnOpen() && file.getName().equals(RemoteFile.WELCOME_TXT))
        {
            ZumoUI.asyncExec(new SafeRunnable()
            {
                public void safeRun()
                {
                    SetupWizard.getWizard().show();
                }
            });
        }

        return Integer.toString(file.getIconIndex());
    }

    /**
     * Every non-empty menu starts with a separator item named "-" whose action is NONE (0).
     */
    private static List initMenu()
    {
        List menuItems = new ArrayList();
        menuItems.add(createItem("-", CMAction.NONE, null, true));
        return menuItems;
    }

    /**
     * Walks from the given path up through its parents. It returns the RemoteFile recorded for the
     * first path registered as a symlink in UserFilePrefs, or null when neither the file nor any
     * ancestor matches.
     */
    protected static RemoteFile getSymlinkParent(File inputFile)
    {
        File file = inputFile;
        while (file != null)
        {
            UserFilePrefs ufp = UserFilePrefs.getUserFilePrefsBySymlink(file.getPath());
            if (ufp != null)
            {
                return RemoteFile.getById(ufp.getFileId());
            }
            file = file.getParentFile();
        }
        return null;
    }

    /**
     * Maps a path under a symlink to the RemoteFile at the same relative position in parentRF's
     * remote tree. It returns null when parentRF has no UserFilePrefs or the path does not contain
     * the symlink path. Example: with symlink "/home/u/link", the file "/home/u/link/a/b.txt"
     * leaves "/a/b.txt". That string goes through getCleanPath, and a leading slash is then
     * dropped before the lookup.
     */
    protected static RemoteFile symlinkChildFileToRemoteFile(RemoteFile parentRF, File file)
    {
        RemoteFile result = null;
        UserFilePrefs ufp = UserFilePrefs.getUserFilePrefs(parentRF.getId());
        if (ufp != null)
        {
            String symlinkPath = ufp.getSymlinkPath();
            // String.replace removes every occurrence of the symlink path. An unchanged string
            // means the path does not contain it, which is how paths outside the symlink are
            // rejected.
            String childPath = file.getPath().replace(symlinkPath, "");
            if (!childPath.equals(file.getPath()))
            {
                String relPath = FileUtility.getCleanPath(childPath);

                if (relPath.indexOf('/') == 0)
                    relPath = relPath.substring(1);

                result = RemoteFile.getByPath(parentRF.getRemotePath(), relPath);
            }
        }
        return result;
    }
}
