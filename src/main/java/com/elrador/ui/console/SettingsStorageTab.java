/*
 * Builds the storage settings tab, where the user picks which local drive holds the cache and what
 * percentage of that drive the cache may use. constructTab creates the widgets and their
 * listeners, reset loads the stored values from CacheSettings into them, and apply writes the
 * chosen drive and size back; constructTab must run before reset or apply, since they use the
 * fields it fills. Changing either control enables the apply button, and a drive change first asks
 * for confirmation. The drive combo holds display strings as items and, as its data, the list of
 * File roots at the same indexes, which apply reads back.
 */
package com.elrador.ui.console;

import com.elrador.app.DiskSpaceManager;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SettingsStorageTab extends SettingsConsoleTab
{
    /**
     * Translations for every user-visible string in this tab come from the Messages bundle through
     * this shared instance.
     */
    protected static I18n i18n = I18nFactory.getI18n(SettingsStorageTab.class, "com.elrador.i18n.Messages");

    protected Composite storage;
    protected Composite storageSizeSlider;
    protected Scale storageSizeScale;
    protected Label storageSizeLabel;
    protected Combo storageDriveCombo;
    /**
     * Combo index of the drive currently used for the cache, so a selection event that lands on
     * that same index can be told apart from a real change.
     */
    protected int storageDriveComboIndex;

    public SettingsStorageTab(ZumoUI ui, Shell shell, SettingsConsolePage consolePage)
    {
        super(ui, shell, consolePage);
    }

    @Override
    public String getTabName() {
        return i18n.tr ("Storage");
    }

    @Override
    public Composite getTabContent() {
        return storage;
    }

    @Override
    public void constructTab(Composite parent, int style)
    {
        // Top-level container returned by getTabContent; both settings groups and the buttons from
        // addButtons are added to it.
        storage = new Composite(parent, style);

        {
            GridLayout layout = new GridLayout();
            layout.numColumns = 1;
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            storage.setLayout(layout);

            GridData gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
            gd.grabExcessVerticalSpace = true;
            gd.verticalAlignment = SWT.FILL;
            storage.setLayoutData(gd);
        }

        Composite sectionsComposite = new Composite(storage, SWT.NONE);
        {
            GridLayout layout = new GridLayout();
            layout.numColumns = 1;
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            // Puts 20 pixels between the drive group and the size group.
            layout.verticalSpacing = 20;
            sectionsComposite.setLayout(layout);

            GridData gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.grabExcessVerticalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
            gd.verticalAlignment = SWT.FILL;
            sectionsComposite.setLayoutData(gd);
        }

        // Drive path
        {
            GroupComposite storageDriveGroup = new GroupComposite(sectionsComposite, SWT.NONE);
            {
                GridLayout layout = new GridLayout();
                layout.numColumns = 1;
                layout.marginHeight = 10;
                layout.marginBottom = 5;
                layout.marginWidth = 20;
                storageDriveGroup.setLayout(layout);

                GridData gd = new GridData();
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.FILL;
                storageDriveGroup.setLayoutData(gd);

                storageDriveGroup.setBackgroundMode (SWT.INHERIT_DEFAULT);
                storageDriveGroup.setText (i18n.tr ("Local Storage Drive"));
                storageDriveGroup.setFont (headerFont);
                storageDriveGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
            }
            
            Label description = new Label(storageDriveGroup, SWT.WRAP);
            {
                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.FILL;
                description.setLayoutData(gd);
                description.setText(i18n.tr ("Choose which hard drive you would like {0} to use for caching.",
                        GeneralConfig.getBrandName()));
                description.setFont(defaultFont);
            }

            Composite storageDriveComposite = new Composite(storageDriveGroup, SWT.NONE);
            {
                GridLayout layout = new GridLayout();
                layout.numColumns = 2;
                layout.horizontalSpacing = 10;
                layout.marginWidth = 0;
                layout.marginHeight = 0;
                storageDriveComposite.setLayout(layout);

                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                storageDriveComposite.setLayoutData(gd);
            }

            Label label = new Label(storageDriveComposite, SWT.NONE);
            {
                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                label.setLayoutData(gd);
                label.setText(i18n.tr ("Current:"));
                label.setFont(defaultFont);
            }

            storageDriveCombo = new Combo(storageDriveComposite, SWT.READ_ONLY);
            {
                GridData gd = new GridData();
                gd.widthHint = 300;
                gd.verticalAlignment = GridData.CENTER;
                storageDriveCombo.setLayoutData(gd);
                // A change prompts before taking effect because switching drives restarts the
                // application; answering No rebuilds the combo and selects the current cache drive
                // again, so no pending change is left.
                storageDriveCombo.addListener(SWT.Selection, new SafeListener () {
                    @Override
                    public void safeHandleEvent(Event evt) {
                        // Re-selecting the current drive fires Selection too; comparing with
                        // storageDriveComboIndex skips the prompt in that case.
                        if (storageDriveCombo.getSelectionIndex () == storageDriveComboIndex) {
                            // The user didn't really change anything here.
                            return;
                        }

                        MessageBox changeDrive = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES| SWT.NO);
                        changeDrive.setText (i18n.tr ("Change storage drive"));
                        changeDrive.setMessage(i18n.tr ("You have chosen to change the local hard drive that {0} caches files to.  Changing the cache drive will cause {0} to restart and may take some time to complete.  Are you sure you want to continue?", 
                                GeneralConfig.getBrandName ()));
                        int result = changeDrive.open();
                        if (result == SWT.NO) {
                            // Revert the combo to the current cache drive
                            resetStorageCombo();
                        } else {
                            // The change is only recorded in the combo here; nothing is saved
                            // until apply runs.
                            setApplyEnabled (true);
                        }
                    };
                });
            }
            // Starts at the first entry until resetStorageCombo finds the real cache drive's
            // position.
            storageDriveComboIndex = 0;
        }

        // Drive size
        {
            GroupComposite sizeGroup = new GroupComposite(sectionsComposite, SWT.NONE);
            {
                GridLayout layout = new GridLayout();
                layout.numColumns = 1;
                layout.marginHeight = 10;
                layout.marginBottom = 5;
                layout.marginWidth = 20;
                layout.verticalSpacing = 10;
                sizeGroup.setLayout(layout);

                GridData gd = new GridData();
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.FILL;
                sizeGroup.setLayoutData(gd);

                sizeGroup.setBackgroundMode (SWT.INHERIT_DEFAULT);
                sizeGroup.setText(i18n.tr ("Local Storage Size"));
                sizeGroup.setFont(headerFont);
                sizeGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
            }

            Label label = new Label(sizeGroup, SWT.WRAP);
            {
                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.FILL;
                label.setLayoutData(gd);
                label.setText (i18n.tr ("Choose the amount of space on your hard drive that " +
                        "you will allow {0} to use for caching.  The more space you allow, " +
                        "the faster you will be able to access your commonly used files.", 
                        GeneralConfig.getBrandName ()));
                label.setFont(defaultFont);
            }

            storageSizeSlider = new Composite(sizeGroup, SWT.BORDER);
            {
                GridLayout layout = new GridLayout();
                // Three columns: the left text, the scale and the right text on the first row, and
                // the percentage label under the scale on the second.
                layout.numColumns = 3;
                layout.horizontalSpacing = 20;
                layout.verticalSpacing = 0;
                layout.marginWidth = 10;
                layout.marginHeight = 5;
                storageSizeSlider.setLayout(layout);

                GridData gd = new GridData();
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = GridData.CENTER;
                gd.verticalAlignment = GridData.CENTER;
                storageSizeSlider.setLayoutData(gd);
            }

            // Added first, so this text sits left of the scale, next to its low end.
            Label rightLabel = new Label(storageSizeSlider, SWT.NONE);
            {
                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                rightLabel.setLayoutData(gd);
                rightLabel.setText(i18n.tr ("Less hard drive space"));
                rightLabel.setFont(defaultFont);
            }

            storageSizeScale = new Scale(storageSizeSlider, SWT.HORIZONTAL);
            {
                GridData gd = new GridData();
                gd.widthHint = 150;
                gd.verticalAlignment = GridData.CENTER;
                storageSizeScale.setLayoutData(gd);
                // The range stands for 1 to 100 percent of the cache drive; updateStorageSlider
                // may raise the minimum.
                storageSizeScale.setMinimum (1);
                storageSizeScale.setMaximum (100);
            }

            Label leftLabel = new Label(storageSizeSlider, SWT.NONE);
            {
                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                leftLabel.setLayoutData(gd);
                leftLabel.setText(i18n.tr ("Faster file access"));
                leftLabel.setFont(defaultFont);
            }

            // Empty filler for the first column of the second row, so the label below lands in the
            // middle column under the scale.
            new Label(storageSizeSlider, SWT.NONE);
            storageSizeLabel = new Label(storageSizeSlider, SWT.NONE);
            {
                GridData gd = new GridData();
                gd.verticalAlignment = GridData.CENTER;
                gd.horizontalAlignment = GridData.CENTER;
                storageSizeLabel.setLayoutData(gd);
                // Temporary text; updateStorageSlider replaces it with the size and percentage
                // once reset runs or the scale moves.
                storageSizeLabel.setText(storageSizeScale.getSelection() + "%");
                storageSizeLabel.setFont(smallFont);
            }

            storageSizeScale.addListener (SWT.Selection, new SafeListener () {
                @Override
                public void safeHandleEvent(Event evt) {
                    // Recomputes the label first, which can also clamp the scale to the minimum,
                    // before marking the tab as changed.
                    updateStorageSlider();
                    setApplyEnabled (true);
                };
            });
        }

        addButtons(storage);
    }

    /**
     * Lists the local drive roots in sorted path order and selects the one that currently holds
     * the cache.
     */
    protected void resetStorageCombo()
    {
        List<File> roots = NativeHelper.getLocalRoots();
        File userDir = CacheSettings.getUserCacheDirRoot();
        // Sorting keeps the drive order stable from one reset to the next.
        Collections.sort(roots);

        // Remove the roots we don't want to allow them to change the cache to be.
        // In this case, that means they can't make it a read-only drive.
        List<File> newRoots = new ArrayList<File>(roots.size());
        for (File root : roots) {
            // The current cache root and the default root are kept even when not writable, so the
            // active setting can always be shown and chosen again.
            if (root.canWrite() || root.equals(userDir) || root.equals (CacheSettings.getDefaultUserCacheDirRoot())) {
                newRoots.add(root);
            }
        }

        String[] drives = new String[newRoots.size()];
        int cacheIndex = 0;
        // Each item reads as the root path, a space, then its total size, for example "D:\ 500.0
        // GB" (the exact format comes from UIHelper.readableBytes).
        for (int x = 0; x < newRoots.size(); ++x) {
            File root = newRoots.get(x);
            drives[x] = root.getAbsolutePath() + " " + UIHelper.readableBytes (NativeHelper.getTotalDiskSpace(root.getAbsolutePath()), 1, true);
            // If no root matches the current cache root, cacheIndex stays 0 and the first drive is
            // shown as current.
            if (root.equals(userDir)) {
                cacheIndex = x;
            }
        }

        storageDriveCombo.setItems(drives);
        // The filtered File list is stored alongside the items so apply and the drive change can
        // map a selection index back to its root.
        storageDriveCombo.setData(newRoots);
        storageDriveCombo.select(cacheIndex);
        // Recording the index here means the select call above, and any later re-selection of it,
        // is not treated as a user change.
        storageDriveComboIndex = cacheIndex;
    }

    /**
     * Turns the scale percentage into a byte amount on the current cache drive, keeps it at or
     * above the minimum cache size, and shows the result in the label.
     */
    protected synchronized void updateStorageSlider()
    {
        int percentage = storageSizeScale.getSelection();
        File root = CacheSettings.getUserCacheDirRoot();
        if(root == null) {
            // Nothing to show without a cache root
            return;
        }
        String volume = root.getAbsolutePath();
        long totalDiskSpace = NativeHelper.getTotalDiskSpace(volume);
        // The minimum is rounded up to whole percent, so a minimum that fits in 0.2 percent of the
        // disk still needs 1 percent; the 1.0f factor makes the division floating point instead of
        // truncating to 0.
        int minimumPercentage = (int)Math.ceil (1.0f * DiskSpaceManager.MIN_CACHE_SIZE * 100 / totalDiskSpace);
        if(minimumPercentage > percentage) {
            percentage = minimumPercentage;
            // Both the selection and the scale's lower bound are raised, so the user cannot drag
            // below the minimum afterwards.
            storageSizeScale.setSelection(minimumPercentage);
            storageSizeScale.setMinimum(minimumPercentage);
        }

        // Multiplying before dividing keeps precision in long arithmetic; for example, 25 percent
        // of 500,000,000,000 bytes gives 125,000,000,000 bytes.
        long bytes = NativeHelper.getTotalDiskSpace(volume) * percentage / 100;
        String readable = UIHelper.readableBytes (bytes, 1, true);
        storageSizeLabel.setText(i18n.tr ("Use {0}({1}%)", readable, percentage));
        // The label text changes width, so the slider row is laid out again to fit it.
        storageSizeSlider.layout(true, true);
    }

    @Override
    public void apply()
    {
        // Disabled first; the listeners turn it back on after the next edit.
        setApplyEnabled(false);

        // Adjust the cache size
        int percent = storageSizeScale.getSelection();
        CacheSettings.setCacheSizePercentage(percent);
        // The byte size is taken from the drive selected in the combo, which may be a new drive,
        // not the one the cache used before this call.
        CacheSettings.setCacheSize (NativeHelper.getTotalDiskSpace(((List<File>) storageDriveCombo.getData()).get(storageDriveCombo.getSelectionIndex()).getAbsolutePath()) * percent / 100);

        // Adjust where the local cache lives
        List<File> drives = (List<File>) storageDriveCombo.getData();
        int idx = storageDriveCombo.getSelectionIndex();
        log.info("[applyAdvancedSettings] Setting user cache dir.  New Root: " + drives.get(idx));
        // The new root is saved only after the size, so both settings refer to the drive the user
        // chose.
        CacheSettings.setUserCacheDirRoot (drives.get(idx));
        log.info("[applyAdvancedSettings] User cache dir set.");
        
        // Set the combo to current dir
        File root = CacheSettings.getUserCacheDirRoot();
        log.info("[applyAdvancedSettings] Getting user cache dir.  Root set to: " + root);
        // Reads back the root that CacheSettings now reports and selects it, so the combo shows
        // where the cache actually ended up; indexOf returns -1 when that root is not in the list.
        idx = drives.indexOf(root);
        storageDriveCombo.select(idx);
    }

    @Override
    public void reset()
    {
        // The saved percentage is put on the scale before updateStorageSlider reads it, so the
        // label and any clamp to the minimum apply to the stored value.
        storageSizeScale.setSelection (CacheSettings.getCacheSizePercentage ());
        updateStorageSlider ();
        // Rebuilt last, so the drive list, with current disk sizes, is read fresh each time the
        // tab is reset.
        resetStorageCombo();
    }

}
