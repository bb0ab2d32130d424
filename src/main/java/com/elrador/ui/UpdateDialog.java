/*
 * Shows a small on-top, borderless-titled window that says a downloaded client version is ready to
 * install. It gives a platform-specific hint about how the update will be authorized. It borrows
 * the UI's Display, or makes its own if there is none. A caller runs open and then mainLoop, which
 * blocks until the shell is disposed by dispose or by the display closing or being disposed.
 */
package com.elrador.ui;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.UpgradeConfig;
import com.elrador.os.Platform;
import com.elrador.swt.SafeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * shows a dialog for auto-updates
 */
public class UpdateDialog {
  protected static I18n i18n = I18nFactory.getI18n(UpdateDialog.class, "com.elrador.i18n.Messages");

  private Shell _shell;
  private Display _display;

  public UpdateDialog() {
    _display = ZumoUI.getInstance().getDisplay();
    // Lets the dialog work when the main UI has no display yet.
    if (_display == null)
      _display = new Display();

    _shell = new Shell(_display, SWT.BORDER | SWT.ON_TOP);
    SafeListener onClose = new SafeListener() {
      @Override
      public void safeHandleEvent(Event event) {
        if (_shell != null && !_shell.isDisposed())
          _shell.dispose();
      }
    };

    // Tied to the display, not the shell, so shutting down the display also tears down this
    // dialog; the isDisposed check keeps a repeat event from disposing it twice.
    _display.addListener(SWT.Dispose, onClose);
    _display.addListener(SWT.Close, onClose);
    constructWidget();

  }

  protected void constructWidget() {
    // The size is set before centerShell so the window is centered at its final size.
    _shell.setSize(360, 160);
    ZumoUI.centerShell(_shell);
    ZumoUI.addShellIcon(_shell);

    // Layout used for the shell
    final GridLayout shellLayout = new GridLayout();
    shellLayout.marginHeight = 15;
    shellLayout.marginWidth = 0;
    shellLayout.verticalSpacing = 15;
    _shell.setLayout(shellLayout);

    Label icon = new Label(_shell, SWT.NONE);
    GridData gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = GridData.CENTER;

    icon.setLayoutData(gridData);
    // The three labels fill one GridLayout column, each in its own centered row: logo, version
    // text, then the authorization hint.
    icon.setImage(ZumoUI.getInstance().getImage(UpgradeConfig.getUpgradeLogoImage()));
    Label version = new Label(_shell, SWT.WRAP);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = GridData.CENTER;
    version.setLayoutData(gridData);
    version.setText(i18n.tr("A new version of {0} ({1}) is available.", GeneralConfig.getBrandName(), AppSettings.getDownloadedClientVersion()));
    Label info = new Label(_shell, SWT.WRAP);
    gridData = new GridData();
    gridData.grabExcessHorizontalSpace = true;
    gridData.horizontalAlignment = GridData.CENTER;
    info.setLayoutData(gridData);
    // macOS asks for a password, Windows Vista and later show an authorization prompt, and other
    // systems just get a note about the duration.
    if (Platform.isMacOS())
      info.setText(i18n.tr("Please enter your password to authorize the update."));
    else if (Platform.isWindowsVistaOrHigher())
      info.setText(i18n.tr("Please authorize the update when asked."));
    else
      info.setText(i18n.tr("This may take up to a minute."));
  }

  public void open() {
    _shell.open();
    ZumoUI.forceActive(_shell);
  }

  public void dispose() {
    _shell.dispose();
  }

  // runs the event loop until the dialog is disposed
  public void mainLoop() {
    // Blocks the calling thread while handling display events; it returns only after the shell has
    // been disposed.
    while (!_shell.isDisposed()) {
      if (!_display.readAndDispatch())
        _display.sleep();
    }
  }

}
