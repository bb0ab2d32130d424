/*
 * Builds and drives an SWT dialog with tabs for one remote file: a public link tab, a tab listing
 * the users the file is shared with, and an embed-code tab that is added only when the file
 * reports itself embeddable. The constructor builds every widget through constructWidget, and open
 * fills them from server state via refreshUI and refreshShareInfo before showing the shell. Button
 * and menu handlers call toggleLink, removeShares and changePermission, which talk to the server
 * and then refresh the affected widgets. The file reference is reloaded on each refresh, and the
 * shell is disposed when the reload returns null. Table rows map back to parentShares and
 * explicitShares through a row index stored on each table item.
 */
package com.elrador.ui;

import com.mellavel.share.PublicShare;
import com.mellavel.share.Share;
import com.mellavel.share.User;
import com.mellavel.share.UserShare;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.os.Platform;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.util.URLHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * A class for controlling the files and contacts available for sharing.
 */
public class ShareDialog {

    /**
     * Shared by all instances and used for every user-visible string; {0} and {1} placeholders are
     * filled from the extra arguments in order.
     */
    protected static I18n i18n = I18nFactory.getI18n(ShareDialog.class, "com.elrador.i18n.Messages");

    /// The current UI
    protected ZumoUI ui;

    /// Used to set the clipboard text - the "copy to clipboard" button
    protected Clipboard clipboard;

    /// The current file shown in the dialog.
    protected RemoteFile file;

    /// The dialog shell.
    protected Shell shell;

    /// The "get link" tabs.
    protected TabFolder tabFolder;
    /**
     * The tab selection listener compares these tab items by identity to choose which widget gets
     * focus; embedPage stays null when the file is not embeddable, because constructEmbedPage is
     * skipped then.
     */
    protected TabItem linkPage;
    protected TabItem shareInfoPage;
    protected TabItem embedPage;

    /// The composite widget for the page
    protected Composite linkGroup; protected Label linkStatus; // status label
    /**
     * Its label ("Get Link" or "Disable Link") is set in refreshUI, not at construction, so it
     * reflects the reloaded public share.
     */
    protected Button linkButton;
    protected Text  linkText;
    protected Button linkCopyButton;
    protected Label photoDesc;      // photo album's link is only visible when the public share has one
    protected Text  photoText;
    protected Button photoCopyButton;

    protected Composite shareInfoGroup;
    protected Table     shareTable; ///< The table showing current shares
    /**
     * Both lists are replaced on each refreshShareInfo. Table row indices count every parentShares
     * entry first and then every explicitShares entry, including entries hidden from the table.
     */
    protected List<UserShare> explicitShares; ///< List of explicit shares
    protected List<UserShare> parentShares;   ///< List of inherited shares
    protected Button removeButton;
    /**
     * The items are created once in constructShareInfoPage; showPermMenu only changes which items
     * are enabled before showing it.
     */
    protected Menu permMenu;                ///< Pop-up menu for changing permissions
    protected List<MenuItem> permMenuItems; ///< Pop-up menu items

    /**
     * Background applied to every other displayed row in addSharesToTable.
     */
    private Color blueColor;

    /**
     * Static, so the image is loaded and registered with the UI by the first dialog only; if
     * loading returns null, rows are drawn without the privilege marker.
     */
    private static Image doubleTriangle = null;

    /**
     * Set by showPermMenu when the permission menu opens and read by changePermission when an item
     * is picked, so the chosen level applies to the row the menu was opened on.
     */
    private TableItem selectedItem;
    private UserShare selectedShare;

    /// The embed page.
    protected Composite embedGroup; protected Label embedStatus; // status label
    protected Button embedButton;
    protected Text   embedText;
    protected Button embedCopyButton;

    private static Log log = LogFactory.getLog(ShareDialog.class);
    
    /**
     * Constructs a new share dialog for the specified file.
     */
    public ShareDialog(ZumoUI ui, RemoteFile file) {
        this.ui = ui;
        this.file = file;
        clipboard = new Clipboard(ui.getDisplay());
        // Start empty so findShare and addSharesToTable have lists to work on before the first
        // refreshShareInfo replaces them.
        explicitShares = new ArrayList<UserShare>();
        parentShares = new ArrayList<UserShare>();
        if (doubleTriangle == null) {
            doubleTriangle = ui.getImage("double_triangle.png");
            if (doubleTriangle != null)
                ui.registerResource(doubleTriangle);
        }
        // Widgets exist after this call but hold no server data until open runs the refresh
        // methods.
        constructWidget();
    }

    /// Open the share dialog.
    public void open() {
        // refreshUI fills the link and embed tabs and refreshShareInfo fills the table; each
        // reloads the file and may dispose the shell if the file is gone.
        refreshUI();
        refreshShareInfo();
        ZumoUI.centerShell(shell);
        ZumoUI.addShellIcon(shell);
        shell.open();
        shell.setVisible(true);
        ZumoUI.forceActive(shell);
    }

    /**
     * Enable or disable the public link for this file.
     */
    protected synchronized void toggleLink(String itemType) {
        // The link and the embed code both come from the same public share, so either tab's button
        // flips that one share; itemType only changes the wording of prompts and errors.
        boolean isLinkEnabled = (Share.getPublicShare(file.getExplicitShares()) != null);
        ServerAPI serverAPI = ServerAPI.getInstance();
        try {
            // Enabling needs no confirmation; disabling asks first because the message warns that
            // a new link is generated if it is enabled again.
            if (!isLinkEnabled) {
                serverAPI.createPublicShare(file);
            } else {
                String message = i18n.tr("Disabling this {0} will permanently prevent access to the {1}. ", itemType, file.getTypeName());
                        message += i18n.tr("A new {0} will be generated if this is enabled again.\n\n", itemType);
                        message += i18n.tr("Ok to disable the {0} to {1}?", itemType, file.getName());

                int result = ui.showMessage(shell, message,
                                            i18n.tr("Disable {0}",itemType),
                                            SWT.ICON_QUESTION | SWT.YES | SWT.NO);
                // Any answer other than Yes leaves the share untouched, and the method still falls
                // through to refreshUI.
                if (result == SWT.YES) {
                    serverAPI.removePublicShare(file);
                }
            }
        } catch (ServerOfflineException e) {
            // An offline server is reported to the user without logging; other server errors are
            // shown and also logged.
            ui.showMessage(i18n.tr("Could not connect to {0} server, please make sure you are connected to the internet", GeneralConfig.getBrandName()));
        } catch (RemoteServerException e) {
            ui.showMessage(i18n.tr("Error while getting {0} to the file. Please try again later.", itemType));
            log.error("Could not get link", e);
        }
        // Runs after success, cancel or error alike, so the widgets show the reloaded server state
        // rather than what was attempted.
        refreshUI();
    }

    /// Refresh the dialog's UI
    protected void refreshUI() {
        // reload supplies a fresh copy of the file; a null result closes the dialog and leaves
        // every widget as it was.
        file = file.reload();
        if (file == null) {
            shell.dispose();
            return;
        }

        PublicShare publicShare = Share.getPublicShare(file.getExplicitShares());
        boolean isLinkEnabled = publicShare != null;
        // Photo fields appear only when a public share exists and its photo URL has at least one
        // character; a link with a zero-length photo URL keeps the photo row hidden.
        boolean isPhotoEnabled = isLinkEnabled && publicShare.getPhotoUrl().length() > 0;

        // Without a link the text box holds instructions instead of a URL and its copy button is
        // hidden, so that button only copies real links.
        linkText.setEnabled(isLinkEnabled);
        linkCopyButton.setVisible(isLinkEnabled);
        linkText.setText(isLinkEnabled ? publicShare.getURL() : i18n.tr("Click Get Link to enable link to this {0}", file.getTypeName()));
        linkButton.setText(isLinkEnabled ? i18n.tr("Disable Link") : i18n.tr("Get Link"));
        // While the file is not yet on the server the status label explains why and Get Link is
        // disabled, whatever the link state.
        if (!file.isOnServer()) {
            ZumoUI.showControl(linkStatus, true);
            String objectName = file.getIsDir() ? i18n.tr("folder") : i18n.tr("file");
            linkStatus.setText(i18n.tr("You will be able to get a link once this {0} has finished uploading. Try the \"shared {0}\" option in the meanwhile", objectName));
            linkButton.setEnabled(false);
        }
        photoText.setVisible(isPhotoEnabled);
        photoDesc.setVisible(isPhotoEnabled);
        photoCopyButton.setVisible(isPhotoEnabled);
        if (isPhotoEnabled) {
            photoText.setText(publicShare.getPhotoUrl());
        }
        // Re-lays out the page so the changed texts and visibility take effect in the grid.
        linkGroup.layout();      // update layout
        
        // The same check guards construction of the embed widgets, which are null when it fails.
        if (file.getEmbeddable()) { // only allow embed for files that support it
            embedText.setEnabled(isLinkEnabled);
            embedText.setText(isLinkEnabled ? publicShare.getEmbedCode() : i18n.tr("Click Get Embed Code to enable embedding of this {0}", file.getTypeName()));
            embedButton.setText(isLinkEnabled ? i18n.tr("Disable Embed Access") : i18n.tr("Get Embed Code"));
            embedGroup.layout();
            if (!file.isOnServer()) {
                ZumoUI.showControl(embedStatus, true);
                embedStatus.setText(i18n.tr("This item is not on the server, cannot get link"));
                embedButton.setEnabled(false);
            }
        }
    }

    ///Get the current list of shares and display them in the table.
    public void refreshShareInfo()
    {
        // Returns when the share tab was never built.
        if (shareInfoPage == null)
            return;
        // The table is cleared before the reload, so if the file is gone the dialog closes with an
        // empty table.
        shareTable.removeAll();
        //refresh the file information
        file = file.reload();
        if (file == null) { //probably means the file has been deleted so close the dialog
            shell.dispose();
            return;
        }
        //get the list of shares and added them to the table
        parentShares = Share.getUserShares(file.getShares(true));
        // Inherited rows are added first with row indices from 0, and explicit rows follow from
        // parentShares.size(); findShare depends on this order.
        addSharesToTable(parentShares, true);
        explicitShares = Share.getUserShares(file.getExplicitShares());
        addSharesToTable(explicitShares, false);
        // show the permission menu when the privilege column is clicked
        shareTable.addListener(SWT.MouseDown, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                Point p = new Point(event.x, event.y);
                TableItem item = shareTable.getItem(p);
                if (item == null)
                    return;
                if (!item.getBounds(1).contains(p))
                    return;

                // The item data is the combined-list index stored by addSharesToTable; findShare
                // with ignoreParent returns null for inherited rows, so those never open the menu.
                int row = (Integer) item.getData();
                UserShare share = findShare(row, true);
                if (share == null)
                    return;

                showPermMenu(item, share);
            }
        });
    }

    // Populate a list of shares to the table
    protected void addSharesToTable(List<UserShare> shares, boolean hidden)
    {
        // Alternates the background only across displayed rows, so skipped hidden shares do not
        // break the stripes; it restarts for each list added.
        boolean odd = false;
        // The row counter grows for every share, even skipped ones, so each stored index matches
        // the share's position in the combined list. Example: with 3 parent shares where the
        // second is hidden, rows 0 and 2 are shown and the first explicit share gets index 3.
        int row = hidden ? 0 : parentShares.size();
        for (UserShare s : shares) {
            // Skip the hidden shares
            if (!s.hide()) {
                TableItem item = new TableItem(shareTable, SWT.NONE);
                // This Integer is what findShare decodes later when editing or removing a row.
                item.setData(new Integer(row));//this will be used to get the share when deleting or editing permissions
                item.setText(0, s.getUser().getNameAndEmail());
                item.setImage(0, null);
                item.setText(1, s.getLevel().getName());
                // The marker shows on editable explicit rows, the only rows where the permission
                // menu can open; inherited rows never get it.
                if (s.canEdit() && doubleTriangle != null && !hidden)
                    item.setImage(1, doubleTriangle);
                if (odd)
                    item.setBackground(blueColor);
                odd = !odd;
            }
            row++;
        } // end for
    }

    // The listener for the permission menu items
    protected void changePermission(Share.Level level)
    {
        // Does nothing unless showPermMenu has recorded a selection, or when the picked level is
        // already the share's level.
        if (selectedShare == null || selectedItem == null ||
             level == selectedShare.getLevel())
            return;

        User u = selectedShare.getUser();
        // Applies the change by creating the user share again for the same user at the new level
        // number, carrying over its require-signin and allow-share flags.
        Share.createUserShares(file, u.getUniqueName(), level.getNumber(), selectedShare.isRequireSignin(), selectedShare.isAllowShare(), null, null);
        // Only the privilege cell is updated in place; the table is not rebuilt from the server
        // here.
        selectedItem.setText(1, level.getName());
        NotificationManager.notifyUser(i18n.tr("Permissions updated"),
                                       i18n.tr("{0} now has {1} privileges on {2}", u.getName(), level.getName(), file.getName()));
    }

    // Check if a given share can be editted
    protected boolean canEditShare(int row) {
        // Inherited rows always give false, since findShare with ignoreParent returns null for
        // them.
        UserShare s = findShare(row, true);
        return s != null ? s.canEdit() : false;
    }

    // Find a data structure describing the serverside representation of a share
    protected UserShare findShare(int row) {
        // Unlike canEditShare this lookup includes inherited shares, so removeShares can map any
        // selected row.
        return findShare(row, false);
    }

    // Find a data structure describing the serverside representation of a share. Can ignore parent shares.
    protected UserShare findShare(int row, boolean ignoreParent) {
        // Indices below parentShares.size() are inherited shares; the rest are offset into
        // explicitShares. Example with 2 inherited shares: row 1 gives parentShares[1] and row 4
        // gives explicitShares[2]. An index past both lists makes List.get throw
        // IndexOutOfBoundsException.
        if (row < parentShares.size()) {
            if (ignoreParent)
                return null;
            return parentShares.get(row);
        }
        row -= parentShares.size();
        return explicitShares.get(row);
    }

    // Display the permission menu at position of the specified share in the GUI
    protected void showPermMenu(TableItem item, Share share)
    {
        if (!share.canEdit())
            return;

        // Calculate position to show menu
        Rectangle itemRect = item.getBounds(1);
        Rectangle tableRect = shareTable.getBounds();
        Rectangle shellRect = shell.getBounds();
        int x = itemRect.x + tableRect.x + shellRect.x;
        int y = itemRect.y + tableRect.y + shellRect.y + shareTable.getHeaderHeight() + 10;

        // All items are disabled first, then only the levels returned by getAvailableLevels are
        // re-enabled, matched by identity against the Level stored as item data.
        for (MenuItem mi : permMenuItems)
            mi.setEnabled(false);

        // Enable the appropriate levels
        List<Share.Level> levels = Share.getAvailableLevels(file);
        for (Share.Level level : levels) {
            MenuItem mi = null;
            for (MenuItem tmp : permMenuItems) {
                Share.Level l = (Share.Level) tmp.getData();
                if (l == level) {
                    mi = tmp;
                    break;
                }
            }
            mi.setEnabled(true);
        }

        permMenu.setLocation(x, y);
        permMenu.setVisible(true);

        // Recorded for changePermission, which runs when a menu item is chosen.
        this.selectedShare = (UserShare) share;
        this.selectedItem = item;
    }

    // Removes the selected shares
    protected void removeShares() {
        // Each selected table position is turned into a share through its stored row index,
        // including inherited rows.
        List<UserShare> shares = new ArrayList<UserShare>();
        int[] selectedShares = shareTable.getSelectionIndices();
        for (int row : selectedShares)
            shares.add(findShare((Integer) shareTable.getItem(row).getData()));

        // Prompt for removal
        String title = i18n.tr("Stop sharing file");
        String msg = "";

        // With exactly one share the prompt names the user; otherwise it uses a generic message.
        if (shares.size() == 1)
            msg = i18n.tr("Are you sure you want to stop sharing {0} with {1}?", file.getName(),
                          shares.get(0).getUser().getName());
        else
            msg += i18n.tr("Are you sure you want to stop sharing {0} with these users?", file.getName());

        int answer = ui.showMessage(shell, msg, title, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        // After removal the table is rebuilt from the server, which also resets the row indices.
        if (answer == SWT.YES) {
            Share.removeShares(file, shares);
            refreshShareInfo();
        }
    }

    /// Constructs the dialog widget.
    protected void constructWidget() {
        int style = SWT.DIALOG_TRIM;
        // The dialog stays on top of other windows except on Linux.
        if (!Platform.isLinux())
            style |= SWT.ON_TOP;
        shell = new Shell(ui.getShell(), style);
        shell.setText(i18n.tr("{0} - Share - {1}",GeneralConfig.getBrandName(),file.getName()));
        // Starting size; tabFolder.pack later sizes the tabs to their contents.
        shell.setSize(430,300);
        {
            GridLayout layout = new GridLayout();
            layout.marginBottom = 10;
            layout.marginTop = 10;
            layout.marginRight = 10;
            layout.marginLeft = 10;
            shell.setLayout(layout);
        }

        // tabs
        tabFolder = new TabFolder(shell, SWT.TOP);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
        {
            GridLayout layout = new GridLayout();
            layout.numColumns = 1;
            layout.marginBottom = 10;
            layout.marginTop = 10;
            layout.marginRight = 10;
            layout.marginLeft = 10;
            tabFolder.setLayout(layout);
        }
        // Switching tabs moves focus to that tab's main control: the text box when it is enabled,
        // otherwise the button.
        tabFolder.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                int tabIndex = tabFolder.getSelectionIndex();
                // -1 means no tab is selected, so there is nothing to focus.
                if (tabIndex == -1)
                    return;

                TabItem tabItem = tabFolder.getItem(tabIndex);
                if (tabItem == linkPage) {
                    if (linkText.isEnabled())
                        linkText.setFocus();
                    else
                        linkButton.setFocus();
                } else if (tabItem == shareInfoPage) {
                    shareTable.setFocus();
                } else if (tabItem == embedPage) {
                    if (embedText.isEnabled())
                        embedText.setFocus();
                    else
                        embedButton.setFocus();
                }
            }
        });

        // Construction order sets the tab order: Link, Shared, then Embed when embeddable.
        constructLinkPage();
        constructShareInfoPage();
        if (file.getEmbeddable()) // only allow if the file's backup is allowed to embed.
            constructEmbedPage();
        tabFolder.pack();

        // Keep the Escape key from closing the dialog.
        shell.addListener(SWT.Traverse, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Setting doit to false cancels the Escape traversal, which would otherwise close
                // the shell.
                if (event.detail == SWT.TRAVERSE_ESCAPE)
                    event.doit = false;
            }
        });
    }

    /// Constructs the "get link" tab.
    protected void constructLinkPage() {
        linkPage = new TabItem(tabFolder, SWT.NONE);
        linkPage.setText(i18n.tr("Link"));
        linkPage.setImage(ZumoUI.getImage(ui.getDisplay(), "icons/share/link.png"));

        linkGroup = new Composite(tabFolder,SWT.NONE);
        linkGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        linkGroup.setLayout(new GridLayout());
        linkPage.setControl(linkGroup);

        // status label, hidden until needed
        linkStatus = new Label(linkGroup, SWT.WRAP | SWT.LEFT);
        GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        // exclude keeps the hidden label out of the grid so it takes no space until refreshUI
        // shows it.
        data.exclude = true;
        linkStatus.setLayoutData(data);
        linkStatus.setVisible(false);

        // get link button
        linkButton = new Button(linkGroup,SWT.PUSH);
        linkButton.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
        // Text and enabled state are set in refreshUI; a click flips the public share through
        // toggleLink.
        linkButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                toggleLink(i18n.tr("link"));
            }
        });

        // label
        Label label = new Label(linkGroup, SWT.NONE);
        label.setText(i18n.tr("Link to this {0}:", file.getTypeName()));

        // text box for link
        linkText = new Text(linkGroup, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        linkText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        linkCopyButton = new Button(linkGroup,SWT.PUSH);
        linkCopyButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        linkCopyButton.setText(i18n.tr("Copy to clipboard"));
        linkCopyButton.addListener(SWT.Selection,new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                String text = linkText.getText();
                // Copies the box's current content as plain text; an empty box leaves the
                // clipboard unchanged.
                if (text.length() > 0)
                    clipboard.setContents(new String[]{text}, new Transfer[]{TextTransfer.getInstance()});
            }
        });

        // photo album link
        photoDesc = new Label(linkGroup, SWT.NONE);
        photoDesc.setText(i18n.tr("Link to the photo album:"));
        data = new GridData(GridData.FILL_HORIZONTAL);
        // Adds a 16-pixel gap between the link row and the photo album row.
        data.verticalIndent = 16;
        photoDesc.setLayoutData(data);

        // text box for link to photo album
        photoText = new Text(linkGroup, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
        photoText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        photoCopyButton = new Button(linkGroup,SWT.PUSH);
        photoCopyButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        photoCopyButton.setText(i18n.tr("Copy to clipboard"));
        photoCopyButton.addListener(SWT.Selection,new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                String text = photoText.getText();
                if (text.length() > 0)
                    clipboard.setContents(new String[]{text}, new Transfer[]{TextTransfer.getInstance()});
            }
        });

        linkGroup.pack();
    }

    /// Constructs the "share info" tab.
    protected void constructShareInfoPage() {
        shareInfoPage = new TabItem(tabFolder, SWT.NONE);
        shareInfoPage.setText(i18n.tr("Shared {0}", file.getTypeName()));
        shareInfoPage.setImage(ZumoUI.getImage(ui.getDisplay(), "icons/share/share.png"));

        shareInfoGroup = new Composite(tabFolder,SWT.NONE);
        shareInfoGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        shareInfoGroup.setLayout(new GridLayout());
        shareInfoPage.setControl(shareInfoGroup);


        // FAQ
        Link link = new Link(shareInfoGroup, SWT.NONE);
        link.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
        link.setText("<a>"+i18n.tr("What is a Shared {0}?", file.getTypeName())+"</a>");
        link.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                URLHelper.launchPageWithLogin("/faq#18");
            }
        });

        // table
        GridData data = new GridData(GridData.FILL_BOTH);
        // Keeps at least 120 pixels for the table when the dialog is small.
        data.minimumHeight = 120;
        shareTable = new Table(shareInfoGroup, SWT.FULL_SELECTION | SWT.MULTI);
        shareTable.setHeaderVisible(true);
        shareTable.setLayoutData(data);
        // insert a new column
        TableColumn userName = new TableColumn (shareTable, SWT.BORDER);
        userName.setText(i18n.tr("User"));
        userName.setMoveable(true);
        userName.setResizable(true);
        userName.setWidth(200);
        TableColumn permission = new TableColumn (shareTable, SWT.BORDER);
        permission.setText(i18n.tr("Privilege"));
        permission.setMoveable(true);
        permission.setResizable(true);
        permission.setWidth(120);
        // register a new listener
        shareTable.setSortColumn(userName);
        // Remove User is enabled when at least one selected row passes canEditShare.
        shareTable.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {}
            public void widgetSelected(SelectionEvent e) {
                int[] indices = shareTable.getSelectionIndices();
                boolean showRemoveButton = false;
                for (int i : indices)
                    if (canEditShare(i)) {
                        showRemoveButton = true;
                    }
                removeButton.setEnabled(showRemoveButton);
            }
        });

        // Right click Menu here, fill in the permission later
        permMenu = new Menu(shell, SWT.POP_UP);
        permMenuItems = new ArrayList<MenuItem>(2);
        for (final Share.Level level : Share.Level.values()) {
            if (level == Share.Level.OWNER || level == Share.Level.HIDE || level == Share.Level.READ)
                continue;
            MenuItem item = new MenuItem(permMenu, SWT.PUSH);
            String text = level.getName();
            // An ampersand is doubled so SWT shows it literally instead of treating it as a
            // mnemonic marker.
            item.setText(text.replaceAll("\\&", "&&"));
            item.addListener(SWT.Selection,new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    changePermission(level);
                }
            });
            // showPermMenu reads this Level back to match items against the available levels.
            item.setData(level);
            permMenuItems.add(item);
        } // end for

        // The Add User/Remove User Buttons at the bottom
        Composite buttonGroup = new Composite(shareInfoGroup,SWT.NONE);
        GridLayout layout = new GridLayout ();
        layout.numColumns = 3;
        layout.horizontalSpacing = 2;
        data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.horizontalAlignment = SWT.FILL;
        buttonGroup.setLayout(layout);
        buttonGroup.setLayoutData(data);

        Button addUserButton = new Button(buttonGroup,SWT.PUSH);
        addUserButton.setText(i18n.tr("Add User"));
        addUserButton.setImage(ui.getImage("icons/share/add_user.png"));
        addUserButton.setToolTipText(i18n.tr("Adding a user to the shared {0}", file.getTypeName()));
        addUserButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // The table is refreshed once open returns, to show any share the new dialog
                // created.
                new CreateShareDialog(ui,file).open();
                refreshShareInfo();
            }
        });

        removeButton = new Button(buttonGroup,SWT.PUSH);
        removeButton.setText(i18n.tr("Remove User"));
        removeButton.setImage(ui.getImage("icons/share/remove_user.png"));
        removeButton.setToolTipText(i18n.tr("Remove selected user from the shared {0}", file.getTypeName()));
        // Stays disabled until a selection includes an editable share.
        removeButton.setEnabled(false);
        removeButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                removeShares();
            }
        });
    }

    /// Constructs the "embed link" tab.
    protected void constructEmbedPage() {
        embedPage = new TabItem(tabFolder, SWT.NONE);
        embedPage.setText(i18n.tr("Embed"));
        embedPage.setImage(ZumoUI.getImage(ui.getDisplay(), "icons/share/embed.png"));

        embedGroup = new Composite(tabFolder,SWT.NONE);
        embedGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        embedGroup.setLayout(new GridLayout());
        embedPage.setControl(embedGroup);

        // status label, hidden until needed
        embedStatus = new Label(embedGroup, SWT.LEFT);
        GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER);
        data.exclude = true;
        embedStatus.setLayoutData(data);
        embedStatus.setVisible(false);

        // get code button
        embedButton = new Button(embedGroup,SWT.PUSH);
        embedButton.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));
        embedButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Uses the same toggleLink as the link tab, so enabling embed access also enables
                // the public link.
                toggleLink(i18n.tr("embed code"));
            }
        });

        // label
        Label label = new Label(embedGroup, SWT.NONE);
        label.setText(i18n.tr("Embed code:"));

        // text box for code
        embedText = new Text(embedGroup, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.LEFT);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.heightHint = 100;
        embedText.setLayoutData(data);

        embedCopyButton = new Button(embedGroup,SWT.PUSH);
        embedCopyButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        embedCopyButton.setText(i18n.tr("Copy to clipboard"));
        embedCopyButton.addListener(SWT.Selection,new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Same copy logic as the link tab: non-empty content is placed on the clipboard as
                // plain text.
                String text = embedText.getText();
                if (text.length() > 0)
                    clipboard.setContents(new String[]{text}, new Transfer[]{TextTransfer.getInstance()});
            }
        });
    }
}
