/*
 * Shows a modal warning dialog with a caller-supplied title and message, plus a link that opens
 * the account billing page after login. open builds the whole widget tree, shows it and then runs
 * the SWT event loop itself, so it does not return until the dialog is gone. Pressing Ok forces a
 * sync through SyncManager and disposes the shell, which ends that loop. The constructors only
 * store the parent UI and texts; no widgets exist before open is called.
 */
package com.elrador.ui;

import com.elrador.sync.SyncManager;
import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class UpgradeDialog {
  protected static I18n i18n = I18nFactory.getI18n(UpgradeDialog.class, "com.elrador.i18n.Messages");

  protected ZumoUI ui;

  protected Shell shell;
  protected int style;
  protected String title;
  protected String message;

  private final static String UPGRADE = i18n.tr("Click here to upgrade:");
  private final static String UPGRADE_LINK = i18n.tr("Upgrade Account");
  
  public UpgradeDialog(ZumoUI ui) {
    // Empty title and message, so the window shows only the icon, the upgrade prompt and the
    // button.
    this(ui, "", "");
  }

  public UpgradeDialog(ZumoUI ui, String title, String message) {
    this.ui = ui;
    this.title = title;
    this.message = message;
  }

  public void open() {
    // Application-modal and parented to the UI's shell, so other windows of the application are
    // blocked while it is open.
    shell = new Shell(ui.getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.ON_TOP);

    GridLayout gridLayout = new GridLayout();
    gridLayout.marginLeft = 20;
    gridLayout.marginRight = 20;
    gridLayout.marginTop = 10;
    gridLayout.marginBottom = 10;
    gridLayout.verticalSpacing = 16;
    // Two columns: the warning icon on the left, the message-and-link composite on the right.
    gridLayout.numColumns = 2;

    shell.setLayout(gridLayout);
    shell.setText(title);
    ZumoUI.addShellIcon(shell);

    // Warning Icon in the upper left
    Label icon = new Label(shell, SWT.NONE);
    GridData grid = new GridData();
    grid.widthHint = 50;
    grid.verticalAlignment = GridData.BEGINNING;
    grid.horizontalAlignment = GridData.CENTER;
    icon.setLayoutData(grid);

    final Image warningImage = ui.getDisplay().getSystemImage(SWT.ICON_WARNING);
    icon.setImage(warningImage);

    // Composite to contain the message and the upgrade link
    Composite compMessageAndLink = new Composite(shell, SWT.NONE);
    gridLayout = new GridLayout();
    gridLayout.marginWidth = 0;
    gridLayout.marginHeight = 0;
    gridLayout.numColumns = 2;
    compMessageAndLink.setLayout(gridLayout);
    grid = new GridData();
    grid.verticalAlignment = GridData.BEGINNING;
    grid.horizontalAlignment = GridData.FILL;
    grid.grabExcessHorizontalSpace = true;
    compMessageAndLink.setLayoutData(grid);

    // Message label
    Label lblMessage = new Label(compMessageAndLink, SWT.WRAP);
    grid = new GridData();
    grid.grabExcessHorizontalSpace = true;
    grid.widthHint = 350;
    // Spans both inner columns, so the prompt label and link below share the next row; widthHint
    // 350 makes long messages wrap at that width.
    grid.horizontalSpan = 2;
    grid.horizontalAlignment = GridData.FILL;
    lblMessage.setLayoutData(grid);
    lblMessage.setText(message);

    Label link = new Label(compMessageAndLink, SWT.NONE);
    link.setText(UPGRADE);
    
    Link hlink = new Link(compMessageAndLink, SWT.NONE);
    // The anchor tags make the whole text one clickable link; any selection opens the billing
    // page.
    hlink.setText("<A>" + UPGRADE_LINK + "</A>");
    hlink.addListener(SWT.Selection, new Listener() {
       public void handleEvent(Event event) {
         URLHelper.launchPageWithLogin("/settings/billing");
       }
     });

    // Composite that contains the okay button

    Composite compButtons = new Composite(shell, SWT.NONE);
    grid = new GridData();
    // Spans both outer columns, so the button row sits centered under the icon and the message.
    grid.horizontalSpan = 2;
    grid.grabExcessHorizontalSpace = true;
    grid.horizontalAlignment = GridData.CENTER;
    compButtons.setLayoutData(grid);

    gridLayout = new GridLayout();
    gridLayout.makeColumnsEqualWidth = true;
    gridLayout.numColumns = 1;
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    compButtons.setLayout(gridLayout);

    // Okay Button
    Button btnOkay = new Button(compButtons, SWT.PUSH);
    grid = new GridData();
    grid.horizontalAlignment = GridData.CENTER;
    grid.grabExcessHorizontalSpace = true;
    grid.widthHint = 80;
    btnOkay.setLayoutData(grid);
    btnOkay.setText(i18n.tr("Ok"));

    // Event Stuff
    btnOkay.addListener(SWT.Selection, new Listener() {
      @SuppressWarnings("synthetic-access")
      public void handleEvent(Event event) {
        // Only this button forces a sync; closing the window with its trim disposes the shell and
        // ends the loop without calling forceSync.
        SyncManager.getInstance().forceSync();
        shell.dispose();
      }
    });

    // Pressing Enter activates Ok.
    shell.setDefaultButton(btnOkay);

    // pack runs before centerShell so the shell already has its computed size when it is centered.
    shell.pack();
    ZumoUI.centerShell(shell);
    ZumoUI.addShellIcon(shell);

    shell.setVisible(true);
    ZumoUI.forceActive(shell);

    Display display = shell.getDisplay();
    shell.open();

    // Blocks here until the shell is disposed, by the Ok button or by the window being closed.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
  }

  /**
   * Empty; open builds all the widgets itself.
   */
  protected void constructWidget() {
  }

}
