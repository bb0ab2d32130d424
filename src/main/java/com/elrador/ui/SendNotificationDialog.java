/*
 * Builds a modal SWT dialog for sending a message about a remote file or folder to the users it is
 * shared with. The constructor builds all widgets: a checkbox list of recipient emails, all
 * checked at first, a "Select all" control kept in step with that list, a subject prefilled from
 * the file name, and a message box. open() shows the shell and blocks in the SWT event loop until
 * the shell is disposed. The Send button calls sendNotification, which joins the checked
 * addresses, saves a ShareAction tagged with the current offline state, tells the user if offline,
 * and closes the shell.
 */
package com.elrador.ui;

import com.mellavel.share.Share;
import com.mellavel.share.ShareAction;
import com.mellavel.share.UserShare;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.os.Platform;
import com.elrador.remote.ConnectionHandler;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class SendNotificationDialog {
    protected ZumoUI ui;

    protected Shell shell;
    protected RemoteFile file;

    protected Composite sendGroup;
    protected Table toTable;
    protected Text subjectText;
    protected Text messageText;
    /**
     * Holds a Button on macOS or a TableItem elsewhere; setSelectAll checks which one before
     * updating it, and ignores any other widget type.
     */
    protected Widget selectAll;

    public SendNotificationDialog(ZumoUI ui, RemoteFile file) {
        this.ui = ui;
        this.file = file;

        // Widgets are built here, so the shell exists but stays hidden until open() is called.
        constructWidget();
    }

    private void constructWidget() {
        // Parented to the main UI shell and application-modal, so other windows of the application
        // get no input while this dialog is up.
        shell = new Shell(ui.getShell(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.ON_TOP);
        GridLayout gridLayout = new GridLayout();
        shell.setLayout(gridLayout);

        createSendGroup(shell);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // Overrides the FILL alignment from the constructor, so the button composite is centred
        // rather than stretched.
        gd.horizontalAlignment = SWT.CENTER;

        Composite buttonComp = new Composite(shell, SWT.NONE);
        GridLayout buttonGrid = new GridLayout();
        buttonGrid.numColumns = 1;
        buttonComp.setLayoutData(gd);
        buttonComp.setLayout(buttonGrid);

        Button send = new Button(buttonComp, SWT.PUSH);
        send.setText("Send");
        send.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        send.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                sendNotification();
            }
        });

        // Packing first gives the shell its final size, so centring uses the real dimensions.
        shell.pack();
        ZumoUI.centerShell(shell);
    }

    private void createSendGroup(Composite mainComp) {
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        sendGroup = new Composite(mainComp, SWT.NONE);
        sendGroup.setLayoutData(gd);
        FormLayout fl = new FormLayout();
        sendGroup.setLayout(fl);

        Composite render = new Composite(sendGroup, SWT.NONE);
        GridLayout secondLayout = new GridLayout();
        secondLayout.numColumns = 2;
        FormData fd = new FormData();
        fd.left = new FormAttachment(0, 0);
        fd.top = new FormAttachment(0, 0);
        // Fixes the form area at 370 pixels wide; the second grid column, filled horizontally,
        // takes what the label column leaves.
        fd.width = 370;
        render.setLayoutData(fd);
        render.setLayout(secondLayout);

        // empty cell to the left of the "Select all" control
        new Label(render, SWT.NONE);

        // On macOS "Select all" is a check Button; elsewhere it is a one-row check Table styled to
        // look like a plain checkbox. Both start checked because every recipient row starts
        // checked.
        if (Platform.isMacOS()) {
            final Button selectAllButton = new Button(render, SWT.CHECK | SWT.LEFT);
            GridData checkGD = new GridData();
            checkGD.horizontalIndent = 7;
            selectAllButton.setLayoutData(checkGD);
            selectAllButton.setText(" Select all");
            selectAllButton.setSelection(true);

            selectAllButton.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    // Copies the control's state to every recipient row, so clicking it checks or
                    // unchecks all of them.
                    TableItem items[] = toTable.getItems();

                    for (TableItem tableItem : items) {
                        tableItem.setChecked(selectAllButton.getSelection());
                    }
                }
            });
            selectAll = selectAllButton;
        } else {
            final Table checkAllTable = new Table(render, SWT.CHECK);
            // Matching the parent background hides the table's own background, so the row reads
            // like a label.
            checkAllTable.setBackground(render.getBackground());

            GridData checkGD = new GridData(GridData.FILL_HORIZONTAL);
            checkGD.heightHint = 0;
            checkGD.horizontalIndent = 2;
            checkAllTable.setLayoutData(checkGD);

            final TableItem selectAllTableItem = new TableItem(checkAllTable, SWT.NONE);
            selectAllTableItem.setText("Select all");
            selectAllTableItem.setChecked(true);

            checkAllTable.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event e) {
                    TableItem items[] = toTable.getItems();

                    for (TableItem tableItem : items) {
                        // Reads the item's checked state rather than the event, so a click that
                        // only selects the row reapplies the current state and changes nothing.
                        tableItem.setChecked(selectAllTableItem.getChecked());
                    }
                }
            });

            checkAllTable.addListener(SWT.EraseItem, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // Clearing these bits stops SWT from painting native hover and selection
                    // highlights on the row.
                    event.detail &= ~SWT.HOT; // dont draw hover
                    event.detail &= ~SWT.SELECTED; // dont draw selection
                }
            });
            selectAll = selectAllTableItem;
        }

        Label toLabel = new Label(render, SWT.LEFT);
        toLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        toLabel.setText("To:");

        toTable = new Table(render, SWT.BORDER | SWT.CHECK | SWT.V_SCROLL | SWT.H_SCROLL);
        GridData toTableData = new GridData(GridData.FILL_HORIZONTAL);
        toTableData.heightHint = 75;
        toTable.setLayoutData(toTableData);

        // One row per user share that is not hidden, showing the user's email; this row text is
        // later used as-is as a recipient address.
        for (UserShare share : Share.getUserShares(file.getShares())) {

            if (!share.hide()) {
                TableItem tableItem = new TableItem(toTable, SWT.NONE);
                tableItem.setText(share.getUser().getEmail());
                tableItem.setChecked(true);
            }
        }

        toTable.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                // Recomputed after every click so the select-all control mirrors the list. For
                // example, with three rows, unchecking one sets allChecked to false and clears
                // select-all. An empty table leaves it true.
                boolean allChecked = true;

                TableItem[] items = toTable.getItems();

                for (TableItem tableItem : items) {
                    if (!tableItem.getChecked()) {
                        allChecked = false;
                        break;
                    }
                }

                setSelectAll(allChecked);
            }
        });

        Label subjectLabel = new Label(render, SWT.LEFT);
        subjectLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        subjectLabel.setText("Subject:");

        subjectText = new Text(render, SWT.BORDER);

        // The subject prefix depends on whether the file is a directory; the user can still edit
        // the whole subject.
        String prepend = (file.getIsDir()) ? UserShare.noteSubjectFolder : UserShare.noteSubjectFile;
        subjectText.setText( prepend + file.getName());

        subjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label messageLabel = new Label(render, SWT.NONE);
        messageLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING));
        messageLabel.setText("Message:");

        messageText = new Text(render, SWT.WRAP | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData toTextData = new GridData(GridData.FILL_HORIZONTAL);
        toTextData.heightHint = 60;
        messageText.setLayoutData(toTextData);

        render.setFocus();

        sendGroup.layout();
        sendGroup.pack();
    }

    public void open() {
        shell.open();
        shell.setVisible(true);

        // The title and icon are set after the shell is opened.
        String windowTitle = "ZumoDrive - Send message about " + file.getName();
        shell.setText(windowTitle);
        ZumoUI.addShellIcon(shell);

        ZumoUI.forceActive(shell);

        Display display = shell.getDisplay();

        // The standard SWT loop keeps this call blocked until the shell is disposed, either by
        // sendNotification closing it or by the window's close button.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private void sendNotification() {
        TableItem[] items;

        // Checked addresses are joined with commas and no spaces, with no leading comma before the
        // first. For example, a and b checked with c unchecked gives "a,b". If nothing is checked
        // the string stays empty and the action is still built and saved.
        String recipients = "";
        items = toTable.getItems();

        for (TableItem tableItem : items) {
            if (tableItem.getChecked()) {
                if (recipients.equals("")) {
                    recipients += tableItem.getText();
                } else {
                    recipients += "," + tableItem.getText();
                }
            }
        }

        // Offline state is read once and used both in the ShareAction and for the notice below, so
        // the two agree.
        boolean offline = ConnectionHandler.isOffline();

        ShareAction shareAttempt = new ShareAction(ShareAction.SHARE_OP.SEND_NOTIFICATION, file.getId(), subjectText.getText(), messageText.getText(), recipients, offline);
        shareAttempt.save();

        // The action is saved in both cases; only the offline case tells the user that delivery
        // waits for a connection.
        if (offline) {
            NotificationManager.infoDialogOrNotify(
                    NotificationType.Notification,
                    "Message sent - Offline",
                    "The message you specified for " + file.getName() + " will be sent the next time you connect to the internet"
            );
        }

        // Closing disposes the shell, which ends the event loop in open().
        shell.close();
    }

    /**
     * Called from the recipient table's listener to reflect whether all rows are checked without
     * firing the select-all handlers.
     */
    private void setSelectAll(boolean isChecked) {
        if (selectAll instanceof Button) {
            ((Button) selectAll).setSelection(isChecked);
        } else if (selectAll instanceof TableItem) {
            ((TableItem) selectAll).setChecked(isChecked);
        }
    }
}
