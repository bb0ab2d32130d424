/*
 * Base for settings tabs: it creates three Verdana fonts per tab and registers them with the UI,
 * declares the hooks the page calls (name, construction, content, apply, reset), and builds the
 * shared Cancel/Apply row. Subclasses must call addButtons inside constructTab, because
 * setApplyEnabled uses both buttons and the page calls it on every reset. Apply runs the
 * subclass's apply; Cancel resets every tab on the page and closes the shell.
 */
package com.elrador.ui.console;

import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Base class for a UI component that is the contents of a tab in the settings
 * console.
 */
public abstract class SettingsConsoleTab {
  protected static I18n i18n = I18nFactory.getI18n(SettingsConsoleTab.class,
    "com.elrador.i18n.Messages");

  protected Log log = LogFactory.getLog(SettingsConsoleTab.class);

  private static final int HEADER_TEXT_FONT_SIZE = 10;
  private static final int SMALL_FONT_SIZE = 7;
  private static final int DEFAULT_FONT_SIZE = 8;
  /**
   * Reuses the page's header colour key so group titles match the page header.
   */
  protected static final String HEADER_TEXT_FONT_COLOR =
      SettingsConsolePage.HEADER_TEXT_FONT_COLOR;
  
  protected Font headerFont;
  protected Font defaultFont;
  protected Font smallFont;

  protected Button apply;
  protected Button cancel;

  protected ZumoUI ui;
  protected Shell shell;
  protected SettingsConsolePage page;

  public SettingsConsoleTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
    this.ui = ui;
    this.shell = shell;
    this.page = page;
    
    // Each tab instance creates its own three fonts, in points, and registers them with the UI.
    headerFont = new Font(ui.getDisplay(), "Verdana", HEADER_TEXT_FONT_SIZE, SWT.NORMAL);
    if (headerFont != null) {
      ui.registerResource(headerFont);
    }
    defaultFont = new Font(ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
    if (defaultFont != null) {
      ui.registerResource(defaultFont);
    }
    smallFont = new Font(ui.getDisplay(), "Verdana", SMALL_FONT_SIZE, SWT.NORMAL);
    if (smallFont != null) {
      ui.registerResource(smallFont);
    }
  }
  
  public abstract String getTabName();
  public abstract void constructTab(Composite parent, int style);
  public abstract Composite getTabContent();

  public abstract void apply();
  public abstract void reset();

  /**
   * No-op by default; the page calls it for each tab when the page is disposed.
   */
  public void dispose() {
  }
  
  /**
   * No-op by default; the page calls it each time this tab is shown.
   */
  public void refresh() {
  }
  
  /**
   * With pending changes the left button reads Cancel and Apply is enabled; with none it reads
   * Close and Apply is disabled.
   */
  public void setApplyEnabled(boolean enabled) {
    cancel.setText((enabled) ? i18n.tr("Cancel") : i18n.tr("Close"));
    apply.setEnabled(enabled);
  }

  /**
   * Adds a full-width separator, then a three-column row whose first cell is an empty label that
   * takes the spare width, pushing Cancel and Apply to the right edge.
   */
  protected void addButtons(Composite parent) {
    Label hr = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
    GridData data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    hr.setLayoutData(data);

    Composite buttons = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    buttons.setLayout(layout);
    GridData buttonsData = new GridData();
    buttonsData.grabExcessHorizontalSpace = true;
    buttonsData.horizontalAlignment = GridData.FILL;
    buttonsData.heightHint = 30;
    buttons.setLayoutData(buttonsData);
    
    Label buttonsFiller = new Label(buttons, SWT.NONE);
    data = new GridData();
    data.grabExcessHorizontalSpace = true;
    data.horizontalAlignment = GridData.FILL;
    buttonsFiller.setLayoutData(data);
    
    cancel = new Button(buttons, SWT.PUSH);
    GridData cancelData = new GridData();
    cancelData.widthHint = 100;
    cancel.setLayoutData(cancelData);
    cancel.setText(i18n.tr("Cancel"));
    cancel.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            // Reloads every tab, not only this one, to discard all unapplied edits, then closes
            // the shell.
            page.resetSettings();
            shell.close();
          }
        });
    
    apply = new Button(buttons, SWT.PUSH);
    GridData applyData = new GridData();
    applyData.widthHint = 100;
    apply.setLayoutData(applyData);
    apply.setText(i18n.tr("Apply"));
    // Starts disabled; any widget listener in a subclass enables it through setApplyEnabled.
    apply.setEnabled(false);
    apply.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            // Applies only this tab's settings; other tabs keep their pending edits until their
            // own Apply is pressed.
            apply();
          }
        });
  }
}
