/*
 * Builds and runs an SWT panel where the user picks folders to link. It gathers candidates from
 * watched folders, installed media program roots, media scans and the folder dialog, and keeps
 * them per section in sorted node sets. It draws those sets as check trees, shows a projected
 * storage total, and turns the selection into FolderWatcher calls in apply. Media scans and folder
 * size walks each run on their own single-thread executor, and every widget change is passed to
 * the UI thread through ZumoUI.syncExec or asyncExec. construct must run before anything is drawn;
 * until then, and after the parent is disposed, render and clear calls do nothing.
 */
package com.elrador.media.ui;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.MediaSelectorConfig;
import com.elrador.exceptions.MediaException;
import com.elrador.exceptions.MediaNoSpaceException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.file.UserFilePrefs;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.FolderWatcherException;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.media.MediaProgressListener;
import com.elrador.media.MediaScanner;
import com.elrador.media.MediaScannerInfo;
import com.elrador.media.MediaType;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.FileCheckTree;
import com.elrador.swt.SafeListener;
import com.elrador.sync.SyncManager;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MediaSelector {

    /**
     * Translator for all user-facing strings. It is declared first because static fields
     * initialise in order, and UPGRADE_LINK on the next line already calls it.
     */
    protected static I18n i18n = I18nFactory.getI18n(MediaSelector.class, "com.elrador.i18n.Messages");
    private static final String UPGRADE_LINK = i18n.tr("Upgrade Account");

    /**
     * Colour settings are read once when the class loads and are passed to _ui.getColor by string
     * each time something is drawn, so configuration changes made later are not seen by an open
     * panel.
     */
    private static final String BACKGROUND_COLOR = MediaSelectorConfig.getBackgroundColor();
    private static final String HEADER_TEXT_COLOR = MediaSelectorConfig.getHeaderTextColor();
    private static final String HEADER_SIZE_TEXT_COLOR = MediaSelectorConfig.getHeaderSizeTextColor();
    private static final String HEADER_BACKGROUND_COLOR = MediaSelectorConfig.getHeaderBackgroundColor();


    private static final String SCAN_TEXT_COLOR = MediaSelectorConfig.getScanTextColor();
    private static final String STORAGE_TEXT_NORMAL_COLOR = MediaSelectorConfig.getStorageTextNormalColor();
    private static final String STORAGE_TEXT_PRE_SIGNUP_COLOR = MediaSelectorConfig.getStorageUsedWizardTextColor();
    private static final String STORAGE_TEXT_OK_COLOR = MediaSelectorConfig.getStorageUsedOkTextColor();
    private static final String STORAGE_TEXT_ERROR_COLOR = MediaSelectorConfig.getStorageUsedErrorTextColor();

    /**
     * Most nodes drawn in a Music, Photo or Documents section, not counting prioritised ones.
     * Watched and Other sections ignore this limit; see the loop in renderSection.
     */
    private static final int MAX_SHOWN = 5;
    private Font headerFont;
    private Font headerSelectedFont;
    private Font itemFont;
    private Font scanFont;
    private Font storageFont;

    /**
     * Section composites are created in this declaration order, so Watched is drawn at the top and
     * Other at the bottom. startScan also handles scan results section by section in this order.
     */
    private enum Section { Watched, Music, Photo, Documents, Other }
    protected ZumoUI _ui;
    protected Shell _shell;
    protected boolean _wizard;

    protected ScrolledComposite folderScrollableArea;
    protected Composite folderSelectionArea;
    protected Composite folderSelectionFooter;
    protected Button addButton;
    protected Composite storageText;
    protected CLabel folderText;
    protected Label spinner;
    protected Label spinnerText;
    /**
     * RunnableManager id of the footer spinner animation. The value 0 means no animation is
     * registered, which startSpinner and stopSpinner use as their not-running marker.
     */
    protected long currentSpinnerID;
    protected Link upgradeLink;
    /**
     * True from the end of construct until the parent composite is disposed. renderSection,
     * clearSection and setScanning skip all widget work while it is false.
     */
    protected boolean _uiReady;

    /**
     * Composite holding the scanning animation and the current-folder label. constructScanNode
     * builds it and clearScanNode disposes it.
     */
    protected Composite _scanItem;

    /**
     * Every known candidate folder per section, kept in a MediaSet ordered by the comparator built
     * in the constructor. This is the model and is independent of what is currently drawn.
     */
    protected Map<Section, SortedSet<File>> _nodes;
    /**
     * Folders actually drawn by the last render of each section. isNode, the storage totals,
     * canApply and apply only consider folders in these sets, so a folder held back by MAX_SHOWN
     * is ignored by all of them.
     */
    protected Map<Section, Set<File>> _visibleNodes;
    /**
     * Folders whose root checkbox is ticked. A folder may be checked without being visible, for
     * example watched folders seeded in the constructor before anything is rendered.
     */
    protected Set<File> _checked;
    /**
     * Folders sorted ahead of all others in their section and exempt from MAX_SHOWN: installed
     * program roots, plus scan results when the scan info asks to prioritise their media type.
     */
    protected Set<File> _prioritize;
    /**
     * Byte totals per folder, filled by the size walk in constructNode and by MediaScanner, which
     * receives this same map. A missing key means the folder has not been measured yet, and
     * canApply refuses to continue while a visible checked folder has no entry.
     */
    protected Map<File, Long> _sizes;
    /**
     * Optional icon resource path per root folder, used by the tree instead of the section's
     * default folder icon.
     */
    protected Map<File, String> _icons;
    /**
     * Folders left out under each root. Their sizes are subtracted from the root's size in section
     * headers and storage totals, and apply turns them into FolderWatcher exclusions.
     */
    protected Map<File, Set<File>> _exclusions;
    /**
     * Section composites and, in _headerSizes, the size label of each section's most recently
     * built header. updateSection writes its total into that label.
     */
    protected Map<Section, Composite> _sections;
    protected Map<Section, StyledText> _headerSizes;
    /**
     * Callbacks run by fireChange at the end of every storage recalculation, on the UI thread.
     */
    protected List<Runnable> _changeRunnables;

    /**
     * A single thread, so scans submitted by startScan run one after another, never at the same
     * time.
     */
    protected ExecutorService _scanThreadExecutor;
    /**
     * Runs size walks one at a time on a minimum-priority thread. _numSizeThreads counts walks
     * that have been queued and not yet finished, so the footer spinner stops only after the last
     * one.
     */
    protected ExecutorService _sizeThreadExecutor;
    protected int _numSizeThreads;

    protected MediaScanner _mediaScanner;

    /**
     * RunnableManager id of the periodic quota check registered in the constructor; dispose
     * unregisters it with this id.
     */
    protected long _quotaUpdateRunnableId;

    /**
     * Number of scans that have been submitted and have not finished, guarded by scansLock. While
     * it is above zero, renderSection draws nothing and the scan node is shown instead.
     */
    protected Integer scansRunning;
    private final Object scansLock = new Object();

    /**
     * The account limit taken from the quota, used by hasSpace and the footer text.
     */
    protected long storageSpaceAvailable;
    /**
     * Projected storage after applying the current selection, computed by recalculateStorageSpace
     * and never below zero.
     */
    protected long storageSpaceUsed;
    /**
     * Storage use reported by the server. The value -1 means it must be fetched again on the next
     * recalculation.
     */
    protected long storageSpaceUsedCache;

    /**
     * Last value passed to setEnabled.
     */
    protected boolean selectionAreaEnabled;

    /**
     * Display-wide wheel filter, created once and used only on Windows.
     */
    protected SafeListener _scrollHandler;

    protected static Log log = LogFactory.getLog(MediaSelector.class);


    /**
     * Builds a selector for the normal panel, which includes the storage footer.
     */
    public MediaSelector(ZumoUI ui, Shell shell) {
        this(ui, shell, false);
    }

    /**
     * Seeds the model from the current watched folders and installed media programs, creates the
     * executors and the scanner, and registers the periodic quota check. No widgets are created
     * until construct.
     */
    public MediaSelector(ZumoUI ui, Shell shell, boolean isWizard) {
        _ui = ui;
        _shell = shell;
        _wizard = isWizard;
        _uiReady = false;
        _changeRunnables = Collections.synchronizedList(new ArrayList<Runnable>());

        // These collections are wrapped as synchronized because the scan thread, the size thread
        // and the UI thread all use them. Iterating still needs a lock on the collection itself,
        // which renderSection, updateSection and recalculateStorageSpace take.
        _checked = Collections.synchronizedSet(new HashSet<File>());
        _prioritize = Collections.synchronizedSet(new HashSet<File>());
        _sizes = Collections.synchronizedMap(new HashMap<File, Long>());
        _icons = Collections.synchronizedMap(new HashMap<File, String>());
        _nodes = Collections.synchronizedMap(new HashMap<Section, SortedSet<File>>());
        _visibleNodes = Collections.synchronizedMap(new HashMap<Section, Set<File>>());
        _exclusions = Collections.synchronizedMap(new HashMap<File, Set<File>>());

        Set<File> watchedFolders = getWatchedFolders();

        for ( Section section : Section.values() ) {
            // Orders prioritised folders first, then larger folders first, then by absolute path.
            // For example, a prioritised 10 MB folder sorts before an unprioritised 100 MB one,
            // and among two unprioritised folders a 100 MB one sorts before a 10 MB one.
            Comparator<File> comparator = new Comparator<File>() {
                public int compare(File o1, File o2) {
                    if ( o1.equals(o2) ) {
                        return 0;
                    }

                    Boolean o1p = _prioritize.contains(o1);
                    // The arguments are swapped on purpose, so true sorts before false. With o1
                    // prioritised and o2 not, false.compareTo(true) is -1, which places o1 first.
                    int diff = Boolean.valueOf(_prioritize.contains(o2)).compareTo(o1p);
                    if ( diff != 0 ) {
                        return diff;
                    }

                    // A folder that has not been measured counts as 0 bytes here, so it sinks
                    // below measured folders until its size arrives and the set is sorted again.
                    Long o1s = _sizes.containsKey(o1) ? _sizes.get(o1) : 0;
                    diff = ((Long)(_sizes.containsKey(o2) ? _sizes.get(o2) : 0)).compareTo(o1s);
                    if ( diff != 0 ) {
                        return diff;
                    }

                    // The path tie-break keeps two distinct folders from comparing equal, so the
                    // order is total.
                    return o1.getAbsolutePath().compareTo(o2.getAbsolutePath());
                }
            };
            // The comparator reads _prioritize and _sizes only when the MediaSet sorts. A later
            // change to those maps therefore moves a folder only at the set's next add, remove or
            // clear.
            SortedSet<File> nodes = Collections.synchronizedSortedSet(new MediaSet<File>(comparator));
            _nodes.put(section, nodes);
            _visibleNodes.put(section, new HashSet<File>());

            // Folders already being watched start ticked, with their stored exclusions loaded so
            // the trees and totals match what is already linked.
            if ( section == Section.Watched ) {
                for ( File f : watchedFolders ) {
                    nodes.add(f);
                    _checked.add(f);
                    _exclusions.put(f, getExcludedFolders(f));
                }
            }
        }

        for (MediaProgram program : MediaProgram.getAllPrograms()) {
            File f = program.getRoot();
            // A program root that is already watched stays in Watched only. Otherwise it is
            // prioritised, placed in the section for the program's media type, given the program's
            // icon, and gets the program's exclusions merged into any it already has.
            if ( program.isInstalled() && f != null && !watchedFolders.contains(f) ) {
                _prioritize.add(f);
                _nodes.get(getSection(program.getMediaType())).add(f);
                _icons.put(f, program.getRootIconPath());
                setExclusions(f, program.getExclusions());
            }
        }

        _sections = new HashMap<Section, Composite>();
        _headerSizes = new HashMap<Section, StyledText>();

        _scanThreadExecutor = Executors.newSingleThreadExecutor();
        // Size walks get minimum thread priority so long directory traversals yield to the UI and
        // to scans.
        _sizeThreadExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        _numSizeThreads = 0;

        // The scanner writes into the same _sizes map, so sizes it finds during a scan are reused
        // by the trees and totals without another walk. Its progress callback shows each folder
        // being scanned in the scan node's label.
        _mediaScanner = new MediaScanner(_sizes);
        _mediaScanner.addProgressListener(new MediaProgressListener() {
            public void updateScanFolder(final File f) {
                ZumoUI.syncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        updateFolderText(f.getAbsolutePath());
                    }
                });
            }
        });

        scansRunning = 0;
        selectionAreaEnabled = true;

        // Fonts come from _ui at fixed point sizes. The section title is bold and its size label
        // regular.
        headerFont = _ui.getSystemFontOfSize(9, SWT.BOLD);
        headerSelectedFont = _ui.getSystemFontOfSize(9, 0);
        itemFont = _ui.getSystemFontOfSize(8, 0);
        scanFont = _ui.getSystemFontOfSize(13, 0);
        storageFont = _ui.getSystemFontOfSize(9, SWT.BOLD);

        // Marks the server figure as stale so the first quota check fetches it.
        expireStorageCache();
        // Periodic quota check: it recomputes the projected storage and forces a sync whenever the
        // selection no longer fits. The 10 * 1000 argument is the period passed to
        // RunnableManager.
        _quotaUpdateRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                recalculateStorageSpace();
                if ( !hasSpace() ) {
                    SyncManager.getInstance().forceSync();
                }
            }
        }, 10 * 1000, true);
    }

    /**
     * Stops scanning and the work tied to this selector. Its widgets are disposed along with their
     * parent.
     */
    public void dispose() {
        cancelScan();
        RunnableManager.getInstance().unregisterRunnable(_quotaUpdateRunnableId);
        deregisterScrollHandler();
    }

    /**
     * Updates the model only. Callers redraw and recalculate storage themselves, as the tree's
     * setChecked and browseAndAddFile do.
     */
    public void setNodeChecked(File node, boolean checked) {
        if ( checked ) {
            _checked.add(node);
        }
        else {
            _checked.remove(node);
        }
    }

    /**
     * Merges into any existing exclusion set instead of replacing it. The set is created on first
     * use so the tree code can keep a reference to it.
     */
    public void setExclusions(File node, Set<File> exclusions) {
        Set<File> set = _exclusions.get(node);
        if ( set == null ) {
            set = new HashSet<File>();
            _exclusions.put(node, set);
        }

        set.addAll(exclusions);
    }

    /**
     * Creates the scrollable section area and, outside the wizard, the footer with the size
     * spinner, upgrade link and storage text. It then marks the UI ready and draws every section.
     */
    public void construct(Composite parent, int style) {
        Composite c = new Composite(parent, style);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 2;
        layout.marginWidth = 2;
        layout.verticalSpacing = 0;
        c.setLayout(layout);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        c.setLayoutData(gridData);

        // Only the vertical bar exists. The content is sized through setMinSize in refresh so the
        // bar tracks the full height of all sections.
        folderScrollableArea = new ScrolledComposite(c, SWT.V_SCROLL);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        folderScrollableArea.setLayout(layout);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = SWT.FILL;
        folderScrollableArea.setLayoutData(gridData);

        folderScrollableArea.setExpandHorizontal(true);
        folderScrollableArea.setExpandVertical(true);
        // scrollArea moves the bar by this increment for each wheel step.
        folderScrollableArea.getVerticalBar().setIncrement(100);

        folderSelectionArea = new Composite(folderScrollableArea, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.verticalSpacing = 0;
        folderSelectionArea.setLayout(layout);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        folderSelectionArea.setLayoutData(gridData);
        folderSelectionArea.setBackground(_ui.getColor(BACKGROUND_COLOR));
        // Child composites inherit the area's background unless they set their own, as section
        // headers do.
        folderSelectionArea.setBackgroundMode(SWT.INHERIT_DEFAULT);
        folderScrollableArea.setContent(folderSelectionArea);

        folderScrollableArea.redraw();

        // Each section starts excluded from layout and invisible, so it takes no space until
        // renderSection finds something to show.
        for ( Section section : Section.values() ) {
            Composite s = new Composite(folderSelectionArea, SWT.NONE);
            gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
            gridData.exclude = true;
            s.setLayoutData(gridData);
            layout = new GridLayout();
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            layout.verticalSpacing = 0;
            s.setLayout(layout);
            _sections.put(section, s);
        }

        // Only has an effect on Windows; see registerScrollHandler.
        registerScrollHandler();

        // In the wizard the footer is not built, so spinner, spinnerText, storageText and
        // upgradeLink stay null. Every method that touches them checks for null first.
        if (!_wizard) {
            folderSelectionFooter = new Composite(parent, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 4;
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            folderSelectionFooter.setLayout(layout);
            gridData = new GridData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
            folderSelectionFooter.setLayoutData(gridData);

            spinner = new Label(folderSelectionFooter, SWT.NONE);
            gridData = new GridData();
            gridData.widthHint = 20;
            spinner.setLayoutData(gridData);
            spinner.setVisible(false);

            spinnerText = new Label(folderSelectionFooter, SWT.NONE);
            gridData = new GridData();
            gridData.horizontalAlignment = SWT.FILL;
            gridData.grabExcessHorizontalSpace = true;
            spinnerText.setLayoutData(gridData);
            spinnerText.setText(i18n.tr("Calculating folder sizes..."));
            spinnerText.setVisible(false);

            // Hidden and excluded from layout until recalculateStorageSpace finds that the
            // selection is over the limit.
            upgradeLink = new Link(folderSelectionFooter, SWT.LEFT);
            gridData = new GridData();
            gridData.horizontalAlignment = SWT.FILL;
            gridData.grabExcessHorizontalSpace = true;
            gridData.exclude = true;
            upgradeLink.setLayoutData(gridData);
            upgradeLink.setVisible(false);
            upgradeLink.setText("<A>" + UPGRADE_LINK + "</A>");
            upgradeLink.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    URLHelper.launchPageWithLogin("/settings/billing");
                }
            });

            storageText = new Composite(folderSelectionFooter, SWT.None);
            gridData = new GridData();
            gridData.horizontalAlignment = GridData.END;
            gridData.grabExcessHorizontalSpace = true;
            gridData.verticalAlignment = GridData.CENTER;
            gridData.grabExcessVerticalSpace = true;
            gridData.widthHint = 280;
            gridData.heightHint = 16;
            storageText.setLayoutData(gridData);

            // Draws the storage line right-aligned by hand, in two colours.
            storageText.addListener(SWT.Paint, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    Rectangle bounds = storageText.getClientArea();
                    // Before a subscription there is no quota, so only the selected total is
                    // shown.
                    if (UserSettings.needsToSubscribe()) {
                        String selectedText = i18n.tr("Total Selected:") + " ";
                        String bytes = UIHelper.readableBytes(storageSpaceUsed, 1);

                        event.gc.setFont(storageFont);
                        event.gc.setForeground(_ui.getColor(STORAGE_TEXT_NORMAL_COLOR));
                        Point extent = event.gc.textExtent(selectedText + bytes);
                        // The label is drawn where the whole string would start, and then the
                        // value is drawn over the tail in its own colour. For "Total Selected: 3.2
                        // GB", the first part starts at width minus the width of the full text and
                        // the value ends flush with the right edge.
                        event.gc.drawText(selectedText, bounds.width - extent.x, bounds.height / 2 - extent.y / 2);

                        event.gc.setForeground(_ui.getColor(STORAGE_TEXT_PRE_SIGNUP_COLOR));
                        extent = event.gc.textExtent(bytes);
                        event.gc.drawText(bytes, bounds.width - extent.x, bounds.height / 2 - extent.y / 2);
                    } else {
                        String storageUsed = UIHelper.readableBytes(storageSpaceUsed, 1);
                        String usedText = storageUsed + " " + i18n.tr("used") +  " | ";
                        String statusText = "";
                        Color statusTextColor = null;
                        // Over the limit the excess is shown, otherwise the remainder. With a 50
                        // GB limit, 55 GB used shows "5 GB over" in the error colour, while 45 GB
                        // used shows "5 GB free" in the OK colour.
                        if (!hasSpace()) {
                            statusText += UIHelper.readableBytes(storageSpaceUsed - storageSpaceAvailable, 1) + " " + i18n.tr("over");
                            statusTextColor = _ui.getColor(STORAGE_TEXT_ERROR_COLOR);
                        } else {
                            statusText += UIHelper.readableBytes(storageSpaceAvailable - storageSpaceUsed, 1) + " " + i18n.tr("free");
                            statusTextColor = _ui.getColor(STORAGE_TEXT_OK_COLOR);
                        }

                        event.gc.setFont(storageFont);
                        event.gc.setForeground(_ui.getColor(STORAGE_TEXT_NORMAL_COLOR));
                        Point extent = event.gc.textExtent(usedText + statusText);
                        event.gc.drawText(usedText, bounds.width - extent.x, bounds.height / 2 - extent.y / 2);

                        event.gc.setForeground(statusTextColor);
                        extent = event.gc.textExtent(statusText);
                        event.gc.drawText(statusText, bounds.width - extent.x, bounds.height / 2 - extent.y / 2);
                    }
                }
            });
        }

        _uiReady = true;
        // Once the parent is disposed, later background renders and clears become no-ops instead
        // of touching disposed widgets.
        parent.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                _uiReady = false;
            }
        });
        // Draws the model that has built up since the constructor.
        renderSections();

        // Any setScanning call made before construct was skipped because the UI was not ready, so
        // a scan that is still running gets its scan node here.
        synchronized(scansLock) {
            if ( isScanning() ) {
                setScanning(true);
            }
        }
        recalculateStorageSpace();
    }

    /**
     * Scans with a default MediaScannerInfo, which supplies the roots, the cache flag and the
     * result handling.
     */
    public void startScan() {
        startScan(new MediaScannerInfo());
    }

    /**
     * Queues a media scan and merges its photo and music roots into those sections when it
     * finishes. Sections other than Watched are cleared at once so stale results disappear while
     * the scan runs.
     */
    public void startScan(final MediaScannerInfo info) {
        for ( Section section : Section.values() ) {
            if ( section != Section.Watched ) {
                clearSection(section);
            }
        }

        // The counter goes up before the task is queued, so isScanning is already true and
        // renderSection draws nothing, even while an earlier scan still holds the executor.
        synchronized(scansLock) {
            scansRunning++;
        }

        _scanThreadExecutor.submit(new SafeRunnable() {
            @Override
            public void safeRun() {
                setScanning(true);
                // Blocks this executor thread until the scan is done. Sizes the scanner measures
                // land in _sizes as it goes.
                _mediaScanner.findMediaFolders(info.scanRoots(), info.skipCache());
                // Only the last outstanding scan removes the scan node. setScanning(false) clears
                // every section, and the renders below then fill them again.
                synchronized(scansLock) {
                    scansRunning--;
                    if ( !isScanning() ) {
                        setScanning(false);
                    }
                }

                // The info object decides whether this scanner's results should be used. If not,
                // the model is simply redrawn as it was.
                if ( info.resultsValid(_mediaScanner) ) {
                    Set<File> addedFiles = new HashSet<File>();
                    for ( Section section : Section.values() ) {
                        MediaType type = MediaType.Empty;
                        Set<File> existing = null;
                        // These sections are not filled by the scanner, so they are only redrawn.
                        if ( section == Section.Watched || section == Section.Other || section == Section.Documents ) {
                            renderSection(section);
                            continue;
                        }

                        // Only Photo and Music reach this switch.
                        switch ( section ) {
                        case Photo:
                            existing = _mediaScanner.getPhotoRoots();
                            type = MediaType.Photo;
                            break;
                        case Music:
                            existing = _mediaScanner.getMusicRoots();
                            type = MediaType.Music;
                            break;
                        }

                        // The set is reused for each section, so it must be emptied before
                        // collecting new roots.
                        addedFiles.clear();
                        if ( existing != null && existing.size() > 0 ) {
                            for ( File f : existing ) {
                                // Drops roots the FolderWatcher would refuse and roots related to
                                // an already visible node. Sections are handled in enum order, so
                                // music roots rendered just before are already visible when photo
                                // roots are checked.
                                if ( FolderWatcher.canAddFolderNoThrow(f) && !isChildOfCurrentNode(f) ) {
                                    addedFiles.add(f);
                                }
                            }
                        }

                        // addNodes also renders the section, which makes its new nodes visible to
                        // the check on the next section.
                        addNodes(section, addedFiles, info.prioritizeMediaType(type));
                    }
                }
                else {
                    renderSections();
                }

                info.onScanFinish();
            }
        });
    }

    /**
     * Asks the scanner to stop. The queued task still runs its bookkeeping after findMediaFolders
     * returns.
     */
    public void cancelScan() {
        if ( _mediaScanner != null ) {
            _mediaScanner.cancel();
        }
    }

    /**
     * Reads the counter under scansLock, so it is consistent with the updates in startScan.
     */
    public boolean isScanning() {
        boolean scanning;
        synchronized(scansLock) {
            scanning = scansRunning > 0;
        }
        return scanning;
    }

    /**
     * Asks WatchedFolderInfo each time instead of using the Watched section, so it reflects links
     * made outside this selector.
     */
    public boolean isWatched(File file) {
        return getWatchedFolders().contains(file);
    }

    /**
     * Single-folder form of addNodes, without prioritising.
     */
    protected void addNode(Section section, File node) {
        Set<File> nodes = new HashSet<File>();
        nodes.add(node);
        addNodes(section, nodes, false);
    }

    /**
     * Prioritisation must be recorded before addAll, because the MediaSet sorts during addAll
     * using the current _prioritize set. The section is then redrawn.
     */
    protected void addNodes(Section section, Set<File> nodes, boolean prioritize) {
        SortedSet<File> s = _nodes.get(section);
        if (prioritize) {
            _prioritize.addAll(nodes);
        }
        s.addAll(nodes);

        renderSection(section);
    }

    protected void removeNode(Section section, File node) {
        Set<File> nodes = new HashSet<File>();
        nodes.add(node);
        removeNodes(section, nodes);
    }

    /**
     * Removes the folders from this section's model and redraws it. The checked state and sizes
     * are kept.
     */
    protected void removeNodes(Section section, Set<File> nodes) {
        SortedSet<File> s = _nodes.get(section);
        s.removeAll(nodes);

        renderSection(section);
    }

    /**
     * Removes the folders from every section, redrawing each one.
     */
    protected void removeNodes(Set<File> nodes) {
        for ( Section section : Section.values() ) {
            removeNodes(section, nodes);
        }
    }

    /**
     * Empties the section's model and redraws it, which leaves it hidden unless the empty-section
     * rule in renderSection shows it.
     */
    protected void clearNodes(Section section) {
        SortedSet<File> s = _nodes.get(section);
        s.clear();

        renderSection(section);
    }

    /**
     * Replaces the section's contents in one step and redraws it once.
     */
    protected void replaceNodes(Section section, Set<File> nodes) {
        SortedSet<File> s = _nodes.get(section);
        s.clear();
        s.addAll(nodes);

        renderSection(section);
    }

    /**
     * Moves newly linked folders into Watched and out of the other sections. It does not redraw;
     * apply does that afterwards.
     */
    protected void watchNodes(Set<File> nodes) {
        for (    Section section : Section.values() ) {
            if ( section == Section.Watched ) {
                _nodes.get(section).addAll(nodes);
            }
            else {
                _nodes.get(section).removeAll(nodes);
            }
        }
    }

    /**
     * Moves unlinked folders to Other, where they stay offered but unticked. Other is skipped in
     * the removal loop so the folders are not removed again after being added. It does not redraw.
     */
    protected void unwatchNodes(Set<File> nodes) {
        _nodes.get(Section.Watched).removeAll(nodes);

        for ( Section section : Section.values() ) {
            if ( section == Section.Watched || section == Section.Other ) {
                continue;
            }
            _nodes.get(section).removeAll(nodes);
        }

        _nodes.get(Section.Other).addAll(nodes);
    }

    /**
     * Looks only at visible nodes, so a folder that is in the model but was not drawn counts as
     * not a node.
     */
    protected boolean isNode(File file) {
        for ( Section section : Section.values() ) {
            if ( _visibleNodes.get(section).contains(file) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds one section's widgets from its model on the UI thread. It then recomputes the
     * header total, which must run after the section has been built so that isNode sees the new
     * visible set. Nothing happens before construct or while any scan is outstanding.
     */
    protected void renderSection(final Section section) {
        if (_uiReady && !isScanning()) {
            ZumoUI.syncExec(new SafeRunnable() {
                @Override
                public void safeRun() {
                    clearSection(section);

                    SortedSet<File> nodes = _nodes.get(section);
                    Set<File> visible = _visibleNodes.get(section);
                    // An empty section stays hidden, except Other, which always shows its header,
                    // and Watched outside the wizard, which shows a placeholder message.
                    if ( nodes.size() == 0 && section != Section.Other && (_wizard || section != Section.Watched) ) {
                        return;
                    }

                    Composite s = _sections.get(section);
                    // Undoes the layout exclusion set by clearSection so the section takes space
                    // again.
                    GridData layoutData = (GridData)s.getLayoutData();
                    layoutData.exclude = false;
                    s.setVisible(true);
                    constructHeader(section);

                    if ( nodes.size() > 0 ) {
                        // Iterating a synchronized set needs its own lock, otherwise the size
                        // thread could change the set during the loop.
                        synchronized(nodes) {
                            int i = 0;
                            for ( File node : nodes ) {
                                // Past MAX_SHOWN, drawing stops at the first non-prioritised node.
                                // With 7 unprioritised music folders, i reaches 6 on the sixth, so
                                // 5 are drawn. Prioritised folders sort first, so they are always
                                // drawn, even when there are more than 5.
                                if ( (++i > MAX_SHOWN) && !_prioritize.contains(node) && (section != Section.Watched) && (section != Section.Other) ) {
                                    break;
                                }
                                visible.add(node);
                                constructNode(section, node);
                            }
                        }
                    }
                    else if ( section != Section.Other ) {
                        constructEmptyNode(section);
                    }

                    s.layout();
                    refresh();
                    // The set of visible nodes has changed, which changes what counts toward the
                    // storage total.
                    recalculateStorageSpace();
                }
            });

            updateSection(section);
        }
    }

    protected void renderSections() {
        for (Section section : Section.values()) {
            renderSection(section);
        }
    }

    /**
     * Recomputes the "N selected" label of a section's header from its visible, checked and
     * measured roots, minus the measured sizes of their exclusions. Sections without a header
     * built yet are skipped.
     */
    protected void updateSection(final Section section) {
        ZumoUI.syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                StyledText header = _headerSizes.get(section);
                if ( header == null ) {
                    return;
                }

                SortedSet<File> nodes = _nodes.get(section);
                long total = 0;
                synchronized(nodes) {
                    for ( File node : nodes ) {
                        // Nodes held back by MAX_SHOWN are not counted.
                        if ( !isNode(node) ) {
                            continue;
                        }

                        // A root whose size is unknown adds nothing yet, and an exclusion is
                        // subtracted only once its own size is known. For example, a checked 10 GB
                        // root with a measured 2 GB excluded subfolder adds 8 GB.
                        if ( _sizes.containsKey(node) && _checked.contains(node) ) {
                            total += _sizes.get(node);
                            if ( _exclusions.get(node) != null ) {
                                for ( File exclusion : _exclusions.get(node) ) {
                                    if ( _sizes.containsKey(exclusion) ) {
                                        total -= _sizes.get(exclusion);
                                    }
                                }
                            }
                        }
                    }
                }

                // Only the number part is styled. Its length comes from the readable size, so the
                // translated "{0} selected" string must begin with the placeholder for the style
                // range to line up.
                if ( total > 0 ) {
                    String readable = UIHelper.readableBytes(total, 1);
                    header.setText(i18n.tr("{0} selected", readable));
                    header.setStyleRange(new StyleRange(0, readable.length(), _ui.getColor(HEADER_SIZE_TEXT_COLOR),  _ui.getColor(HEADER_BACKGROUND_COLOR)));
                    header.layout();
                }
                else {
                    header.setText("");
                }
            }
        });
    }

    protected void updateSections() {
        for (Section section : Section.values()) {
            updateSection(section);
        }
    }

    /**
     * Disposes a section's widgets and hides it. The visible set is cleared at once on the calling
     * thread, so isNode turns false before the UI work runs.
     */
    protected void clearSection(final Section section) {
        if (!_uiReady) return;
        _visibleNodes.get(section).clear();
        ZumoUI.syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                Composite s = _sections.get(section);
                for ( Control c : s.getChildren() ) {
                    if ( c != null && !c.isDisposed() ) {
                        c.dispose();
                    }
                }

                GridData gd = (GridData)s.getLayoutData();
                gd.exclude = true;
                s.setVisible(false);

                refresh();
            }
        });
    }

    /**
     * Empties every section and removes the scan node.
     */
    protected void clear() {
        for (Section section : Section.values()) {
            clearSection(section);
        }
        clearScanNode();
    }

    /**
     * Replaces the whole panel with the scan node, or with nothing when scanning stops. The
     * sections then reappear through the renders that follow.
     */
    protected void setScanning(final boolean enabled) {
        if (!_uiReady) return;
        ZumoUI.syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                clear();

                if ( enabled ) {
                    constructScanNode();
                }
                refresh();
            }
        });
    }

    /**
     * Runs later on the UI thread, so many calls in a row are cheap to make. It relays out the
     * content and updates the scroll range.
     */
    protected void refresh() {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if ( folderSelectionArea != null && !folderSelectionArea.isDisposed()
                        && folderScrollableArea != null && !folderScrollableArea.isDisposed() ) {
                    folderSelectionArea.layout(true, true);
                    // The scrolled composite needs the content's preferred size as its minimum
                    // size, otherwise the vertical bar would not cover the content below the
                    // viewport.
                    folderScrollableArea.setMinSize(folderSelectionArea.computeSize(-1, -1));
                    folderScrollableArea.layout(true, true);
                    folderSelectionArea.redraw();
                    folderScrollableArea.redraw();
                }
            }
        });
    }

    /**
     * Builds the centred scanning message with an animated image and a label for the folder being
     * scanned. The widgets are children of the selection area, so clear disposes them with the
     * rest.
     */
    protected void constructScanNode() {
        if ( folderSelectionArea == null || folderSelectionArea.isDisposed() ) {
            return;
        }

        Composite s = new Composite(folderSelectionArea, SWT.NONE);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = true;
        s.setLayoutData(gridData);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        s.setLayout(layout);
        // Wheel events over the scan message scroll the area like the trees do.
        s.addListener(SWT.MouseVerticalWheel, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                scrollArea(event);
            }
        });

        _scanItem = s;

        Composite n = new Composite(_scanItem, SWT.NONE);
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.CENTER;
        gridData.grabExcessHorizontalSpace = true;
        gridData.verticalAlignment = GridData.CENTER;
        gridData.grabExcessVerticalSpace = true;
        n.setLayoutData(gridData);
        layout = new GridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 8;
        n.setLayout(layout);

        final Label spinner = new Label(n, SWT.NONE);
        final ImageLoader loader = new ImageLoader();
        // The animation frames are decoded once and reused by every tick of the runnable below.
        loader.load(ResourceHelper.findResource("wizard/media/scan_spinner.gif").getPath());

        spinner.setImage(new Image(_ui.getDisplay(), loader.data[0]));

        // A one-element array lets the runnable read its own id, which is only known after
        // registration.
        final long[] runnableID = new long[1];
        SafeRunnable spinnerAnimation = new SafeRunnable() {
            int imageNumber = 0;

            @Override
            public void safeRun() {
                // The runnable unregisters itself once the label is gone, so disposing the scan
                // node also stops the animation.
                if (spinner == null || spinner.isDisposed()) {
                    RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
                    return;
                }

                // Advances and wraps the frame index. With 12 frames, index 11 goes back to 0.
                imageNumber = (imageNumber == loader.data.length - 1) ? 0 : (imageNumber + 1);
                ImageData imageData = loader.data[imageNumber];
                // A new Image is made for each frame and the previous one is disposed, so only one
                // native image is held at a time.
                Image spinnerImage = new Image(_ui.getDisplay(), imageData);
                Image oldImage = spinner.getImage();
                if (oldImage != null && !oldImage.isDisposed()) {
                    oldImage.dispose();
                }
                spinner.setImage(spinnerImage);

                spinner.redraw();
            }
        };

        // The animation is registered with RunnableManager using the period 83.
        runnableID[0] = RunnableManager.getInstance().registerRunnable(spinnerAnimation, 83, true);


        Label plainText = new Label(n, SWT.NONE);
        plainText.setText(i18n.tr("Scanning for media folders..."));
        plainText.setFont(scanFont);
        plainText.setForeground(_ui.getColor(SCAN_TEXT_COLOR));

        // Filled by updateFolderText from the scanner's progress callback.
        folderText = new CLabel(n, SWT.LEFT);
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        folderText.setLayoutData(gridData);
        folderText.setFont(itemFont);
    }

    /**
     * Ignored once the scan node has been disposed, since progress callbacks can arrive after
     * clear.
     */
    protected void updateFolderText(String text) {
        if (folderText != null && !folderText.isDisposed()) {
            folderText.setText(text);
        }
    }

    /**
     * Safe to call repeatedly, and before any scan node exists.
     */
    protected void clearScanNode() {
        if ( _scanItem != null && !_scanItem.isDisposed() ) {
            _scanItem.dispose();
        }
    }

    /**
     * Adds the title row to a section and records its size label for updateSection. The label is a
     * read-only StyledText so that the size part can be coloured separately.
     */
    protected void constructHeader(Section section) {
        Composite s = _sections.get(section);
        Composite c = new Composite(s, SWT.NONE);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        c.setLayoutData(gridData);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.horizontalSpacing = 5;
        c.setLayout(layout);
        c.setBackground(_ui.getColor(HEADER_BACKGROUND_COLOR));
        c.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

        Label text = new Label(c, SWT.NONE);
        switch (section) {
        case Watched:
            text.setText(i18n.tr("Currently Linked:"));
            break;
        case Music:
            text.setText(i18n.tr("Music:"));
            break;
        case Photo:
            text.setText(i18n.tr("Photos:"));
            break;
        case Other:
            text.setText(i18n.tr("Other:"));
            break;
        case Documents:
            text.setText(i18n.tr("Documents:"));
            break;
        }
        text.setFont(headerFont);

        StyledText size = new StyledText(c, SWT.NONE);
        size.setFont(headerSelectedFont);
        gridData = new GridData();
        gridData.verticalIndent = 0;
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        size.setLayoutData(gridData);
        size.setSelectionBackground(_ui.getColor(HEADER_BACKGROUND_COLOR));
        size.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        // Hiding the caret and using the arrow cursor make the read-only text look like a plain
        // label.
        size.getCaret().setVisible(false);
        size.setEditable(false);
        _headerSizes.put(section, size);
    }

    /**
     * Placeholder row for a section with no folders, as chosen by renderSection.
     */
    protected void constructEmptyNode(Section section) {
        Composite s = _sections.get(section);
        Composite c = new Composite(s, SWT.NONE);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        c.setLayoutData(gridData);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        layout.marginLeft = 5;
        c.setLayout(layout);
        c.setForeground(_ui.getColor(HEADER_TEXT_COLOR));

        Label text = new Label(c, SWT.NONE);
        gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        gridData.horizontalAlignment = SWT.FILL;
        text.setLayoutData(gridData);
        text.setFont(itemFont);
        switch (section) {
        case Watched:
            text.setText(i18n.tr("No linked folders yet. Link a folder to access it on your other computers"));
            break;
        case Photo:
            text.setText(i18n.tr("No Photo folders found."));
            break;
        case Music:
            text.setText(i18n.tr("No Music folders found."));
            break;
        case Other:
            text.setText(i18n.tr("No Other folders found."));
            break;
        case Documents:
            text.setText(i18n.tr("No Document folders found."));
            break;
        }
    }

    /**
     * Adds a checkable tree for one root folder to its section. The tree's callbacks read and
     * write this class's shared maps, and the root's exclusion set is captured by reference so
     * edits show up in totals and in apply.
     */
    protected void constructNode(final Section type, final File folder) {
        final Composite s = _sections.get(type);
        // Ensures the root has an exclusion set that the tree callbacks can modify.
        if ( !_exclusions.containsKey(folder) ) {
            _exclusions.put(folder, new HashSet<File>());
        }
        final Set<File> exclusions = _exclusions.get(folder);

        Tree fileTree = new FileCheckTree(_ui) {
            private static final int PATH_COLUMN_COMPACT_WIDTH = 80;

            @Override
            protected File getRoot() {
                return folder;
            }

            @Override
            protected Image getImage(File file) {
                // An icon registered for the folder takes precedence. Otherwise the section
                // decides the icon, and Other and Documents share one.
                if ( _icons.containsKey(file) && _icons.get(file) != null ) {
                    return _ui.getImage(_icons.get(file));
                }
                else {
                    switch ( type ) {
                    case Watched:
                        return _ui.getImage("folders/folder.png");
                    case Music:
                        return _ui.getImage("folders/music.png");
                    case Photo:
                        return _ui.getImage("folders/photo.png");
                    case Other:
                        return _ui.getImage("folders/document.png");
                    case Documents:
                        return _ui.getImage("folders/document.png");
                    }
                }

                return null;
            }

            @Override
            protected boolean getChecked(File file) {
                // The root follows _checked. A descendant is ticked unless it is in the root's
                // exclusion set, so ticking is tracked only through exclusions.
                if ( file.equals(folder) ) {
                    return _checked.contains(file);
                }

                if ( exclusions.contains(file) ) {
                    return false;
                }
                return true;
            }

            @Override
            protected boolean getDisabled(File file) {
                // The root is always enabled. A descendant is disabled only when NativeHelper
                // reports it as a protected folder.
                if ( file.equals(folder) ) {
                    return false;
                }

                if ( !NativeHelper.isProtectedFolder(file) ) {
                    return false;
                }

                return true;
            }

            @Override
            protected void setChecked(File file, boolean checked) {
                // Toggling the root changes _checked, while toggling a descendant edits the
                // exclusions. Either way the header, the storage total and the layout are
                // refreshed.
                if ( file.equals(folder) ) {
                    setNodeChecked(folder, checked);
                }
                else if ( checked ) {
                    exclusions.remove(file);
                }
                else {
                    exclusions.add(file);
                }

                updateSection(type);
                recalculateStorageSpace();
                refresh();
            }

            @Override
            protected long getSize(final File file) {
                // An unmeasured folder returns 0 at once and a size walk is queued. The walk
                // refreshes the header and totals when it completes, and later calls read the
                // cached value.
                if ( !_sizes.containsKey(file) ) {
                    calculateSize(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            try {
                                findFolderSizes(file);
                                updateSection(type);
                                recalculateStorageSpace();
                                refresh();
                                // Releases this walk's count so the footer spinner stops after the
                                // last one.
                                calculateSizeFinished();
                            } catch (Exception e) {
                                String fileName = (file == null) ? "null" : file.getAbsolutePath();
                                log.error("Could not calculate size for folder: " + fileName, e);
                                // On failure the folder is recorded as 0 bytes, so later getSize
                                // calls return 0 instead of queuing another walk.
                                _sizes.put(file, 0L);
                            }
                        }
                        
                        // Depth-first sum of file lengths. Every subfolder's total is cached, so a
                        // root holding a 3 MB file and a subfolder with 2 MB stores 2 MB for the
                        // subfolder and 5 MB for the root. Folders already cached are not walked
                        // again.
                        protected long findFolderSizes(File folder) {
                            if ( _sizes.containsKey(folder) ) {
                                return _sizes.get(folder);
                            }

                            long totalSize = 0;
                            // A path that NativeHelper reports as a symlink is walked only when
                            // UserFilePrefs.symlinkExists also reports it; otherwise it counts as
                            // 0 bytes.
                            if (!NativeHelper.isSymlink(folder.getAbsolutePath()) || UserFilePrefs.symlinkExists(folder.getAbsolutePath())) {
                                File[] files = folder.listFiles();


                                // listFiles returns null for an unreadable directory, which is
                                // counted as empty.
                                if ( files != null ) {
                                    for ( File f : files ) {
                                        if ( f.isDirectory() ) {
                                            totalSize += findFolderSizes(f);
                                        }
                                        else {
                                            totalSize += f.length();
                                        }
                                    }
                                }
                            }

                            _sizes.put(folder, totalSize);
                            return totalSize;
                        } 
                    });
                    return 0;
                }

                return _sizes.get(file);
            }

            @Override
            protected int getNumExcluded(File file) {
                // Only the root shows an excluded count, and exclusions that no longer exist on
                // disk are not counted.
                if ( file.equals(folder) ) {
                    int total = 0;
                    for ( File exclusion : exclusions ) {
                        if ( exclusion.exists() ) {
                            total++;
                        }
                    }
                    return total;
                }

                return 0;
            }

            @Override
            protected void refresh() {
                MediaSelector.this.refresh();
            }

            @Override
            protected int getPathColumnWidth() {
                // The wizard uses a narrower path column.
                return (_wizard) ? PATH_COLUMN_COMPACT_WIDTH : super.getPathColumnDefaultWidth();
            }
        }.construct(s, SWT.NONE);

        // Expanding or collapsing changes the tree's height, so the scrolled area must relayout.
        final SafeListener refreshListener = new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                refresh();
            }
        };
        fileTree.addListener(SWT.Collapse, refreshListener);
        fileTree.addListener(SWT.Expand, refreshListener);

        // Keeps the tree at the section's width. The listener is removed when the tree is
        // disposed, because the section composite outlives trees that clearSection rebuilds.
        final SafeListener resizeListener = new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                Rectangle r = s.getClientArea();
                fileTree.setSize(r.width, SWT.DEFAULT);
            }
        };
        s.addListener(SWT.Resize, resizeListener);
        fileTree.addListener(SWT.Dispose, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                s.removeListener(SWT.Resize, resizeListener);
            }
        });
        fileTree.addListener(SWT.MouseVerticalWheel, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                scrollArea(event);
            }
        });

        // Double-clicking anywhere in the tree reveals the root folder through NativeHelper.
        fileTree.addListener(SWT.MouseDoubleClick, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                NativeHelper.revealFile(folder);
            }
        });
    }

    /**
     * Forces the next recalculation to ask the server for current usage.
     */
    public synchronized void expireStorageCache() {
        storageSpaceUsedCache = -1;
    }

    /**
     * Projects storage use on the UI thread and updates the footer. Before a subscription, it sums
     * the checked roots minus their exclusions. Otherwise, it starts from the server figure, adds
     * newly selected folders, and subtracts watched folders the user has unticked. It finishes by
     * notifying the change listeners.
     */
    protected synchronized void recalculateStorageSpace() {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (UserSettings.needsToSubscribe()) {
                    storageSpaceUsed = 0;
                    // The lock is needed for iterating the synchronized set while other threads
                    // may tick folders.
                    synchronized( _checked ) {
                        for (File folder : _checked) {
                            storageSpaceUsed += _sizes.containsKey(folder) ? _sizes.get(folder) : 0;
                            if (_exclusions.get(folder) != null) {
                                for (File exclusion : _exclusions.get(folder)) {
                                    if (_sizes.containsKey(exclusion)) {
                                        storageSpaceUsed -= _sizes.get(exclusion);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The limit is refreshed on every run, but the usage is fetched only when the
                    // cache has expired.
                    Quota yourQuota = Quota.getQuota();
                    storageSpaceAvailable = yourQuota.getStorageLimit();

                    if (storageSpaceUsedCache == -1) {
                        storageSpaceUsedCache = yourQuota.getStorageUsed(true);
                    }
                    storageSpaceUsed = storageSpaceUsedCache;

                    // Only differences from what is already linked change the projection, because
                    // the server figure already includes watched folders.
                    final Set<File> watchedFolders = getWatchedFolders();
                    for (File folder : getChangedFolders()) {
                        long size = _sizes.containsKey(folder) ? _sizes.get(folder) : 0;
                        // A folder adds to the total only if it is visible, checked and not yet
                        // watched, and has a measured size above 0.
                        if (isNode(folder) && !watchedFolders.contains(folder) && _checked.contains(folder) && size > 0) {
                            storageSpaceUsed += size;
                            if (_exclusions.get(folder) != null) {
                                for (File exclusion : _exclusions.get(folder)) {
                                    if (_sizes.containsKey(exclusion)) {
                                        storageSpaceUsed -= _sizes.get(exclusion);
                                    }
                                }
                            }
                        }
                        // Unticking a watched folder frees its whole measured size; its exclusions
                        // are not taken into account here.
                        if (watchedFolders.contains(folder) && !_checked.contains(folder)) {
                            storageSpaceUsed -= size;
                        }
                    }

                    // Subtractions can go below 0 when sizes are stale, so the total is clamped.
                    storageSpaceUsed = Math.max(storageSpaceUsed, 0);
                    // The upgrade link joins the layout only when the selection is over the limit.
                    if ( !hasSpace() ) {
                        if ( storageText != null && !storageText.isDisposed() && upgradeLink != null && !upgradeLink.isDisposed() ) {
                            ((GridData)upgradeLink.getLayoutData()).exclude = false;
                            upgradeLink.setVisible(true);
                            folderSelectionFooter.layout();
                        }
                    }
                    else {
                        if ( storageText != null && !storageText.isDisposed() && upgradeLink != null && !upgradeLink.isDisposed() ) {
                            ((GridData)upgradeLink.getLayoutData()).exclude = true;
                            upgradeLink.setVisible(false);
                            folderSelectionFooter.layout();
                        }
                    }
                }

                if ( storageText != null && !storageText.isDisposed() ) {
                    storageText.redraw();
                }
                // Listeners run after the new values are in place, so spaceUsed already returns
                // the updated figure.
                fireChange();
            }
        });
    }

    /**
     * Returns the value from the last completed recalculation, which runs asynchronously.
     */
    public long spaceUsed() {
        return storageSpaceUsed;
    }

    /**
     * The list lock is held while the listeners run, so a listener that calls onChange from
     * another thread waits until all have run.
     */
    protected void fireChange() {
        synchronized(_changeRunnables) {
            for ( Runnable r : _changeRunnables ) {
                r.run();
            }
        }
    }

    /**
     * Listeners are kept for the life of the selector and run after each recalculation.
     */
    public void onChange(Runnable r) {
        _changeRunnables.add(r);
    }

    /**
     * Throws MediaException while a visible checked folder has no measured size, and
     * MediaNoSpaceException when the projection is over the limit.
     */
    public void canApply() throws MediaException {
        for ( File f : _checked ) {
            if ( isNode(f) && (_sizes.get(f) == null) ) {
                throw new MediaException(i18n.tr("Please wait until {0} has finished calculating folder sizes to continue.", GeneralConfig.getBrandName()));
            }
        }

        if ( !hasSpace() ) {
            throw new MediaNoSpaceException(i18n.tr("You do not have enough space in your {0} to link the folders you have selected.", GeneralConfig.getBrandName()));
        }
    }

    public void apply() throws MediaException {
        this.apply(false);
    }
    
    /**
     * Turns the selection into FolderWatcher changes: it links new checked folders, syncs
     * exclusions on watched ones, and unlinks watched folders that were unticked. It then reports
     * the result to the user and rebuilds the node sets. ignoreSpace skips the quota check.
     */
    public void apply(boolean ignoreSpace) throws MediaException {
        recalculateStorageSpace();
        if ( !ignoreSpace && !hasSpace() ) {
            throw new MediaNoSpaceException(i18n.tr("You do not have enough space in your {0} to link the folders you have selected.", GeneralConfig.getBrandName()));
        }

        // Input is disabled for the duration and enabled again at the end.
        setEnabled(false);

        final Set<File> watchedFolders = getWatchedFolders();

        final Set<File> added = new HashSet<File>();
        final Set<File> removed = new HashSet<File>();
        final Set<File> removedFromDisk = new HashSet<File>();

        // Includes every watched folder as well as every checked one, so both links and unlinks
        // are found.
        Set<File> folders = getChangedFolders();

        FolderWatcher watcher = FolderWatcher.getWatcher();
        for ( File f : folders ) {
            // Only visible, checked folders are linked or updated.
            if ( isNode(f)  && _checked.contains(f) ) {
                // The watcher's current exclusions are read before addFolder, so for a newly
                // linked folder they are those of any existing WatchedFolderInfo at that path.
                Set<File> wfiExclusions = getExcludedFolders(f);
                Set<File> mediaExclusions = _exclusions.get(f);
                if ( mediaExclusions == null ) {
                    mediaExclusions = new HashSet<File>();
                }

                // For a folder that is already watched, exclusions the user has ticked back are
                // removed from the watcher.
                if ( !watchedFolders.contains(f) ) {
                    watcher.addFolder(f);
                    added.add(f);
                }
                else {
                    for ( File wfiExclusion : wfiExclusions ) {
                        if ( !mediaExclusions.contains(wfiExclusion) ) {
                            watcher.removeExclusion(f, wfiExclusion);
                        }
                    }
                }

                // Exclusions the watcher does not have yet are added, both for new and for
                // existing links.
                for ( File mediaExclusion : mediaExclusions ) {
                    if ( !wfiExclusions.contains(mediaExclusion) ) {
                        watcher.addExclusion(f, mediaExclusion);
                    }
                }
            }
            else if ( watchedFolders.contains(f) && !_checked.contains(f) ) {
                // A watched folder is unlinked only when RemoteFile.getFileUnderWatch finds it;
                // otherwise it is left alone and not reported.
                RemoteFile rf = RemoteFile.getFileUnderWatch(f, false);
                if ( rf != null ) {
                    watcher.unWatchFolders(rf);
                    removed.add(f);
                }
            }

            // Folders gone from disk are removed from every section afterwards, whatever their
            // checked state.
            if ( !f.exists() ) {
                removedFromDisk.add(f);
            }
        }

        // The wizard shows no notification.
        if ( !_wizard ) {
            String message = "";
            int numLinked = added.size();
            if (numLinked > 0) {
                // One folder is reported by its path and several by their count. For example, 1
                // added folder gives "/path linked. ", while 3 give "3 new folders linked. ".
                Object folderPathMessage = numLinked == 1 ? ((File)added.toArray()[0]).getAbsolutePath() : Integer.valueOf(numLinked);
                message = message + i18n.trn("{0} linked. ", "{0} new folders linked. ", numLinked, folderPathMessage);
            }

            int numRemoved = removed.size();
            if (numRemoved > 0) {
                Object folderPathMessage = numRemoved == 1 ? ((File)removed.toArray()[0]).getAbsolutePath() : Integer.valueOf(numRemoved);
                message = message + i18n.trn("{0} has been unlinked.", "{0} folders have been unlinked.", numRemoved, folderPathMessage);
            }

            if (message.length() > 0) {
                NotificationManager.notifyUser(i18n.tr("Linked Folders"), message);
            }
        }

        // The model moves come first. replaceNodes then redraws Watched from the watcher's real
        // state, and removeNodes redraws every section, which also shows the moves.
        watchNodes(added);
        unwatchNodes(removed);
        replaceNodes(Section.Watched, getWatchedFolders());
        removeNodes(removedFromDisk);
        setEnabled(true);
    }

    /**
     * Built fresh from WatchedFolderInfo on each call, using the cache path of each one.
     */
    private Set<File> getWatchedFolders() {
        Set<File> watchedFolders = new HashSet<File>();
        for ( WatchedFolderInfo wfi : WatchedFolderInfo.getAllWFIs() ) {
            watchedFolders.add(new File(wfi.getCachePath()));
        }

        return watchedFolders;
    }

    /**
     * Exclusions the watcher stores for a folder, as Files. The set is empty when the folder is
     * not watched.
     */
    private Set<File> getExcludedFolders(File folder) {
        WatchedFolderInfo wfi = WatchedFolderInfo.getByCachePath(folder.getAbsolutePath());
        if ( wfi != null ) {
            Set<String> excludedPaths = wfi.getExcludedPaths();
            Set<File> set = new HashSet<File>();
            for ( String path : excludedPaths ) {
                set.add(new File(path));
            }

            return set;
        }

        return new HashSet<File>();
    }

    /**
     * The union of watched and checked folders, which both apply and the storage projection walk.
     */
    private Set<File> getChangedFolders() {
        Set<File> folders = new HashSet<File>(getWatchedFolders());
        folders.addAll(_checked);

        return folders;
    }

    /**
     * Scrolls the area by one bar increment per wheel event, up for a positive count and down
     * otherwise, clamped to the bar's range.
     */
    private void scrollArea(Event event) {
        ScrollBar vBar = folderScrollableArea.getVerticalBar();
        if (event.count > 0) {
            vBar.setSelection(Math.max(vBar.getMinimum(), vBar.getSelection() - vBar.getIncrement()));
        }
        else {
            vBar.setSelection(Math.min(vBar.getMaximum(), vBar.getSelection() + vBar.getIncrement()));
        }
        // Passes the event on to the bar's selection listeners.
        vBar.notifyListeners(SWT.Selection, event);

        // Maps the bar position onto the content height. With min 0, max 1000, selection 300 and a
        // client height of 2000, the origin becomes 300 * 2000 / 1000 = 600.
        int origin = (((vBar.getSelection() - vBar.getMinimum()) * folderSelectionArea.getClientArea().height) / (vBar.getMaximum() - vBar.getMinimum()));
        folderScrollableArea.setOrigin(0, origin);
        folderScrollableArea.redraw();
    }

    /**
     * Runs on the UI thread. It records the state and toggles addButton, but only while both
     * addButton and the selection area exist and are not disposed.
     */
    public void setEnabled(final boolean enabled) {
        ZumoUI.syncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if ( addButton == null || addButton.isDisposed() || folderSelectionArea == null || folderSelectionArea.isDisposed() ) {
                    return;
                }

                selectionAreaEnabled = enabled;
                addButton.setEnabled(enabled);
                folderSelectionArea.layout(true, true);
            }
        });
    }

    public void browseAndAddFile() {
        // On Windows XP the user gets instructions instead of a folder dialog.
        if (Platform.isWindowsXP()) {
            ZumoUI.getInstance().showMessage(_shell,
                    i18n.tr("Please navigate to the folder you want to link, right click on it, and choose Link folder to {0}",
                            GeneralConfig.getBrandName()),
                    i18n.tr("Link a folder"),
                    SWT.OK);
            return;
        }

        DirectoryDialog d = new DirectoryDialog(_shell, SWT.APPLICATION_MODAL);
        d.setText(i18n.tr("Add other folder"));
        d.setMessage(i18n.tr("Select a folder to be linked to {0}.", GeneralConfig.getBrandName()));

        // The dialog starts in the default cache root on Windows and in the home directory
        // elsewhere.
        if (Platform.isWindows()) {
            d.setFilterPath(CacheSettings.getDefaultUserCacheDirRoot().getAbsolutePath());
        } else {
            d.setFilterPath(System.getProperty("user.home"));
        }
        String filepath = d.open();
        if (filepath != null) {
            File folder = new File(filepath);
            try {
                // canAddFolder throws with a user-readable message when the folder cannot be
                // linked, and that message is shown as is.
                FolderWatcher.canAddFolder(folder);
            }
            catch (FolderWatcherException fwe) {
                MessageBox box = new MessageBox(_shell, SWT.OK | SWT.ICON_ERROR );
                box.setText(i18n.tr("Error selecting folder"));
                box.setMessage(fwe.getMessage());
                box.open();
                return;
            }
            // A folder added through the dialog starts ticked in Other. It is only linked when
            // apply runs.
            setNodeChecked(folder, true);
            addNode(Section.Other, folder);
            recalculateStorageSpace();
            // Other is the last section, so after a 50 ms timer the view scrolls to the bottom to
            // show the new folder.
            ZumoUI.timerExec(50, new SafeRunnable() {
                @Override
                public void safeRun() {
                    folderScrollableArea.setOrigin(0, folderSelectionArea.getClientArea().height);
                }
            });

        }
    }

    /**
     * Queues a size walk, shows the footer spinner and increments the count in one synchronized
     * step. It pairs with calculateSizeFinished.
     */
    protected synchronized void calculateSize(Runnable r) {
        _sizeThreadExecutor.execute(r);
        startSpinner();
        _numSizeThreads++;
    }

    /**
     * The count is clamped at 0, so extra calls cannot leave it negative, and the spinner stops
     * when it reaches 0.
     */
    protected synchronized void calculateSizeFinished() {
        _numSizeThreads--;

        if ( _numSizeThreads <= 0 ) {
            _numSizeThreads = 0;
            stopSpinner();
        }
    }

    /**
     * Shows the footer spinner and starts its animation only if none is registered, so repeated
     * calls do not stack animations. Nothing happens in the wizard, where the footer does not
     * exist.
     */
    protected void startSpinner() {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (spinner == null || spinnerText == null) return;
                if (currentSpinnerID == 0) {
                    final ImageLoader loader = new ImageLoader();
                    loader.load(ResourceHelper.findResource("icons/wizard/spinner-trans.gif").getPath());

                    Image first = new Image(_ui.getDisplay(), loader.data[0]);
                    // The first frame is registered with _ui, while later frames are disposed in
                    // turn by the animation runnable.
                    _ui.registerResource(first);
                    spinner.setImage(first);

                    SafeRunnable spinnerAnimation = new SafeRunnable() {
                        int imageNumber = 0;

                        @Override
                        public void safeRun() {
                            if (spinner == null || spinner.isDisposed()) return;

                            imageNumber = (imageNumber == loader.data.length - 1) ? 0 : (imageNumber + 1);
                            ImageData imageData = loader.data[imageNumber];
                            Image spinnerImage = new Image(_ui.getDisplay(), imageData);
                            Image oldImage = spinner.getImage();
                            if (oldImage != null && !oldImage.isDisposed()) oldImage.dispose();

                            spinner.setImage(spinnerImage);
                            spinner.redraw();
                        }
                    };

                    currentSpinnerID = RunnableManager.getInstance().registerRunnable(spinnerAnimation, 83, true);
                }

                spinner.setVisible(true);
                spinnerText.setVisible(true);
            }
        });
    }

    /**
     * Unregisters the animation and resets the id to 0 so the next startSpinner registers a new
     * one, then hides the footer items if they exist.
     */
    protected void stopSpinner() {
        ZumoUI.asyncExec(new SafeRunnable() {
            @Override
            public void safeRun() {
                if (currentSpinnerID > 0) RunnableManager.getInstance().unregisterRunnable(currentSpinnerID);
                currentSpinnerID = 0;

                if (spinner == null || spinnerText == null) return;
                spinner.setVisible(false);
                spinnerText.setVisible(false);
            }
        });
    }

    /**
     * Before a subscription there is no limit to exceed, so the result is true.
     */
    private boolean hasSpace() {
        return UserSettings.needsToSubscribe() || (storageSpaceUsed <= storageSpaceAvailable);
    }

    /**
     * Media types without their own section, including Empty, fall back to Other.
     */
    private Section getSection(MediaType type) {
        switch (type) {
        case Music:
            return Section.Music;
        case Photo:
            return Section.Photo;
        case Other:
            return Section.Other;
        case Documents:
            return Section.Documents;
        }
        return Section.Other;
    }

    /**
     * True when FileUtility.isChild(f, folder) holds for any visible node f in any section. Nodes
     * that are in the model but not drawn are not checked.
     */
    private boolean isChildOfCurrentNode(File folder) {
        for ( Section s : Section.values() ) {
            for ( File f : _visibleNodes.get(s) ) {
                if ( FileUtility.isChild(f, folder) ) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Installs a display-wide wheel filter on Windows that scrolls the area whenever the pointer
     * is over it or any of its descendants. The handler is created once and reused if construct
     * runs again.
     */
    private void registerScrollHandler() {
        if (Platform.isWindows() == false) {
            return;
        }

        if ( _scrollHandler == null ) {
            _scrollHandler = new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    if ( folderScrollableArea == null || folderScrollableArea.isDisposed() ) {
                        return;
                    }

                    Control cursor = _ui.getDisplay().getCursorControl();
                    boolean containsMouse = false;
                    // Walks up from the control under the pointer, so wheel events over nested
                    // trees and labels also scroll the area.
                    while ( cursor != null ) {
                        if ( cursor == folderScrollableArea ) {
                            containsMouse = true;
                            break;
                        }
                        cursor = cursor.getParent();
                    }

                    if ( containsMouse ) {
                        scrollArea(event);
                    }
                }
            };
        }

        _ui.getDisplay().addFilter(SWT.MouseVerticalWheel, _scrollHandler);
    }

    /**
     * Removes the filter added by registerScrollHandler, again only on Windows.
     */
    private void deregisterScrollHandler() {
        if (Platform.isWindows() == false) {
            return;
        }

        if ( _scrollHandler != null ) {
            _ui.getDisplay().removeFilter(SWT.MouseVerticalWheel, _scrollHandler);
        }
    }

    /**
     * Sorted set backed by a hash set; the sorted order is recomputed with the
     * supplied comparator on every modification.
     * @param <E> element type
     */
    private class MediaSet<E> implements SortedSet<E> {
        private static final long serialVersionUID = 1L;
        private Comparator<? super E> comparator;
        /**
         * Snapshot of the elements in comparator order, rebuilt by sort after every modification.
         * iterator, first and last read this list.
         */
        private List<E> cachedSort;
        /**
         * Holds membership; contains, size and isEmpty use it, so equality follows File.equals
         * rather than the comparator.
         */
        private Set<E> elements;

        public MediaSet(Comparator<? super E> comparator) {
            this.comparator = comparator;
            this.cachedSort = new ArrayList<E>();
            this.elements = new HashSet<E>();
        }

        @Override
        public Comparator<? super E> comparator() {
            return comparator;
        }

        @Override
        public E first() {
            // Empty sets throw NoSuchElementException, as SortedSet requires.
            if (cachedSort.size() == 0) {
                throw new NoSuchElementException();
            }
            return cachedSort.get(0);
        }

        @Override
        public SortedSet<E> headSet(E toElement) {
            // Range views are not supported, and none of the range methods are called in this
            // class.
            throw new UnsupportedOperationException();
        }

        @Override
        public E last() {
            if (cachedSort.size() == 0) {
                throw new NoSuchElementException();
            }
            return cachedSort.get(cachedSort.size() - 1);
        }

        @Override
        public SortedSet<E> subSet(E fromElement, E toElement) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SortedSet<E> tailSet(E fromElement) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean add(E e) {
            // Sorts even when the element was already present, so a changed size or priority takes
            // effect at any add.
            boolean result = elements.add(e);
            sort();
            return result;
        }

        @Override
        public boolean addAll(Collection<? extends E> c) {
            boolean result = elements.addAll(c);
            sort();
            return result;
        }

        @Override
        public void clear() {
            elements.clear();
            sort();
        }

        @Override
        public boolean contains(Object o) {
            return elements.contains(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return elements.containsAll(c);
        }

        @Override
        public boolean isEmpty() {
            return elements.isEmpty();
        }

        @Override
        public Iterator<E> iterator() {
            return cachedSort.iterator();
        }

        @Override
        public boolean remove(Object o) {
            boolean result = elements.remove(o);
            sort();
            return result;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            boolean result = elements.removeAll(c);
            sort();
            return result;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            boolean result = elements.retainAll(c);
            sort();
            return result;
        }

        @Override
        public int size() {
            return elements.size();
        }

        @Override
        public Object[] toArray() {
            return elements.toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return elements.toArray(a);
        }

        private void sort() {
            // Copies the current elements and sorts them with the comparator. Each modification
            // costs a full sort, which is affordable because each section holds few folders.
            cachedSort = new ArrayList<E>(elements);
            Collections.sort(cachedSort, comparator());
        }
    }
}
