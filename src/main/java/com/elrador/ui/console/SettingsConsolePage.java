/*
 * Hosts the settings tabs in one console page: constructWidget builds a header with one button per
 * Tab value and a stack of tab contents in which only the current tab is visible. Opening the page
 * resets every tab from stored settings. Header clicks switch tabs through openToTabCore, which
 * refreshes the tab before raising its content. Every tab shares this page and the shell, so
 * Cancel in any tab resets all of them through resetSettings.
 */
package com.elrador.ui.console;

import com.elrador.ui.ZumoUI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Standard page for central console that shows Settings information.
 */
public class SettingsConsolePage extends CentralConsolePage {
  /**
   * Declaration order sets both the order of header buttons and the order in which tabs are
   * constructed; Notification is served by SettingsExperienceTab.
   */
  public enum Tab {
    General,
    Notification,
    Network,
    Storage,
    Advanced
  }

  protected Composite settingsContainer;
  protected Composite mainArea;
  protected StackLayout stackLayout;
  protected Tab currentTab;
  /**
   * Filled in constructWidget with an entry for each Tab value; openToTabCore and resetSettings
   * rely on that and do not check for null.
   */
  protected Map<Tab, SettingsConsoleTab> tabs;

  protected Shell shell;
  
  public SettingsConsolePage(ZumoUI cui, Composite parent, Shell s) {
    super(cui);
    // The shell must be stored before constructWidget runs, because each tab is constructed with
    // it.
    shell = s;
    tabs = new HashMap<Tab, SettingsConsoleTab>();
    constructWidget(parent);
  }

  @Override
  public Control getContainer() {
    return settingsContainer;
  }

  @Override
  public void onOpen() {
    resetSettings();
  }

  /**
   * Disposes each tab, then the container if it still exists and has not been disposed already.
   */
  @Override
  public void dispose() {
    super.dispose();
    for (Tab tab : Tab.values()) {
      SettingsConsoleTab t = tabs.get(tab);
      if (t != null) {
        t.dispose();
      }
    }
    if ((settingsContainer != null) && !settingsContainer.isDisposed()) {
      settingsContainer.dispose();
    }
  }

  /**
   * Also redraws the header so the selected button follows the switch; header clicks call
   * openToTabCore directly.
   */
  public void openToTab(Tab tab) {
    openToTabCore(tab);
    redrawHeader();
  }

  protected void openToTabCore(Tab tab) {
    currentTab = tab;
    SettingsConsoleTab t = tabs.get(currentTab);
    // Refresh runs before the content is raised, so a tab can update itself before it becomes
    // visible.
    t.refresh();
    stackLayout.topControl = t.getTabContent();
    mainArea.layout();
  }
  
  protected void constructWidget(Composite parent) {
    // Main content
    
    settingsContainer = new Composite(parent, SWT.NONE);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.verticalSpacing = 0;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    settingsContainer.setLayout(layout);
    settingsContainer.setBackgroundMode(SWT.INHERIT_DEFAULT);
    
    // The header is sized from the number of Tab values, one button for each.
    generateHeader(settingsContainer, SWT.NONE, Tab.values().length);
    
    // Main area
    
    mainArea = new Composite(settingsContainer, SWT.NONE);
    GridData mainAreaData = new GridData();
    mainAreaData.grabExcessHorizontalSpace = true;
    mainAreaData.horizontalAlignment = GridData.FILL;
    mainAreaData.grabExcessVerticalSpace = true;
    mainAreaData.verticalAlignment = GridData.FILL;
    mainArea.setLayoutData(mainAreaData);
    
    stackLayout = new StackLayout();
    stackLayout.marginHeight = 15;
    stackLayout.marginWidth = 15;
    mainArea.setLayout(stackLayout);
    mainArea.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));

    // Each callback captures its own Tab constant; isSelected compares it with currentTab on every
    // query, so the highlight follows later switches.
    for (Tab tab : Tab.values()) {
      SettingsConsoleTab t = null;
      switch (tab) {
      case General:
        t = new SettingsGeneralTab(ui, shell, this);
        break;
      case Notification:
        t = new SettingsExperienceTab(ui, shell, this);
        break;
      case Network:
        t = new SettingsNetworkTab(ui, shell, this);
        break;
      case Storage:
        t = new SettingsStorageTab(ui, shell, this);
        break;
      case Advanced:
        t = new SettingsAdvancedTab(ui, shell, this);
        break;
      }
      addHeaderButton(t.getTabName(), new ButtonCallback() {
        public boolean isSelected() {
          return tab == currentTab;
        }
        
        public void onClick() {
          openToTabCore(tab);
        }
      });
      // Tab content is parented to mainArea so the StackLayout can show one tab's composite at a
      // time.
      t.constructTab(mainArea, SWT.NONE);
      tabs.put(tab, t);
    }
    // Shows the General tab first, without redrawing the header during construction.
    openToTabCore(Tab.General);
  }

  /**
   * Clears Apply on each tab before reloading it, so every tab starts with no pending changes;
   * called from onOpen and from any tab's Cancel.
   */
  public void resetSettings() {
    for (Tab tab : Tab.values()) {
      SettingsConsoleTab t = tabs.get(tab);
      t.setApplyEnabled(false);
      t.reset();
    }
  }
}
