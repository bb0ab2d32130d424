/*
 * Builds the advanced settings tab: an always-cache check box, four combo boxes that pick a cache
 * policy per file category, and a run-on-startup check box, above the shared Cancel/Apply row.
 * constructTab creates the widgets, reset loads them from CacheSettings and AppSettings and
 * computes disk-space figures, and apply writes the choices back. A change to any widget enables
 * Apply through setApplyEnabled. Checking the always-cache box disables the policy combos through
 * updatePolicyEnabled. reset and apply read the widget fields, so constructTab must run before
 * either.
 */
package com.elrador.ui.console;

import com.elrador.cache.CachePolicy;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.sync.SyncManager;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Manages the UI in the settings viewer that allows the user to configure
 * advanced settings.
 */
public class SettingsAdvancedTab extends SettingsConsoleTab {
  protected static I18n i18n = I18nFactory.getI18n(SettingsAdvancedTab.class,
      "com.elrador.i18n.Messages");

  /**
   * Root composite of this tab, returned by getTabContent; the page stacks it with the other tabs
   * and shows one at a time.
   */
  protected Composite advanced;
  
  /**
   * Left empty by constructTab; reset fills in the text because it includes the brand name.
   */
  protected Label globalSyncDesc;
  /**
   * Shows the space needed against the space available; its text is rebuilt on every reset from
   * storageNeeded and storageAvailable.
   */
  protected Label globalSyncReq;
  /**
   * Checked state is the inverse of CacheSettings.getAllowDeflate, both when loaded in reset and
   * when written in apply.
   */
  protected Button globalSyncButton;
  
  /**
   * The combo selection index doubles as the policy value: reset selects by CachePolicy.getValue()
   * and apply converts the index back with CachePolicy.getPolicy, so the order of
   * getPolicyDescriptions must match those values.
   */
  protected Combo storageMusicPolicyCombo;
  protected Combo storagePhotoPolicyCombo;
  protected Combo storageDocumentPolicyCombo;
  protected Combo storageOtherPolicyCombo;
  
  protected Button runOnStartupButton;
  
  /**
   * Quota storage used minus RemoteFile.getCacheSizeServer(), clamped at zero; recomputed on each
   * reset and shown through UIHelper.readableBytes.
   */
  protected long storageNeeded;
  /**
   * Disk space reported by NativeHelper for the user cache root directory; reset compares it with
   * storageNeeded to decide whether the always-cache box may be checked.
   */
  protected long storageAvailable;
  
  /**
   * Only stores the collaborators and creates fonts in the base class; no widgets exist until
   * constructTab is called.
   */
  public SettingsAdvancedTab(ZumoUI cui, Shell s, SettingsConsolePage p) {
    super(cui, s, p);
  }
  
  public String getTabName() {
    return i18n.tr("Advanced");
  }
  
  public Composite getTabContent() {
    return advanced;
  }
  
  /**
   * Lays out the tab as the advanced composite filling its parent, an inner column holding the
   * three groups 15 pixels apart, then the separator and button row that addButtons appends below
   * that column.
   */
  public void constructTab(Composite parent, int style) {
    advanced = new Composite(parent, style);
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    advanced.setLayout(layout);
    GridData advancedData = new GridData();
    advancedData.grabExcessHorizontalSpace = true;
    advancedData.horizontalAlignment = GridData.FILL;
    advancedData.grabExcessVerticalSpace = true;
    advancedData.verticalAlignment = GridData.FILL;
    advanced.setLayoutData(advancedData);
    
    // Inner column that takes all spare space, so the button row added later to advanced stays at
    // the bottom.
    Composite c = new Composite(advanced, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    layout.verticalSpacing = 15;
    c.setLayout(layout);
    GridData cData = new GridData();
    cData.grabExcessHorizontalSpace = true;
    cData.grabExcessVerticalSpace = true;
    cData.horizontalAlignment = GridData.FILL;
    cData.verticalAlignment = GridData.FILL;
    c.setLayoutData(cData);
    
    // Always cache
    
    GroupComposite cacheGroup = new GroupComposite(c, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 10;
    layout.marginBottom = 5;
    layout.marginWidth = 20;
    cacheGroup.setLayout(layout);
    GridData groupData = new GridData();
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    cacheGroup.setLayoutData(groupData);
    // INHERIT_DEFAULT lets the labels and check box inside the group share its background.
    cacheGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
    cacheGroup.setText(i18n.tr("Always Cache"));
    cacheGroup.setFont(headerFont);
    cacheGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    // SWT.WRAP together with FILL and grabbed width lets the long description wrap to the group's
    // width instead of widening the dialog.
    globalSyncDesc = new Label(cacheGroup, SWT.WRAP);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    globalSyncDesc.setLayoutData(groupData);
    globalSyncDesc.setFont(defaultFont);
    
    globalSyncReq = new Label(cacheGroup, SWT.WRAP);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    groupData.verticalIndent = 8;
    globalSyncReq.setLayoutData(groupData);
    globalSyncReq.setFont(defaultFont);
    
    globalSyncButton = new Button(cacheGroup, SWT.CHECK);
    groupData = new GridData();
    groupData.verticalIndent = 8;
    groupData.verticalAlignment = GridData.CENTER;
    globalSyncButton.setLayoutData(groupData);
    globalSyncButton.setText(i18n.tr("Always cache my files"));
    globalSyncButton.setFont(defaultFont);
    // Besides enabling Apply, the listener enables or disables the policy combos at once, before
    // anything is written to the settings.
    globalSyncButton.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            setApplyEnabled(true);
            updatePolicyEnabled();
          }
        });
    
    GroupComposite option = new GroupComposite(c, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 10;
    layout.marginBottom = 5;
    layout.marginWidth = 20;
    option.setLayout(layout);
    groupData = new GridData();
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    option.setLayoutData(groupData);
    option.setBackgroundMode(SWT.INHERIT_DEFAULT);
    option.setText(i18n.tr("File Sync Policies"));
    option.setFont(headerFont);
    option.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    // Fixed help text; unlike the always-cache description it is set here rather than in reset.
    Label syncOption = new Label(option, SWT.WRAP);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    syncOption.setLayoutData(groupData);
    syncOption.setText(i18n.tr("Choose the policy you would like for caching different file types."));
    syncOption.setFont(defaultFont);
    
    // Four columns hold label, combo, label, combo, so the eight children fill two rows: Music and
    // Pictures on the first, Documents and Others on the second.
    Composite syncOptionGrid = new Composite(option, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 4;
    layout.horizontalSpacing = 10;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    syncOptionGrid.setLayout(layout);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    syncOptionGrid.setLayoutData(groupData);
    
    Label storageMusicPolicyLabel = new Label(syncOptionGrid, SWT.NONE);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    // END alignment right-aligns each label against the combo to its right.
    groupData.horizontalAlignment = GridData.END;
    storageMusicPolicyLabel.setLayoutData(groupData);
    storageMusicPolicyLabel.setText(i18n.tr("Music:"));
    storageMusicPolicyLabel.setFont(defaultFont);
    
    // READ_ONLY restricts the choice to the listed policy descriptions; the 150-pixel width hint
    // keeps all four combos the same width.
    storageMusicPolicyCombo = new Combo(syncOptionGrid, SWT.READ_ONLY);
    groupData = new GridData();
    groupData.widthHint = 150;
    groupData.verticalAlignment = GridData.CENTER;
    storageMusicPolicyCombo.setLayoutData(groupData);
    storageMusicPolicyCombo.setItems(CachePolicy.getPolicyDescriptions());
    // Selecting a policy only enables Apply; the value is read from the combo when apply runs.
    storageMusicPolicyCombo.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            setApplyEnabled(true);
          }
        });

    Label storagePhotoPolicyLabel = new Label(syncOptionGrid, SWT.NONE);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.horizontalAlignment = GridData.END;
    storagePhotoPolicyLabel.setLayoutData(groupData);
    storagePhotoPolicyLabel.setText(i18n.tr("Pictures:"));
    storagePhotoPolicyLabel.setFont(defaultFont);
    
    // Same setup as the music combo; its index is written for FileCategory.Photo in apply.
    storagePhotoPolicyCombo = new Combo(syncOptionGrid, SWT.READ_ONLY);
    groupData = new GridData();
    groupData.widthHint = 150;
    groupData.verticalAlignment = GridData.CENTER;
    storagePhotoPolicyCombo.setLayoutData(groupData);
    storagePhotoPolicyCombo.setItems(CachePolicy.getPolicyDescriptions());
    storagePhotoPolicyCombo.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            setApplyEnabled(true);
          }
        });
    
    Label storageDocumentPolicyLabel = new Label(syncOptionGrid, SWT.NONE);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.horizontalAlignment = GridData.END;
    storageDocumentPolicyLabel.setLayoutData(groupData);
    storageDocumentPolicyLabel.setText(i18n.tr("Documents:"));
    storageDocumentPolicyLabel.setFont(defaultFont);
    
    // Same setup; its index is written for FileCategory.Document in apply.
    storageDocumentPolicyCombo = new Combo(syncOptionGrid, SWT.READ_ONLY);
    groupData = new GridData();
    groupData.widthHint = 150;
    groupData.verticalAlignment = GridData.CENTER;
    storageDocumentPolicyCombo.setLayoutData(groupData);
    storageDocumentPolicyCombo.setItems(CachePolicy.getPolicyDescriptions());
    storageDocumentPolicyCombo.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            setApplyEnabled(true);
          }
        });
    
    Label storageOtherPolicyLabel = new Label(syncOptionGrid, SWT.NONE);

    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.horizontalAlignment = GridData.END;
    storageOtherPolicyLabel.setLayoutData(groupData);
    storageOtherPolicyLabel.setText(i18n.tr("Others:"));
    storageOtherPolicyLabel.setFont(defaultFont);
    
    // Same setup; its index is written for FileCategory.Other in apply.
    storageOtherPolicyCombo = new Combo(syncOptionGrid, SWT.READ_ONLY);
    groupData = new GridData();
    groupData.widthHint = 150;
    groupData.verticalAlignment = GridData.CENTER;
    storageOtherPolicyCombo.setLayoutData(groupData);
    storageOtherPolicyCombo.setItems(CachePolicy.getPolicyDescriptions());
    storageOtherPolicyCombo.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            setApplyEnabled(true);
          }
        });
    
    GroupComposite startupOption = new GroupComposite(c, SWT.NONE);
    layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 10;
    layout.marginBottom = 5;
    layout.marginWidth = 20;
    startupOption.setLayout(layout);
    groupData = new GridData();
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    startupOption.setLayoutData(groupData);
    startupOption.setBackgroundMode(SWT.INHERIT_DEFAULT);
    startupOption.setText(i18n.tr("Start up"));
    startupOption.setFont(headerFont);
    startupOption.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
    
    Label runOnStartup = new Label(startupOption, SWT.WRAP);
    groupData = new GridData();
    groupData.verticalAlignment = GridData.CENTER;
    groupData.grabExcessHorizontalSpace = true;
    groupData.horizontalAlignment = GridData.FILL;
    runOnStartup.setLayoutData(groupData);
    // The brand name is substituted into the {0} placeholder of the translated text.
    runOnStartup.setText(i18n.tr(
        "Choose whether you would like {0} to run when your computer starts up.",
        GeneralConfig.getBrandName()));
    runOnStartup.setFont(defaultFont);
    
    // Loaded from AppSettings.getRunOnStartup in reset; apply writes it back only when it differs.
    runOnStartupButton = new Button(startupOption, SWT.CHECK);
    groupData = new GridData();
    groupData.verticalIndent = 8;
    groupData.verticalAlignment = GridData.CENTER;
    runOnStartupButton.setLayoutData(groupData);
    runOnStartupButton.setText(i18n.tr("Run on start up"));
    runOnStartupButton.setFont(defaultFont);
    runOnStartupButton.addListener(
        SWT.Selection,
        new SafeListener() {
          public void safeHandleEvent(Event event) {
            setApplyEnabled(true);
          }
        });

    // Buttons
    
    addButtons(advanced);
  }

  /**
   * Disables Apply first, then writes every setting from the current widget state, whether or not
   * each widget was changed.
   */
  public void apply() {
    setApplyEnabled(false);

    // A checked box forbids deflating and asks SyncManager to download files; an unchecked box
    // allows deflating and asks it to deflate; one of the two calls runs on every apply.
    if (globalSyncButton.getSelection()) {
      CacheSettings.setAllowDeflate(false);
      SyncManager.getInstance().forceDownload();
    } else {
      CacheSettings.setAllowDeflate(true);
      SyncManager.getInstance().forceDeflate();
    }

    // All four policies are written even while the combos are disabled by the always-cache box, so
    // their last selections are kept.
    CacheSettings.setCachePolicy(
        FileCategory.Music,
        CachePolicy.getPolicy(storageMusicPolicyCombo.getSelectionIndex()));
    CacheSettings.setCachePolicy(
        FileCategory.Photo,
        CachePolicy.getPolicy(storagePhotoPolicyCombo.getSelectionIndex()));
    CacheSettings.setCachePolicy(
        FileCategory.Document,
        CachePolicy.getPolicy(storageDocumentPolicyCombo.getSelectionIndex()));
    CacheSettings.setCachePolicy(
        FileCategory.Other,
        CachePolicy.getPolicy(storageOtherPolicyCombo.getSelectionIndex()));

    // Compared with the stored value so setRunOnStartup is only called when the user actually
    // changed the box.
    if (runOnStartupButton.getSelection() != AppSettings.getRunOnStartup()) {
      AppSettings.setRunOnStartup(runOnStartupButton.getSelection());
    }
  }

  /**
   * Reloads every widget from stored settings, discarding unapplied edits; the page calls it on
   * open and on Cancel.
   */
  public void reset() {
    storageNeeded = Quota.getQuota().getStorageUsed(false) -
      RemoteFile.getCacheSizeServer();
    // Clamps the difference at zero, e.g. 1,000,000,000 used and 1,500,000,000 reported by the
    // server gives -500,000,000, which becomes 0.
    if (storageNeeded < 0) {
      storageNeeded = 0;
    }
    storageAvailable = NativeHelper.getDiskSpace(
        CacheSettings.getUserCacheDirRoot().getAbsolutePath());

    globalSyncDesc.setText(i18n.tr(
        "Check to cache all of your {0} files on this computer at all times.  " +
        "Please keep in mind that you will need enough space on your computer " +
        "to store all of your content.",
        GeneralConfig.getBrandName()));
    globalSyncReq.setText(i18n.tr("You currently will need {0} (you have {1} available).",
      UIHelper.readableBytes(storageNeeded, 1),
      UIHelper.readableBytes(storageAvailable, 1)));
    // Must come before updatePolicyEnabled, which reads this selection to enable or disable the
    // combos.
    globalSyncButton.setSelection(!CacheSettings.getAllowDeflate());
    updatePolicyEnabled();
    // The box stays usable when already checked so it can always be cleared; when unchecked it is
    // enabled only if the needed space fits, e.g. 2,000,000,000 needed against 1,000,000,000
    // available disables it.
    globalSyncButton.setEnabled(
      globalSyncButton.getSelection() || storageNeeded <= storageAvailable);

    // Set storage policies
    storageMusicPolicyCombo.select(CacheSettings.getCachePolicy(FileCategory.Music).getValue());
    // Each combo is selected by the stored policy's numeric value, matching the index-to-policy
    // mapping used in apply.
    storagePhotoPolicyCombo.select(CacheSettings.getCachePolicy(FileCategory.Photo).getValue());
    storageDocumentPolicyCombo.select(CacheSettings.getCachePolicy(FileCategory.Document).getValue());
    storageOtherPolicyCombo.select(CacheSettings.getCachePolicy(FileCategory.Other).getValue());

    runOnStartupButton.setSelection(AppSettings.getRunOnStartup());
    // Relays out all descendants because the wrapped labels received new text whose height may
    // have changed.
    advanced.layout(true, true);
  }

  /**
   * The combos are enabled only while the always-cache box is unchecked; called from its listener
   * and from reset.
   */
  protected void updatePolicyEnabled() {
    boolean e = !globalSyncButton.getSelection();
    storageMusicPolicyCombo.setEnabled(e);
    storagePhotoPolicyCombo.setEnabled(e);
    storageDocumentPolicyCombo.setEnabled(e);
    storageOtherPolicyCombo.setEnabled(e);
  }
}
