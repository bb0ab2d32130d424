/*
 * Asks the user what to do when the storage root oldRoot can no longer be reached: retry, or go on
 * with newRoot, with an option to make that change permanent. open() builds a new modal dialog and
 * runs the event loop until a button disposes it. It then returns SWT.RETRY or SWT.OK, and the
 * checkbox state is read afterwards through getChangePermanently().
 */
package com.elrador.ui;

import com.elrador.swt.SafeListener;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class CacheMissingDialog {
  protected static I18n i18n = I18nFactory.getI18n(
      DialogWithDontBother.class, "com.elrador.i18n.Messages");

  private File oldRoot;
  private File newRoot;

  /**
   * Mirrors the checkbox and outlives the shell, so it can be read after open() returns.
   */
  private boolean change = false;
  private Shell shell;
  /**
   * Defaults to RETRY, so closing the dialog from its title bar returns RETRY.
   */
  private int retVal = SWT.RETRY;
  private Button buttonChange;

  public CacheMissingDialog(File oldRoot, File newRoot) {
    this.oldRoot = oldRoot;
    this.newRoot = newRoot;
  }

  public int open() {
    ZumoUI ui = ZumoUI.getInstance();

    GridLayout layout = new GridLayout();
    layout.marginLeft = 20;
    layout.marginRight = 20;
    layout.marginTop = 10;
    layout.marginBottom = 10;
    layout.verticalSpacing = 16;
    // The grid has two columns. The icon spans two rows, which puts the text and then the checkbox
    // in the second column; the button panel spans both.
    layout.numColumns = 2;

    shell = new Shell(ui.getShell(), SWT.DIALOG_TRIM | SWT.ON_TOP | SWT.APPLICATION_MODAL);
    shell.setLayout(layout);
    shell.setText(i18n.tr("Error accessing local storage drive"));
    ZumoUI.addShellIcon(shell);

    Label iconLabel = new Label(shell, SWT.NONE);
    GridData iconGD = new GridData();
    iconGD.widthHint = 50;
    iconGD.verticalSpan = 2;
    iconGD.verticalAlignment = GridData.BEGINNING;
    iconGD.horizontalAlignment = GridData.CENTER;
    iconLabel.setLayoutData(iconGD);
    iconLabel.setImage(ui.getDisplay().getSystemImage(SWT.ICON_ERROR));

    Label textLabel = new Label(shell, SWT.WRAP);
    GridData labelGD = new GridData();
    labelGD.grabExcessHorizontalSpace = true;
    labelGD.widthHint = 300;
    labelGD.horizontalAlignment = GridData.FILL;
    textLabel.setLayoutData(labelGD);
    // Both roots must be non-null, because their absolute paths fill the {0} placeholders.
    textLabel.setText(i18n.tr("Error accessing your local storage drive: {0} is no longer available.\n\n", oldRoot.getAbsolutePath()) +
                      i18n.tr("If you have disconnected this drive, please reconnect it and try again. ") +
                      i18n.tr("If you choose ok, {0} will temporarily be used as your local storage drive.", newRoot.getAbsolutePath()));

    buttonChange = new Button(shell, SWT.CHECK);
    GridData checkGD = new GridData();
    checkGD.horizontalAlignment = GridData.BEGINNING;
    buttonChange.setLayoutData(checkGD);
    buttonChange.setText(i18n.tr("Change local storage drive permanently"));
    buttonChange.setSelection(change);
    buttonChange.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        change = buttonChange.getSelection();
      }
    });

    Composite buttonPanel = new Composite(shell, SWT.NONE);
    GridData buttonPanelGD = new GridData();
    buttonPanelGD.horizontalSpan = 2;
    buttonPanelGD.grabExcessHorizontalSpace = true;
    buttonPanelGD.horizontalAlignment = GridData.FILL;
    buttonPanel.setLayoutData(buttonPanelGD);

    GridLayout buttonLayout = new GridLayout();
    buttonLayout.makeColumnsEqualWidth = true;
    buttonLayout.numColumns = 2;
    buttonLayout.marginHeight = 0;
    buttonLayout.marginWidth = 0;
    buttonPanel.setLayout(buttonLayout);

    Button buttonRetry = new Button(buttonPanel, SWT.PUSH);
    GridData buttonRenameGD = new GridData();
    buttonRenameGD.horizontalAlignment = GridData.CENTER;
    buttonRenameGD.grabExcessHorizontalSpace = true;
    buttonRenameGD.widthHint = 80;
    buttonRetry.setLayoutData(buttonRenameGD);
    buttonRetry.setText(i18n.tr("Retry"));
    buttonRetry.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        retVal = SWT.RETRY;
        // Disposing the shell ends the event loop in open(), which then returns retVal.
        shell.dispose();
      }
    });
    // Pressing Enter chooses Retry.
    shell.setDefaultButton(buttonRetry);

    Button buttonOk = new Button(buttonPanel, SWT.PUSH);
    GridData buttonCancelGD = new GridData();
    buttonCancelGD.horizontalAlignment = GridData.CENTER;
    buttonCancelGD.grabExcessHorizontalSpace = true;
    buttonCancelGD.widthHint = 80;
    buttonOk.setLayoutData(buttonCancelGD);
    buttonOk.setText(i18n.tr("Ok"));
    buttonOk.addListener(SWT.Selection, new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        retVal = SWT.OK;
        shell.dispose();
      }
    });

    // pack sizes the dialog to its content, with the text wrapped at its 300-pixel width hint,
    // before it is centered.
    shell.pack();
    ZumoUI.centerShell(shell);

    shell.open();
    ZumoUI.forceActive(shell);

    // Blocks the caller but keeps dispatching UI events until a button disposes the shell.
    while (!shell.isDisposed()) {
      if (!ui.getDisplay().readAndDispatch()) ui.getDisplay().sleep();
    }

    return retVal;
  }

  public boolean getChangePermanently() {
    return change;
  }

}
