/*
 * Builds the folder-selection page of the settings wizard around a MediaSelector. It reads the
 * music and photo choices stored by MediaIntegrationPage and registers their roots, plus Desktop
 * and Documents unchecked. For programs that need it, it starts a scan whose results check further
 * folders. save asks the selector whether its selection can be applied; a no-space result inserts
 * a billing page after this one once, and the space needed is stored for later pages. apply
 * delegates to the selector, and cleanup cancels any scan and disposes the selector.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.MediaException;
import com.elrador.exceptions.MediaNoSpaceException;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.media.MediaScanner;
import com.elrador.media.MediaScannerInfo;
import com.elrador.media.MediaType;
import com.elrador.media.ui.MediaSelector;
import com.elrador.os.NativeHelper;
import com.elrador.programs.MediaProgram;
import com.elrador.programs.PhotoProgram;
import com.elrador.ui.LinkMessageDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MediaMoverSettingsPage extends PluggableSettingsPage
{
    static protected I18n i18n = I18nFactory.getI18n(MediaMoverSettingsPage.class, "com.elrador.i18n.Messages");
    
    private static final String HEADER_TEXT = i18n.tr("Select folders you would like to link with {0}", GeneralConfig.getBrandName());
    private static final String EXPLAIN_TEXT = i18n.tr("Folders linked with {0} are accessible from all your other devices.", GeneralConfig.getBrandName());
    private static final String HEADER_FONT_COLOR = "0070CD"; // a medium blue
    /**
     * Upper bound on the roots a scan may report for one program; more than this makes
     * resultsValid show a dialog and reject the results.
     */
    private static final int MAX_NODES = 5;
    
    protected Font defaultFont;
    protected Font headerFont;
    
    protected ZumoUI _ui;
    protected Shell _shell;
    protected MediaSelector _mediaSelector;
    /**
     * Keeps BillingSettingsPage from being inserted more than once if save runs again, for example
     * after going back and forward.
     */
    protected boolean _billingAdded;
    
    protected static Log log = LogFactory.getLog(MediaMoverSettingsPage.class);
    
    public MediaMoverSettingsPage(ZumoUI ui, Shell shell)
    {
        _ui = ui;
        _shell = shell;
        // One selector serves the whole life of the page: nodes are set on it before construct
        // builds its widgets, and save, apply and cleanup all go through it.
        _mediaSelector = new MediaSelector(_ui, _shell, true);
        _billingAdded = false;
        defaultFont = ui.getSystemFontOfSize(9);
        headerFont = ui.getSystemFontOfSize(14);
    }
    
    @Override
    public void cleanup()
    {
        // The scan is cancelled first, then the selector is disposed.
        _mediaSelector.cancelScan();
        _mediaSelector.dispose();
    }

    /**
     * synchronized, so two apply calls on the same page run one at a time; a MediaException
     * becomes SettingsApplyFailedException with the same message, and then the completion flag and
     * wizard notification are skipped.
     */
    @Override
    public synchronized void apply() throws SettingsApplyFailedException
    {
        try {
            _mediaSelector.apply(true);
        }
        catch (MediaException me)
        {
            throw new SettingsApplyFailedException(me.getMessage());
        }
        
        applyFinished = true;
        getParent().applyFinished();
    }
    
    @Override
    public Composite getPageContent(Composite parent, int style)
    {
        Composite content = new Composite(parent, style);
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginHeight = 10;
        contentLayout.marginWidth = 10;
        contentLayout.verticalSpacing = 10;
        content.setLayout(contentLayout);
        
        GridData contentData = new GridData();
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        contentData.horizontalAlignment = GridData.FILL;
        contentData.verticalAlignment = GridData.FILL;
        contentData.verticalIndent = 10;
        content.setLayoutData(contentData);
        // INHERIT_DEFAULT lets child widgets without a background of their own show the
        // composite's background.
        content.setBackgroundMode(SWT.INHERIT_DEFAULT);

        //first line here is the header; this uses the StyledText to disable the caret (text cursor)
        StyledText headerText = new StyledText(content, SWT.NONE);
        GridData headerTextData = new GridData();
        headerTextData.grabExcessHorizontalSpace = true;
        headerTextData.horizontalAlignment = GridData.FILL;
        headerText.setLayoutData(headerTextData);
        headerText.setFont(headerFont);
        headerText.setText(HEADER_TEXT);
        headerText.setBackground(parent.getBackground());
        headerText.setForeground(_ui.getColor(HEADER_FONT_COLOR));
        headerText.setSelectionBackground(parent.getBackground());
        headerText.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        headerText.getCaret().setVisible(false);
        headerText.setEditable(false);
        
        //explanatory text goes underneath the header
        Label explainText = new Label(content, SWT.WRAP);
        GridData explainTextData = new GridData();
        explainTextData.grabExcessHorizontalSpace = true;
        explainTextData.horizontalAlignment = GridData.FILL;
        explainText.setLayoutData(explainTextData);
        explainText.setFont(defaultFont);
        explainText.setText(EXPLAIN_TEXT);
        
        // These values come from MediaIntegrationPage.save; a null flag or program, or a program
        // no longer installed, skips that library, and the null check guards the Boolean unboxing
        // in the call.
        Boolean musicSelected = (Boolean) getParent().getData("musicSelected");
        MediaProgram musicProgram = (MediaProgram) getParent().getData("musicProgram");
        if (musicSelected != null && musicProgram != null && musicProgram.isInstalled())
        {
            setupMediaNodes(musicProgram, musicSelected);
        }
        
        Boolean photoSelected = (Boolean) getParent().getData("photoSelected");
        PhotoProgram photoProgram = (PhotoProgram) getParent().getData("photoProgram");
        if (photoSelected != null && photoProgram != null && photoProgram.isInstalled())
        {
            setupMediaNodes(photoProgram, photoSelected);
        }
        
        //now setup Desktop folder and Documents folder
        setupMediaNodes(MediaProgram.getInstance(MediaProgram.Type.Desktop), false);
        setupMediaNodes(MediaProgram.getInstance(MediaProgram.Type.Documents), false);
        
        // the real media selector meat is constructed here
        _mediaSelector.construct(content, SWT.BORDER);
        return content;
    }

    @Override
    public boolean save(boolean validate) throws SettingsValidationException
    {
        try
        {
            // canApply reports failure by throwing; returning normally means the selection can be
            // applied.
            _mediaSelector.canApply();
        }
        catch (MediaNoSpaceException me)
        {
            // Lack of space does not fail validation: a billing page is inserted right after this
            // one, e.g. at index 2 it goes to index 3, so the next step leads there, and save
            // still returns true.
            if (_billingAdded == false)
            {
                _billingAdded = true;
                int i = getParent().getCurrentPageIndex();
                getParent().addPage(i + 1, new BillingSettingsPage(_ui));
            }
        }
        catch (MediaException me)
        {
            // Any other media failure becomes a validation error, ending save by exception.
            throw new SettingsValidationException(me.getMessage());
        }
        
        //save out to data what space is needed
        getParent().setData("spaceNeeded", _mediaSelector.spaceUsed());
        return true;
    }
    
    public void startScan()
    {
        _mediaSelector.startScan();
    }

    @Override
    public Image getHeaderImage()
    {
        return _ui.getImage("wizard/media_mover.png");
    }
    
    @Override
    public String getHeaderText()
    {
        return i18n.tr("Select folders to link to {0}", GeneralConfig.getBrandName());
    }
    
    /**
     * Adds media nodes for the media programs we're considering aggregating.  For programs like iTunes we have a number
     * of folders, so we'll want to scan for the locations at the program-level so the user doesn't have to think about
     * it.  In other cases, we won't be scanning, so instead we'll call this method to add the root that we'll want to
     * add.  The checkedAtStart is whether we want this node to start as checked or not based on userSpecifiedChecked.
     * 
     * @param program the MediaProgram that contains media information
     * @param userSpecifiedChecked whether that program was checked or not
     */
    private void setupMediaNodes(MediaProgram program, boolean userSpecifiedChecked)
    {
        // Copied unchanged from userSpecifiedChecked and used only for the program's root node.
        boolean checkedAtStart = userSpecifiedChecked;
        
        if (program.getRoot() != null)
        {
            // A root the selector already watches keeps its state; only new roots take the user's
            // choice.
            if (! _mediaSelector.isWatched(program.getRoot()))
            {
                _mediaSelector.setNodeChecked(program.getRoot(), checkedAtStart);
            }
        }
        
        if (program.doScan())
        {
            //We use the output of this scan to determine which nodes will then be checked.
            try
            {
                //only scan roots that lie on a local drive
                List<File> roots = NativeHelper.getLocalRoots();
                Set<File> valid = new HashSet<File>();
                for (File root : program.getScanRoots())
                {
                    if (roots.contains(FileUtility.getRoot(root)))
                    {
                        valid.add(root);
                    }
                }
                
                // The anonymous scanner reads program, valid and userSpecifiedChecked, which are
                // never reassigned, so they can be captured.
                MediaScannerInfo scanner = new MediaScannerInfo()
                    {

                        @Override
                        public boolean prioritizeMediaType(MediaType type)
                        {
                            // Only the program's own media type is prioritized.
                            return type == program.getMediaType();
                        }
                    
                        @Override
                        public Set<File> scanRoots()
                        {
                            return valid;
                        }

                        @Override
                        public boolean resultsValid(MediaScanner helper)
                        {   
                            //First, check if there are > MAX_NODES roots, and if so, show the scan failed dialog
                            Set<File> preRoots = null;
                            // The reported root set is chosen by the program's media type: music,
                            // photo or other roots from the scan helper.
                            switch (program.getMediaType())
                            {
                                case Music:
                                    preRoots = helper.getMusicRoots();
                                    break;
                                case Photo:
                                    preRoots = helper.getPhotoRoots();
                                    break;
                                case Other:
                                    preRoots = helper.getOtherRoots();
                                    break;
                                default:
                                    break;
                            }
                            
                            //the dialog is shown on the display thread
                            if (preRoots.size() > MAX_NODES)
                            {
                                // syncExec runs the dialog on the UI thread and waits for the
                                // runnable to return before resultsValid returns false; the
                                // dialog's link opens the "/faq" page through URLHelper.
                                ZumoUI.syncExec(new SafeRunnable() {
                                    @Override
                                    public void safeRun()
                                    {
                                        new LinkMessageDialog(_ui, 
                                                              i18n.tr("Could not aggregate {0} library.",program.getProgramName()),
                                                              i18n.tr("We were unable to link all of your {0} folders.  Please <A>click here</A> to find out why, and to find a solution.", program.getProgramName()),
                                                              new SafeRunnable(){
                                                                  @Override
                                                                  public void safeRun(){
                                                                      URLHelper.launchPageWithLogin("/faq");
                                                                  }  
                                                              }
                                                              ).open();
                                    }
                                });
                                return false;
                            }
                            
                            // Each reported root not already watched gets the user's choice for
                            // this program.
                            for (File scannedRoot : preRoots)
                            {
                                if (_mediaSelector.isWatched(scannedRoot) == false)
                                {
                                    _mediaSelector.setNodeChecked(scannedRoot, userSpecifiedChecked);
                                }
                            }
                            
                            return true;
                        }
                        
                    };
                _mediaSelector.startScan(scanner);
            }
            catch (Exception e)
            {
                //scan failures are ignored
            }
        }
    }
    
}
