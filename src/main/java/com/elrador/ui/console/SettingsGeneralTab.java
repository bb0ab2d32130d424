/*
 * Builds the General tab of a settings console: a storage-usage group with a custom-painted fill
 * bar and an upgrade button, a computer-name field, and, on Windows only, a drive-letter selector.
 * constructTab must run before reset, apply or refresh, since those methods touch the widgets it
 * creates. refresh reads quota figures on a single background thread, then posts the label text
 * and the shared percent field to the UI thread, where the bar's paint listener reads percent.
 * apply saves the drive letter at once and the computer name on a new thread; if saving the name
 * fails, it restores the stored name and shows an error dialog.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.ConsoleGeneralSettingsPageConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SettingsGeneralTab extends SettingsConsoleTab {
    protected static I18n i18n = I18nFactory.getI18n(SettingsGeneralTab.class, "com.elrador.i18n.Messages");
	/**
	 * Read once when the class loads and passed to ui.getColor in the same form as the literal
	 * colour strings used in the paint listener.
	 */
	private static final String STORAGE_GREEN = ConsoleGeneralSettingsPageConfig.getStorageGreenColor();
	private static final String STORAGE_YELLOW = ConsoleGeneralSettingsPageConfig.getStorageYellowColor();
	private static final String STORAGE_ORANGE = ConsoleGeneralSettingsPageConfig.getStorageOrangeColor();
	private static final String STORAGE_RED = ConsoleGeneralSettingsPageConfig.getStorageRedColor();

    protected Composite general;
    protected Text computerName;
    protected Label percentLabel;
    /**
     * Fill level of the storage bar, clamped to 0..100 by refresh; written on the UI thread and
     * read by the paint listener to pick both the colour band and the fill width.
     */
    protected long percent = 0;
    protected Combo driveLetterCombo;
    /**
     * Drive names cached from NativeHelper by whichever of constructTab or reset runs first; the
     * combo's items are set from this array, so a combo index is also an index into it.
     */
    protected String[] driveLetters;
    /**
     * A single worker runs submitted refreshes one after another, keeping quota lookups off the UI
     * thread.
     */
    protected ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
    
    public SettingsGeneralTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
        super(ui, shell, page);
    }
    
    @Override
    public void dispose() {
        // shutdown lets an already submitted refresh finish but does not wait for it; after this,
        // submit rejects new tasks.
        refreshExecutor.shutdown();
    }

    @Override
    public String getTabName() {
        return i18n.tr("General");
    }

    @Override
    public Composite getTabContent() {
       // Stays null until constructTab has run.
       return general;
    }
     
    @Override
    public void constructTab(Composite parent, int style) {  
        // General settings tab
        general = new Composite(parent, style);
        GridLayout generalLayout = new GridLayout(); 
        generalLayout.numColumns = 1;
        generalLayout.marginHeight = 0;
	    generalLayout.marginWidth = 0;
        general.setLayout(generalLayout);
        GridData generalData = new GridData();
	    generalData.grabExcessHorizontalSpace = true;
	    generalData.horizontalAlignment = GridData.FILL;
	    generalData.grabExcessVerticalSpace = true;
	    generalData.verticalAlignment = GridData.FILL;
	    general.setLayoutData(generalData);
	    
	    // The setting groups go in this inner composite, so anything addButtons later adds to
	    // general lands below them in its one-column grid.
	    Composite content = new Composite(general, SWT.NONE);
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginHeight = 0;
	    contentLayout.marginWidth = 0;
	    contentLayout.verticalSpacing = 15;
	    content.setLayout(contentLayout);
	    GridData contentData = new GridData();
	    contentData.grabExcessHorizontalSpace = true;
	    contentData.grabExcessVerticalSpace = true;
	    contentData.horizontalAlignment = GridData.FILL;
	    contentData.verticalAlignment = GridData.FILL;
	    content.setLayoutData(contentData);
	    
	    GroupComposite storageGroup = new GroupComposite(content, SWT.NONE);
	    GridLayout storageGroupLayout = new GridLayout();
	    // Two columns: the percent label spans both, and the bar and upgrade button sit side by
	    // side beneath it.
	    storageGroupLayout.numColumns = 2;
	    storageGroupLayout.marginHeight = 10;
	    storageGroupLayout.marginBottom = 10;
	    storageGroupLayout.marginWidth = 20;
	    storageGroupLayout.horizontalSpacing = 30;
	    storageGroup.setLayout(storageGroupLayout);
	    GridData storageGroupData = new GridData();
	    storageGroupData.grabExcessHorizontalSpace = true;
        storageGroupData.horizontalAlignment = GridData.FILL;	 
	    storageGroup.setLayoutData(storageGroupData);
        storageGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
	    storageGroup.setText(i18n.tr("Storage Usage"));
	    storageGroup.setFont(headerFont);
	    storageGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
	    
	    percentLabel = new Label(storageGroup, SWT.NONE);
	    GridData percentLabelData = new GridData();
	    percentLabelData.grabExcessHorizontalSpace = true;
        percentLabelData.horizontalAlignment = GridData.FILL;
        percentLabelData.horizontalSpan = 2;
	    percentLabel.setLayoutData(percentLabelData);

        final Composite storageBar = new Composite(storageGroup, SWT.NONE);
        GridData storageBarData = new GridData();
        storageBarData.widthHint = 200;
        storageBarData.heightHint = 16;
        storageBarData.verticalAlignment = GridData.CENTER;
        storageBar.setLayoutData(storageBarData);
        storageBar.addListener(SWT.Paint, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Note: this code will only update when this tab actually receives a repaint.
                Rectangle rect = storageBar.getBounds();
                GC gc = event.gc;
                gc.setBackground(ui.getColor("FFFFFF"));
                gc.fillRoundRectangle(0, 0, rect.width, rect.height, 4, 4);
                gc.setForeground(ui.getColor("000000"));
                // The outline is drawn 2 px narrower and 1 px shorter than the white fill, so its
                // edge stays inside the composite's bounds.
                gc.drawRoundRectangle(0, 0, rect.width - 2, rect.height - 1, 4, 4);
                // Bands: 0 to 50 green, 51 to 75 yellow, 76 to 95 orange, above 95 red.
                if (percent <= 50) {
                    gc.setBackground(ui.getColor(STORAGE_GREEN));
                } else if (percent <= 75) {
                    gc.setBackground(ui.getColor(STORAGE_YELLOW));
                } else if (percent <= 95) {
                    gc.setBackground(ui.getColor(STORAGE_ORANGE));
                } else {
                    gc.setBackground(ui.getColor(STORAGE_RED));
                }
                // The inner bar leaves a 2 px inset and never drops below 4 px wide. With a width
                // of 200 and percent 60, the fill is 200*60/100 - 4 = 116 px in yellow; at percent
                // 0 it is max(4, -4) = 4 px, so a sliver always shows.
                gc.fillRoundRectangle(2, 2, Math.max(4, (int)(rect.width * percent / 100) - 4), rect.height - 4, 2, 2);
            }          
        });

	    Button upgradeButton = new Button(storageGroup, SWT.PUSH);
	    GridData upgradeButtonData = new GridData();
	    upgradeButtonData.horizontalAlignment = GridData.BEGINNING;
	    upgradeButtonData.widthHint = 120;
	    upgradeButton.setLayoutData(upgradeButtonData);
	    upgradeButton.setText(i18n.tr("Upgrade"));
	    upgradeButton.addListener(SWT.Selection, new SafeListener() {
	        @Override
	        public void safeHandleEvent(Event event) {
	            // Opens the billing page in a browser session with login, tagging the request with
	            // a source parameter.
	            URLHelper.launchPageWithLogin("/settings/billing?source=c_console");
	        }
	    });
	    
	    GroupComposite computerNameGroup = new GroupComposite(content, SWT.NONE);
        GridLayout computerNameGroupLayout = new GridLayout(); 
        computerNameGroupLayout.numColumns = 1;
        computerNameGroupLayout.marginHeight = 5;
        computerNameGroupLayout.marginBottom = 5;
	    computerNameGroupLayout.marginWidth = 20;
	    computerNameGroup.setLayout(computerNameGroupLayout);
	    GridData computerNameGroupData = new GridData();
	    computerNameGroupData.grabExcessHorizontalSpace = true;
	    computerNameGroupData.horizontalAlignment = GridData.FILL;
	    computerNameGroup.setLayoutData(computerNameGroupData);
        computerNameGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
	    computerNameGroup.setText(i18n.tr("Computer Name"));
	    computerNameGroup.setFont(headerFont);
	    computerNameGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
	    
	    Label computerNameHint = new Label(computerNameGroup, SWT.WRAP);
	    GridData computerNameHintData = new GridData();
	    computerNameHintData.verticalAlignment = GridData.CENTER;
	    computerNameHintData.horizontalAlignment = GridData.FILL;
	    computerNameHintData.grabExcessHorizontalSpace = true;
	    computerNameHint.setLayoutData(computerNameHintData);
	    
	    computerNameHint.setText(i18n.tr("Name your computer.  You may not use any of the following characters: {0}",
                                         RemoteFile.getInvalidCharsString()));
	    computerNameHint.setFont(defaultFont);

	    computerName = new Text(computerNameGroup, SWT.BORDER | SWT.SINGLE);
	    GridData computerNameData = new GridData();
	    computerNameData.verticalAlignment = GridData.CENTER;
	    computerNameData.grabExcessHorizontalSpace = true;
	    computerNameData.horizontalAlignment = GridData.FILL;
	    computerName.setLayoutData(computerNameData);
	    computerName.setFont(smallFont);
	    // Rebuilds the text as it would read after the edit by splicing e.text over the range
	    // start..end, then cancels the edit if the whole result matches the invalid-characters
	    // regex. For example, with "abc" and a keystroke "x" at start = end = 3, the candidate is
	    // "abc" + "x". While the field is empty, the check is skipped, so the first insertion is
	    // always let through.
	    computerName.addListener(SWT.Verify, new SafeListener() {
          @Override
            public void safeHandleEvent(Event e) {
                if (computerName.getText().equals("")) {
                    return;
                }
                
                StringBuilder text = new StringBuilder();
                text.append(computerName.getText());
                text.replace(e.start, e.end, e.text);
                if (text.toString().matches(RemoteFile.getInvalidCharsRegex(false))) {
                    e.doit = false;
                }
            }
        });
	    // SWT also fires Modify for setText calls, including those in reset and in apply's failure
	    // path, so those calls enable Apply too.
	    computerName.addListener(SWT.Modify, new SafeListener() {
	        @Override
	        public void safeHandleEvent(Event event) {
	            setApplyEnabled(true);
	        }
	    });
	    
        // On other platforms, driveLetterCombo and driveLetters stay null; apply and reset guard
        // their use with the same platform check.
        if (Platform.isWindows()) {
            GroupComposite driveLetterGroup = new GroupComposite(content, SWT.NONE);
            GridLayout driveLetterGroupLayout = new GridLayout(); 
            driveLetterGroupLayout.numColumns = 1;
            driveLetterGroupLayout.marginHeight = 10;
            driveLetterGroupLayout.marginBottom = 5;
            driveLetterGroupLayout.marginWidth = 20;
            driveLetterGroup.setLayout(driveLetterGroupLayout);
            GridData driveLetterGroupData = new GridData();
            driveLetterGroupData.grabExcessHorizontalSpace = true;
            driveLetterGroupData.horizontalAlignment = GridData.FILL;
            driveLetterGroup.setLayoutData(driveLetterGroupData);
            driveLetterGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
            driveLetterGroup.setText(i18n.tr("Drive Letter"));
            driveLetterGroup.setFont(headerFont);
            driveLetterGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

            Label driveHint = new Label(driveLetterGroup, SWT.WRAP);
            GridData driveHintData = new GridData();
            driveHintData.verticalAlignment = GridData.CENTER;
            driveHintData.grabExcessHorizontalSpace = true;
            driveHintData.horizontalAlignment = GridData.FILL;
            driveHint.setLayoutData(driveHintData);
            driveHint.setText(i18n.tr("Select the drive letter you would like {0} to use.",
                                      GeneralConfig.getBrandName()));
            driveHint.setFont(defaultFont);
            
            Label restartHint = new Label(driveLetterGroup, SWT.WRAP);
            GridData restartHintData = new GridData();
            restartHintData.verticalAlignment = GridData.CENTER;
            restartHintData.grabExcessHorizontalSpace = true;
            restartHintData.horizontalAlignment = GridData.FILL;
            restartHint.setLayoutData(restartHintData);
            restartHint.setText(i18n.tr("(After applying the settings you will need to restart {0} to change the drive letter.)",
                                        GeneralConfig.getBrandName()));
            restartHint.setFont(smallFont);
            
            Composite driveLetterRow = new Composite(driveLetterGroup, SWT.NONE);
            GridLayout driveLetterRowLayout = new GridLayout();
            driveLetterRowLayout.numColumns = 2;
            driveLetterRowLayout.horizontalSpacing = 10;
            driveLetterRowLayout.marginWidth = 0;
            driveLetterRowLayout.marginHeight = 0;
            driveLetterRow.setLayout(driveLetterRowLayout);  
            GridData driveLetterRowData = new GridData();
            driveLetterRowData.verticalAlignment = GridData.CENTER;
            driveLetterRow.setLayoutData(driveLetterRowData); 

            Label driveLetterLabel = new Label(driveLetterRow, SWT.NONE);
            GridData driveLetterLabelData = new GridData();
            driveLetterLabelData.verticalAlignment = GridData.CENTER;
            driveLetterLabelData.horizontalAlignment = GridData.END; 
            driveLetterLabel.setLayoutData(driveLetterLabelData);
            driveLetterLabel.setText(i18n.tr("Drive letter:"));
            driveLetterLabel.setFont(defaultFont);
            
            driveLetterCombo = new Combo(driveLetterRow, SWT.READ_ONLY);
            GridData driveLetterComboData = new GridData();
            driveLetterComboData.widthHint = 150;
            driveLetterComboData.verticalAlignment = GridData.CENTER;
            driveLetterCombo.setLayoutData(driveLetterComboData);
            
            // The combo items are set from the cached array either way, so a rebuilt tab reuses
            // the list fetched the first time.
            if (driveLetters == null) {
                driveLetters = NativeHelper.getAvailableDrives();
                driveLetterCombo.setItems(driveLetters);
            }
            driveLetterCombo.setItems(driveLetters);
            driveLetterCombo.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    setApplyEnabled(true);
                }
            });
        }
        
	    addButtons(general);
    }
    
    @Override
    public void apply() {
        // Apply is disabled before the save runs; any later edit re-enables it through the Modify
        // or Selection listeners.
        setApplyEnabled(false);
        
        if (Platform.isWindows()) {
            // The combo's items came from driveLetters, so the selected index maps back to the
            // same drive string. This save is synchronous and happens even if the name save below
            // fails.
            MiscSettings.setDriveToMount(driveLetters[driveLetterCombo.getSelectionIndex()]);
        }        
        
        // The text is read here on the UI thread, because SWT widgets can't be accessed from the
        // worker thread started below.
        final String name = computerName.getText().trim();
        // Saving the name may be slow or throw, so it runs on its own thread. On failure, syncExec
        // returns to the UI thread to put the stored name back into the field and show the
        // exception message in a dialog.
        new Thread(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    AppSettings.setComputerName(name);
                } catch (final Exception e) {
                    ZumoUI.syncExec(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            computerName.setText(AppSettings.getComputerName());
        
                            MessageBox error = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                            error.setText(i18n.tr("Change Computer Name Failed"));
                            // The exception message is passed through i18n.tr, so it is translated
                            // only if that exact text is a known message key.
                            error.setMessage(i18n.tr(e.getMessage()));
                            error.open();
                        }
                    });
                }
            }
        }, "ApplySettings").start();
    }
    
    @Override
    public void reset() {
        // Reloads both fields from stored settings, discarding unapplied edits.
        computerName.setText(AppSettings.getComputerName());
        if (Platform.isWindows()) {
            // If the stored drive is not in the list, the selection falls back to the first entry.
            // For example, with drives [A, B, C], a stored B selects index 1, and a stored Z
            // selects index 0.
            int selectedIndex = 0;
            if (driveLetters == null) {
                driveLetters = NativeHelper.getAvailableDrives();
            }
            String drive = MiscSettings.getDriveToMount();
            for (int i = 0; i < driveLetters.length; i++) {
                if (drive.equals(driveLetters[i])) {
                    selectedIndex = i;
                    break;
                }
            }
            driveLetterCombo.select(selectedIndex);
        }
    }

    @Override
    public void refresh() {
        refreshExecutor.submit(new SafeRunnable() {         
            @Override
            public void safeRun() {
                // The quota is fetched on the executor thread; only the three numbers are handed
                // to the UI task.
                final Quota quota = Quota.getQuota();
                final long storageUsed = quota.getStorageUsed(true);
                final long storageLeft = quota.getStorageLeftLocal();
                final long storageLimit = quota.getStorageLimit();
                
                // Widget updates are posted to the UI thread, so they run after this task returns
                // and may interleave with other queued UI work.
                ZumoUI.asyncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        String label = UIHelper.readableBytes(storageUsed, 1) + " " + i18n.tr("used") + " | ";
                        // A negative remainder means usage is above the limit, so its magnitude is
                        // shown as the amount over.
                        if (storageLeft < 0) {
                            label += UIHelper.readableBytes(-storageLeft, 1) + " " + i18n.tr("over");
                        } else {
                            label += UIHelper.readableBytes(storageLeft, 1) + " " + i18n.tr("free");
                        }
                        percentLabel.setText(label);
                        
                        // Update storage bar.
                        percent = (storageLimit == 0 ? 100 : 100 * storageUsed / storageLimit);
                        percent = Math.max(0, Math.min(100, percent));
                        // Relayouts the storage group and its descendants so the label can resize
                        // to fit its new text.
                        percentLabel.getParent().layout(true, true);
                    }
                });
            }
        });
    }
}
