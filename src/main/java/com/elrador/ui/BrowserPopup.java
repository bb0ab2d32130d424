/*
 * Shows a URL, first passed through URLHelper.getPageWithLogin, in an embedded browser inside a
 * modal, on-top dialog owned by the main UI shell. The constructor builds the widgets, so setSize
 * and setTitle act at once, while setUrl only takes effect at the next open().
 */
package com.elrador.ui;

import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BrowserPopup {

  private ZumoUI ui;
  private Shell shell;
  private Browser browser;
  private String url;

  private String title;

  public BrowserPopup(ZumoUI ui, String url, String title) {
    this.ui = ui;
    this.url = url;
    this.title = title;

    constructWidget();
  }

  public void setSize(int width, int height) {
    shell.setSize(width, height);
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setTitle(String title) {
    this.title = title;
    shell.setText(this.title);
  }

  public void open() {
    // browser stays null when no browser widget could be created, and then nothing is shown.
    if (browser == null) {
      return;
    }
    browser.setUrl(URLHelper.getPageWithLogin(url));

    ZumoUI.addShellIcon(shell);
    ZumoUI.centerShell(shell);

    shell.open();
    shell.setVisible(true);
    shell.moveAbove(null);
    ZumoUI.forceActive(shell);

    Display display = shell.getDisplay();

    // Runs the event loop here, so open() returns only after the dialog is disposed.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }

  }

  public void constructWidget() {

    shell = new Shell(ui.getShell(), SWT.DIALOG_TRIM | SWT.ON_TOP | SWT.APPLICATION_MODAL);
    shell.setText(title);
    shell.setLayout(new FillLayout());

    try {

      browser = new Browser(shell, SWT.NONE);

    } catch (SWTError e) {
      // No browser widget
      return;
    }

  }

}
