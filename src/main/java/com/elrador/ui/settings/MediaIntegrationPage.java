/*
 * Builds a wizard page that offers to link the first installed music program and the first
 * installed photo program, each shown as a checkbox row with a count line beneath it. The
 * constructor picks the programs and submits background loads of their counts to a thread pool.
 * Each load sets its done flag and then asks the UI thread to refresh its count line.
 * getPageContent builds the rows and refreshes the count lines itself, so the counts appear
 * whether loading ends before or after the page is built. save hands the checkbox choices and the
 * chosen programs to the parent wizard under fixed keys, and cleanup shuts the pool down.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.programs.MusicProgram;
import com.elrador.programs.PhotoProgram;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MediaIntegrationPage extends PluggableSettingsPage {
    
    /**
     * Shared by the class; HEADER_TEXT and EXPLAIN_TEXT below are translated once, when the class
     * loads, using the brand name returned at that moment.
     */
    protected static I18n i18n = I18nFactory.getI18n(MediaIntegrationPage.class, "com.elrador.i18n.Messages");
    
    private static final String HEADER_TEXT = i18n.tr("Access your music and photos anywhere");
    private static final String EXPLAIN_TEXT = i18n.tr("Automatically link your music and photos with {0}. Your content will be accessible from all your devices.", GeneralConfig.getBrandName());
    
    private static final String HEADER_FONT_COLOR = "0070CD"; // a medium blue
    private static final String CHOICES_BACKGROUND_COLOR = "F2F8FF"; //the very light blue
    private static final String CHOICES_NUMBER_COLOR = "FF8A00"; //a bright orange
    private static final String CHOICES_TYPE_COLOR = "A1A1A1"; //a minimal gray
    /**
     * Joins the parts of a count line; its length is also added when computing where each later
     * number starts for highlighting, so text building and offset math must use the same
     * separator.
     */
    private static final String SEPARATOR = ", ";
    
    protected ZumoUI _ui;
    
    protected Font defaultFont;
    protected Font headerFont;
    protected Font mediaDescFont;
    protected Font mediaCountFont;
    
    /**
     * Count fields are written by the preload tasks on a pool thread and read on the UI thread by
     * updateMusicCount and updatePhotoCount; each stays 0 until its load finishes.
     */
    protected float hoursOfPlay;
    protected long songs;
    protected long playlists;
    protected long photos;
    protected long albums;
    
    /**
     * These mirror the two checkboxes and start false, so a library is left out unless the user
     * checks it; save passes them to the wizard.
     */
    protected boolean addMusicLibrary;
    protected boolean addPhotoLibrary;
    
    /**
     * Null when no program of that kind is installed; then no row is built, no load is submitted,
     * and null is saved for the next page.
     */
    protected MusicProgram musicProgram;
    protected PhotoProgram photoProgram;
    
    /**
     * Null until getPageContent builds them; both update methods return early while null, so a
     * load that finishes before the page exists changes nothing on screen.
     */
    protected StyledText photoCount;
    protected StyledText musicCount;
    
    protected ExecutorService preloadExecutor;
    /**
     * A done flag switches its count line from the "Calculating..." text to the real counts.
     */
    protected boolean musicPreloadDone;
    protected boolean photoPreloadDone;
    
    public MediaIntegrationPage(ZumoUI ui)
    {
        _ui = ui;
 
        defaultFont = _ui.getSystemFontOfSize(9);
        headerFont = _ui.getSystemFontOfSize(14);
        mediaDescFont = _ui.getSystemFontOfSize(9);
        mediaCountFont = _ui.getSystemFontOfSize(8);
        
        addMusicLibrary = false;
        addPhotoLibrary = false;

        // A cached pool starts a thread when none is idle, so the music and photo loads can run at
        // the same time rather than one after the other.
        preloadExecutor = Executors.newCachedThreadPool();
        
        //take the first installed music program
        hoursOfPlay = 0;
        songs = 0;
        playlists = 0;
        // The loop stops at the first installed program in the order getPrograms returns; later
        // installed programs are never offered.
        for (MusicProgram musicProg : MusicProgram.getPrograms())
        {
            if (musicProg.isInstalled())
            {
                musicProgram = musicProg;
                break;
            }
        }
        musicPreloadDone = false;
        if (musicProgram != null)
        {
            //the counts are loaded on the preload executor, then the count line is updated on the UI thread
            preloadExecutor.submit(new SafeRunnable()
            {
                @Override
                public void safeRun()
                {
                    songs = musicProgram.getSongCount();
                    hoursOfPlay = musicProgram.getHoursOfPlay();
                    playlists = musicProgram.getPlaylistCount();
                    // The flag is set only after all three counts are stored, and the refresh is
                    // queued after that, so updateMusicCount shows counts only once the whole set
                    // is loaded.
                    musicPreloadDone = true;
                    // The count widget is touched only inside this queued runnable on the UI
                    // thread, since SWT widgets must not be used from the pool thread; asyncExec
                    // does not make the pool thread wait.
                    ZumoUI.asyncExec(new SafeRunnable() //need to update the music info line
                    {
                        @Override
                        public void safeRun()
                        {
                            updateMusicCount();
                        }
                    });
                }
            });
        }
        
        photos = 0;
        albums = 0;
        // Same first-installed rule as for music: the loop stops at the first photo program whose
        // isInstalled is true.
        for (PhotoProgram program : PhotoProgram.getPrograms())
        {
            //take the first installed photo program
            if (program.isInstalled())
            {
                photoProgram = program;
                break;
            }
        }
        photoPreloadDone = false;
        if (photoProgram != null)
        {
            preloadExecutor.submit(new SafeRunnable()
            {
                @Override
                public void safeRun()
                {
                    photos = photoProgram.getPhotoCount();
                    albums = photoProgram.getAlbumCount();
                    // As with music, the flag follows both counts so the queued refresh sees a
                    // finished pair.
                    photoPreloadDone = true;
                    ZumoUI.asyncExec(new SafeRunnable() //need to update the photo info line
                    {
                        @Override
                        public void safeRun()
                        {
                            updatePhotoCount();
                        }
                    });
                    
                }
            });
        }
    }

    @Override
    public void apply() throws SettingsApplyFailedException
    {
        // Nothing is written here; the choices leave this page only through save, so apply just
        // marks itself finished and tells the wizard.
        applyFinished = true;
        getParent().applyFinished();
    }

    @Override
    public void cleanup()
    {
        // shutdown accepts no new tasks but lets a count load that is already running finish
        // instead of interrupting it.
        preloadExecutor.shutdown();
    }

    @Override
    public boolean save(boolean forward) throws SettingsValidationException
    {
        // These keys are read by MediaMoverSettingsPage.getPageContent, which skips a program
        // whose flag or program is null or which is no longer installed; save has nothing to
        // validate, so it always returns true.
        getParent().setData("musicSelected", addMusicLibrary);
        getParent().setData("musicProgram", musicProgram);
        
        getParent().setData("photoSelected", addPhotoLibrary);
        getParent().setData("photoProgram", photoProgram);
        
        return true;
    }
    
    @Override
    public String getHeaderText()
    {
        return i18n.tr("Music and Photo Integration");
    }
    
    @Override
    public Image getHeaderImage()
    {
        return _ui.getImage("wizard/drive.png");
    }
    
    //this function returns the little page that sits beneath the header.
    @Override
    public Composite getPageContent(Composite parent, int style)
    {
        //a header line, a more detailed description below that, an image, then the media choices.

        Composite content = new Composite(parent, style);
        // One column stacks header, explanation, image and choices; side margins are zero while 20
        // pixels sit above and 30 below.
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginWidth = 0;
        contentLayout.marginHeight = 0;
        contentLayout.marginTop = 20;
        contentLayout.marginBottom = 30;
        contentLayout.verticalSpacing = 12;
        content.setLayout(contentLayout);
        
        GridData contentData = new GridData();
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        // The content is centred horizontally in the parent but fills it vertically.
        contentData.horizontalAlignment = GridData.CENTER;
        contentData.verticalAlignment = GridData.FILL;
        content.setLayoutData(contentData);

        //first line here is the header; this uses the StyledText to disable the caret (text cursor)
        StyledText headerText = new StyledText(content, SWT.NONE);
        GridData headerTextData = new GridData();
        headerTextData.grabExcessHorizontalSpace = true;
        headerTextData.horizontalAlignment = GridData.FILL;
        headerText.setLayoutData(headerTextData);
        headerText.setFont(headerFont);
        headerText.setText(HEADER_TEXT);
        // Both backgrounds take the parent's colour so the header blends in and a selection stays
        // invisible; the arrow cursor replaces the text cursor over it.
        headerText.setBackground(parent.getBackground());
        headerText.setForeground(_ui.getColor(HEADER_FONT_COLOR));
        headerText.setSelectionBackground(parent.getBackground());
        headerText.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        headerText.getCaret().setVisible(false);
        headerText.setEditable(false);
        
        // SWT.WRAP together with the FILL width lets the explanation break into lines at the width
        // the layout gives it.
        Label explainText = new Label(content, SWT.WRAP);
        GridData explainTextData = new GridData();
        explainTextData.grabExcessHorizontalSpace = true;
        explainTextData.horizontalAlignment = GridData.FILL;
        explainText.setLayoutData(explainTextData);
        explainText.setFont(defaultFont);
        explainText.setText(EXPLAIN_TEXT);
        
        //image, which seems to need to be on a label.
        Label image = new Label(content, SWT.NONE);
        GridData imageData = new GridData();
        imageData.grabExcessVerticalSpace = true;
        imageData.verticalAlignment = SWT.CENTER;
        image.setLayoutData(imageData);
        image.setImage(_ui.getImage("wizard/media/media_integration.png"));
        
        //this is the composite that holds the media selection layout
        Composite choices = new Composite(content, SWT.NONE);
        GridLayout choicesLayout = new GridLayout();
        // Three columns: checkbox, icon, then a text column; checkbox and icon each span two rows,
        // so the description and the count line stack in the third column.
        choicesLayout.numColumns = 3;
        choicesLayout.marginWidth = 40;
        choicesLayout.marginHeight = 5;
        choicesLayout.marginTop = 20;
        choicesLayout.horizontalSpacing = 8;
        choices.setLayout(choicesLayout);
        
        GridData choicesData = new GridData();
        choicesData.grabExcessHorizontalSpace = true;
        choicesData.grabExcessVerticalSpace = true;
        choicesData.horizontalAlignment = GridData.FILL;
        choicesData.verticalAlignment = GridData.FILL;
        // The choices strip is pushed down by this indent in addition to its own 20-pixel top
        // margin.
        choicesData.verticalIndent = 20;
        choices.setLayoutData(choicesData);
        choices.setBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
        
        if (musicProgram != null)
        {
            // Declared final so the selection listener can read it.
            final Button musicCheckbox = new Button(choices, SWT.CHECK);
            GridData musicCheckboxData = new GridData();
            musicCheckboxData.verticalSpan = 2;
            musicCheckboxData.verticalAlignment = SWT.CENTER;
            musicCheckbox.setLayoutData(musicCheckboxData);
            // Starts from the stored field, so if the content is built again the checkbox shows
            // the choice made earlier.
            musicCheckbox.setSelection(addMusicLibrary);
            musicCheckbox.addListener(SWT.Selection, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event e)
                {
                    addMusicLibrary = musicCheckbox.getSelection();
                }
            });
            
            Label musicIcon = new Label(choices, SWT.NONE);
            GridData musicIconData = new GridData();
            musicIconData.verticalSpan = 2;
            musicIconData.verticalAlignment = SWT.CENTER;
            musicIconData.horizontalIndent = 4;
            musicIcon.setLayoutData(musicIconData);
            // The icon path comes from the program itself and is loaded through the UI's image
            // lookup.
            musicIcon.setImage(_ui.getImage(musicProgram.getIconPath()));
            
            Label musicDescription = new Label(choices, SWT.NONE);
            musicDescription.setText(i18n.tr("Add my {0} library to {1}", musicProgram.getProgramName(), GeneralConfig.getBrandName()));
            musicDescription.setFont(mediaDescFont);
            
            //this will show up beneath with the song/playlist/time counts
            musicCount = new StyledText(choices, SWT.NONE);
            musicCount.setFont(mediaCountFont);
            musicCount.setForeground(_ui.getColor(CHOICES_TYPE_COLOR));
            // The selection colour equals the strip background, so selecting text in the count
            // line shows no highlight.
            musicCount.setSelectionBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
            musicCount.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            musicCount.getCaret().setVisible(false);
            musicCount.setEditable(false);
            // Called right away so the line shows either the "Calculating..." text or, if the load
            // already finished, the counts.
            updateMusicCount();
        }
        
        if (photoProgram != null)
        {
            final Button photoCheckbox = new Button(choices, SWT.CHECK);
            GridData photoCheckboxData = new GridData();
            photoCheckboxData.verticalSpan = 2;
            // The photo checkbox, icon and description get a 15-pixel indent to set the photo row
            // apart from the music row; the count line gets none because it follows its
            // description.
            photoCheckboxData.verticalIndent = 15;
            photoCheckboxData.verticalAlignment = SWT.CENTER;
            photoCheckbox.setLayoutData(photoCheckboxData);
            photoCheckbox.setSelection(addPhotoLibrary);
            photoCheckbox.addListener(SWT.Selection, new SafeListener()
            {
                @Override
                public void safeHandleEvent(Event e)
                {
                    addPhotoLibrary = photoCheckbox.getSelection();
                }
            });
            
            Label photoIcon = new Label(choices, SWT.NONE);
            GridData photoIconData = new GridData();
            photoIconData.verticalSpan = 2;
            photoIconData.verticalAlignment = SWT.CENTER;
            photoIconData.verticalIndent = 15;
            photoIconData.horizontalIndent = 4;
            photoIcon.setLayoutData(photoIconData);
            photoIcon.setImage(_ui.getImage(photoProgram.getIconPath()));
            
            Label photoDescription = new Label(choices, SWT.NONE);
            GridData photoDescriptionData = new GridData();
            photoDescriptionData.verticalIndent = 15;
            photoDescription.setLayoutData(photoDescriptionData);
            photoDescription.setText(i18n.tr("Add my {0} library to {1}", photoProgram.getProgramName(), GeneralConfig.getBrandName()));
            photoDescription.setFont(mediaDescFont);
            
            //this will show up beneath with the photo/album counts
            photoCount = new StyledText(choices, SWT.NONE);
            photoCount.setFont(mediaCountFont);
            photoCount.setForeground(_ui.getColor(CHOICES_TYPE_COLOR));
            photoCount.setSelectionBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
            photoCount.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            photoCount.getCaret().setVisible(false);
            photoCount.setEditable(false);
            updatePhotoCount();
        }
        
        return content;
        
    }
    
    protected void updateMusicCount()
    {
        // Returns while the page has not been built; getPageContent calls this again once
        // musicCount exists.
        if (musicCount == null)
            return;
        
        if (musicPreloadDone == true)
        {
            //generate the song count, which is always shown
            String songCount = songs + " " + i18n.trn("song", "songs", songs);
            String playlistCount = playlists + " " + i18n.trn("playlist", "playlists", playlists);
            // Hours are truncated to a whole number for both the text and the plural choice, so
            // 85.7 shows as "85 hours"; a value such as 0.5 passes the check below and shows "0
            // hours".
            String playTime = (int) hoursOfPlay + " " + i18n.trn("hour", "hours", (int) hoursOfPlay);
            
            String songLine = "" + songCount;

            // The song count is always shown; playlists and hours are appended only when positive.
            if (playlists > 0)
                songLine += SEPARATOR + playlistCount;
            if (hoursOfPlay > 0)
                songLine += SEPARATOR + playTime;
            
            musicCount.setText(songLine);
            
            //generate the style range from these numbers
            StyleRange style1 = new StyleRange(0, new Integer((int) songs).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR));
            musicCount.setStyleRange(style1);
            
            //generate the playlist count styler
            if (playlists > 0)
            {
                // For "1200 songs, 3 playlists, 85 hours", songCount "1200 songs" is 10 characters
                // plus the 2-character separator, so the playlist digit starts at 12 with length
                // 1.
                int tempLocation = songCount.length() + SEPARATOR.length();
                StyleRange style2 = new StyleRange(tempLocation, new Integer((int) playlists).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR));
                musicCount.setStyleRange(style2);
            }
            
            if (hoursOfPlay > 0)
            {
                // The playlist part is skipped only when it was shown; in the example 10 + 2 + 11
                // + 2 = 25, where "85" begins with length 2, and with no playlists it would start
                // at 12.
                int tempLocation = songCount.length() + SEPARATOR.length() + (playlists > 0 ? playlistCount.length() + SEPARATOR.length() : 0);
                StyleRange style3 = new StyleRange(tempLocation, new Integer((int) hoursOfPlay).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR));
                musicCount.setStyleRange(style3);
            }
        }
        else
        {
            // Shown until the preload sets musicPreloadDone.
            musicCount.setText(i18n.tr("Calculating number of songs..."));
        }
        
        // layout(true, true) recomputes sizes of the parent and all its descendants because the
        // new text changes the line's width; redraw then repaints.
        musicCount.getParent().layout(true, true);
        musicCount.getParent().redraw();
    }

    protected void updatePhotoCount()
    {
        if (photoCount == null)
            return;
        
        if (photoPreloadDone == true)
        {
            //generate the photo count, which is always shown
            String photoCountString = photos + " " + i18n.trn("photo", "photos", photos);
            String photoAlbumString = albums + " " + i18n.trn("album", "albums", albums);
            
            String photoLine = "" + photoCountString;
            // The photo count is always shown; albums are appended only when positive.
            if (albums > 0)
                photoLine += SEPARATOR + photoAlbumString;
            photoCount.setText(photoLine);
            
            //generate the style range from these numbers
            StyleRange style1 = new StyleRange(0, new Integer((int) photos).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR));
            photoCount.setStyleRange(style1);
            
            //generate the album count styler
            if (albums > 0)
            {
                // In the example "350 photos" is 10 characters plus the 2-character separator, so
                // the album digits start at 12 with length 2.
                int tempLocation = photoCountString.length() + SEPARATOR.length();
                StyleRange style2 = new StyleRange(tempLocation, new Integer((int) albums).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR));
                photoCount.setStyleRange(style2);
            }
        }
        else
        {
            // Shown until the preload sets photoPreloadDone.
            photoCount.setText(i18n.tr("Calculating number of photos..."));
        }
        
        // Re-layout and repaint for the same reason as in updateMusicCount: the text length
        // changed.
        photoCount.getParent().layout(true, true);
        photoCount.getParent().redraw();
    }
}
