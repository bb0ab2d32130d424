/*
 * Shows a setup-wizard page that offers to link the first installed music program and the first
 * installed photo program found on this machine. The constructor starts one background scan per
 * media type, and each scan fills the count fields and the program reference. getPageContent shuts
 * down the executor and waits for both scans to finish before it decides which choices to build. A
 * choice is built only when its program was found and has a nonzero count. The checkbox listeners
 * keep two flags current, and onNext copies those flags and the chosen programs into the parent's
 * data.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupPreMediaConfig;
import com.elrador.configuration.whitelabel.WizardConfig;
import com.elrador.programs.MediaProgram;
import com.elrador.programs.MusicProgram;
import com.elrador.programs.PhotoProgram;
import com.elrador.swt.SafeListener;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class PreMediaSetupPage extends SetupPage {

    // Translations
    protected static I18n i18n = I18nFactory.getI18n(PreMediaSetupPage.class, "com.elrador.i18n.Messages");

    /**
     * Both strings are translated once, when the class is loaded; the explanation has the brand
     * name substituted into its {0} placeholder at that time.
     */
    private static final String HEADER_TEXT = i18n.tr("Access your music and photos anywhere");
    private static final String EXPLAIN_TEXT = i18n.tr(
            "Automatically link your music and photos with {0}. Your content will be accessible from all your devices.",
            GeneralConfig.getBrandName());

    // Colors
    private static final String CHOICES_BORDER_COLOR = SetupPreMediaConfig.getChoicesBorderColor();
    /**
     * These colors come from the setup configuration and are read once per class load; the
     * counters use the number color for digits and the type color for the surrounding words.
     */
    private static final String CHOICES_BACKGROUND_COLOR = SetupPreMediaConfig.getChoicesBackgroundColor();
    private static final String CHOICES_NUMBER_COLOR = SetupPreMediaConfig.getChoicesNumberColor();
    private static final String CHOICES_TYPE_COLOR = SetupPreMediaConfig.getChoicesTypeColor();

    /**
     * Placed between count phrases, and its length is also used when computing where each
     * highlighted number starts in the counter text.
     */
    private static final String SEPARATOR = ", ";

    // Fonts
    protected Font defaultFont = _ui.getSystemFontOfSize(9);
    protected Font headerFont = _ui.getSystemFontOfSize(10, SWT.BOLD);
    protected Font mediaDescFont = _ui.getSystemFontOfSize(9);
    protected Font mediaCountFont = _ui.getSystemFontOfSize(8);

    // Song fields
    protected float hoursOfPlay;
    /**
     * Written by the music scan on a pool thread and read by getPageContent and updateMusicCount
     * after the executor has terminated.
     */
    protected long songs;
    protected long playlists;

    /**
     * Both start false, so each checkbox is first shown unchecked; the checkbox listeners keep
     * these flags equal to the checkbox state.
     */
    protected boolean addMusicLibrary = false;
    protected boolean addPhotoLibrary = false;

    /**
     * Stays null when no installed program is found, and getPageContent then builds no choice for
     * that media type.
     */
    protected MediaProgram musicProgram;
    protected PhotoProgram photoProgram;

    /**
     * Created only inside getPageContent, so both update methods return at their null check until
     * the page has been built.
     */
    protected StyledText photoCount;
    protected StyledText musicCount;

    /**
     * Holds the two scan tasks; a cached pool can run them on separate threads so the music and
     * photo scans overlap.
     */
    protected ExecutorService preloadExecutor = Executors.newCachedThreadPool();
    /**
     * Set to true only after all counts for that media type have been stored, so a true flag means
     * the numbers are complete.
     */
    protected boolean musicPreloadDone;
    protected boolean photoPreloadDone;


    /**
     * Starts the music and photo scans right away so that they can run while earlier wizard pages
     * are shown; the page content waits for their results.
     */
    public PreMediaSetupPage(SetupWizard wizard) {
        super(wizard);

        // Preload number of songs, hours of play, playlists
        hoursOfPlay = 0;
        songs = 0;
        playlists = 0;

        musicPreloadDone = false;
        // Takes the first installed program in the order getPrograms returns them, stores its
        // song, hour and playlist counts, then stops looking; if none is installed, every field
        // keeps its zero or null value.
        preloadExecutor.submit(new SafeRunnable() {
            @Override
            public void safeRun() {
                java.util.List<MusicProgram> musicPrograms = MusicProgram.getPrograms();

                for (MusicProgram program : musicPrograms) {
                    if (program.isInstalled()) {
                        musicProgram = program;
                        songs = program.getSongCount();
                        hoursOfPlay = program.getHoursOfPlay();
                        playlists = program.getPlaylistCount();
                        musicPreloadDone = true;
                        // The counter widget is created only after getPageContent has waited for
                        // this task, so on the first build this call returns at the null check and
                        // the counter is filled by getPageContent's own call.
                        updateMusicCount();
                        break;
                    }
                }
            }
        });

        // Preload photos
        photos = 0;
        // The photo and album fields are declared further down in the class, next to
        // updatePhotoCount.
        albums = 0;

        photoPreloadDone = false;
        // Same pattern as the music scan: the first installed photo program wins, and its photo
        // and album counts are stored before the done flag is set.
        preloadExecutor.submit(new SafeRunnable() {
            @Override
            public void safeRun() {
                java.util.List<PhotoProgram> photoPrograms = PhotoProgram.getPrograms();

                for (PhotoProgram program : photoPrograms) {
                    if (program.isInstalled()) {
                        photoProgram = program;
                        photos = program.getPhotoCount();
                        albums = program.getAlbumCount();
                        photoPreloadDone = true;
                        updatePhotoCount();
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Stops the pool from taking new tasks, while scans that are already running are allowed
        // to finish.
        preloadExecutor.shutdown();
    }

    @Override
    public void onOpen() {
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Music and Photo Integration");
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
        // Builds the page from top to bottom in one column: header, explanation, picture, the
        // media choices box, then the button row.
        Composite page = new Composite(parent, style);

        // Single column page layout
        GridLayout pageGridLayout = new GridLayout();
        // A margin of 60 on both sides keeps the content narrower than the wizard, and the page
        // itself is centered horizontally in its parent.
        pageGridLayout.numColumns = 1;
        pageGridLayout.marginWidth = 60;
        pageGridLayout.marginHeight = 0;
        pageGridLayout.marginTop = 20;
        pageGridLayout.marginBottom = 14;
        pageGridLayout.verticalSpacing = 12;
        page.setLayout(pageGridLayout);

        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.grabExcessVerticalSpace = true;
        data.horizontalAlignment = GridData.CENTER;
        data.verticalAlignment = SWT.FILL;
        page.setLayoutData(data);

        {
            // Header text
            final StyledText text = new StyledText(page, SWT.NONE);
            // The header is a read-only StyledText rather than a Label and is configured to look
            // like plain text.
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            text.setLayoutData(data);
            text.setFont(headerFont);
            text.setText(HEADER_TEXT);
            text.setBackground(parent.getBackground());
            text.setForeground(_ui.getColor(HEADER_FONT_COLOR));

            // This code is required to defeat the background white color.
            text.setSelectionBackground(parent.getBackground());
            // An arrow cursor and a hidden caret stop the text from looking editable.
            text.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            text.getCaret().setVisible(false);
            text.setEditable(false);
        }

        {
            // Explanation line
            Label explain = new Label(page, SWT.WRAP);
            // SWT.WRAP combined with FILL alignment lets the translated explanation break over
            // several lines within the page width.
            data = new GridData();
            data.grabExcessHorizontalSpace = true;
            data.horizontalAlignment = SWT.FILL;
            explain.setLayoutData(data);
            explain.setFont(defaultFont);
            explain.setText(EXPLAIN_TEXT);
        }

        {
            // Picture
            Label picture = new Label(page, SWT.NONE);
            // Taking the spare vertical space centers the picture between the explanation and the
            // choices box.
            data = new GridData();
            data.grabExcessVerticalSpace = true;
            data.verticalAlignment = GridData.CENTER;
            picture.setLayoutData(data);
            picture.setImage(_ui.getImage("wizard/media/media_integration.png"));
        }

        {
            // Media preferences panel
            final Composite choicesBox = new Composite(page, SWT.NONE);
            // The outer box holds only the choices row; its margins make room for the border drawn
            // by the paint listener.
            GridLayout layout = new GridLayout();
            layout.numColumns = 1;
            layout.marginWidth = 20;
            layout.marginHeight = 15;
            choicesBox.setLayout(layout);
            GridData layoutData = new GridData();
            layoutData.grabExcessHorizontalSpace = true;
            layoutData.horizontalAlignment = SWT.FILL;
            choicesBox.setLayoutData(layoutData);

            choicesBox.setBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));

            // Draws a one-pixel border with a corner arc of 2 around the box's client area on
            // every repaint.
            choicesBox.addListener(SWT.Paint, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    Rectangle boundaries = choicesBox.getClientArea();
                    event.gc.setForeground(_ui.getColor(CHOICES_BORDER_COLOR));
                    // The width and height are reduced by 1 because SWT's rectangle drawing covers
                    // width+1 by height+1 pixels; a 300x80 area is outlined from (0,0) to
                    // (299,79).
                    event.gc.drawRoundRectangle(0, 0, boundaries.width - 1, boundaries.height - 1, 2, 2);
                }
            });

            Composite choicesRow = new Composite (choicesBox, SWT.NONE);
            GridLayout rowLayout = new GridLayout();
            // Three columns: the checkbox and the icon each span two rows, and the label sits
            // above its counter in the third column.
            rowLayout.numColumns = 3;
            rowLayout.marginWidth = 20;
            rowLayout.marginHeight = 0;
            rowLayout.horizontalSpacing = 8;
            choicesRow.setLayout(rowLayout);
            layoutData = new GridData();
            layoutData.grabExcessHorizontalSpace = true;
            layoutData.horizontalAlignment = SWT.FILL;
            choicesRow.setLayoutData(layoutData);

            choicesRow.setBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));

            // the choices show what the library scans started by the constructor found
            preloadExecutor.shutdown();
            // Blocks the UI thread until both scans have finished; if the wait is interrupted, the
            // page is built from whatever the scans had stored by then.
            try {
                preloadExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }

            // The music choice appears only when an installed program was found and it reports at
            // least one song.
            if (musicProgram != null && songs > 0) {
                // Checkbox
                final Button musicCheckbox = new Button(choicesRow, SWT.CHECK);
                data = new GridData();
                data.verticalSpan = 2;
                data.verticalAlignment = GridData.CENTER;
                musicCheckbox.setLayoutData(data);
                // The checkbox is restored from the flag, so a rebuilt page shows the earlier
                // selection.
                musicCheckbox.setSelection(addMusicLibrary);
                musicCheckbox.addListener(SWT.Selection, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event e) {
                        // This flag is the only record of the choice; onNext reads it, not the
                        // checkbox.
                        addMusicLibrary = musicCheckbox.getSelection();
                    }
                });

                // Application icon
                Label icon = new Label(choicesRow, SWT.NONE);
                data = new GridData();
                data.verticalSpan = 2;
                data.verticalAlignment = GridData.CENTER;
                data.horizontalIndent = 4;
                icon.setLayoutData(data);
                icon.setImage(_ui.getImage(musicProgram.getIconPath()));

                // Choice text line
                final Label musicLabel = new Label (choicesRow, SWT.NONE);
                // Placeholder {0} receives the program's name and {1} the brand name.
                musicLabel.setText(i18n.tr("Add my {0} library to {1}",
                        musicProgram.getProgramName(), GeneralConfig.getBrandName()));
                musicLabel.setFont(mediaDescFont);

                // Counter
                musicCount = new StyledText(choicesRow, SWT.NONE);
                // Set up like the header: read-only, selection color equal to the box background,
                // arrow cursor and hidden caret.
                musicCount.setFont(mediaCountFont);
                musicCount.setForeground(_ui.getColor(CHOICES_TYPE_COLOR));

                // This code is required to defeat the background white color.
                musicCount.setSelectionBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
                musicCount.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
                musicCount.getCaret().setVisible(false);
                musicCount.setEditable(false);

                // Fills the counter now that the scans are finished and the widget exists.
                updateMusicCount();
            }

            // Same layout as the music choice, with the same rule: a program was found and it
            // reports at least one photo.
            if (photoProgram != null && photos > 0) {
                // Checkbox
                final Button photoCheckbox = new Button(choicesRow, SWT.CHECK);
                data = new GridData();
                data.verticalSpan = 2;
                // The vertical indent of 15 on the checkbox, icon and label opens a gap between
                // the music and photo choices when both are shown.
                data.verticalIndent = 15;
                data.verticalAlignment = GridData.CENTER;
                photoCheckbox.setLayoutData(data);
                // Restored from the flag, and kept in sync by the listener below just as for
                // music.
                photoCheckbox.setSelection(addPhotoLibrary);
                photoCheckbox.addListener(SWT.Selection, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event e) {
                        addPhotoLibrary = photoCheckbox.getSelection();
                    }
                });

                // Application icon
                Label icon = new Label(choicesRow, SWT.NONE);
                data = new GridData();
                data.verticalSpan = 2;
                data.verticalAlignment = GridData.CENTER;
                data.verticalIndent = 15;
                data.horizontalIndent = 4;
                icon.setLayoutData(data);
                icon.setImage(_ui.getImage(photoProgram.getIconPath()));

                // Choice text line
                Label photoLabel = new Label (choicesRow, SWT.NONE);
                data = new GridData();
                data.verticalIndent = 15;
                photoLabel.setLayoutData(data);
                photoLabel.setText(i18n.tr("Add my {0} library to {1}",
                        photoProgram.getProgramName(), GeneralConfig.getBrandName()));
                photoLabel.setFont(mediaDescFont);

                // Counter
                photoCount = new StyledText(choicesRow, SWT.NONE);
                photoCount.setFont(mediaCountFont);
                photoCount.setForeground(_ui.getColor(CHOICES_TYPE_COLOR));

                // This code is required to defeat the background white color.
                photoCount.setSelectionBackground(_ui.getColor(CHOICES_BACKGROUND_COLOR));
                photoCount.setCursor(_ui.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
                photoCount.getCaret().setVisible(false);
                photoCount.setEditable(false);

                // Fills the photo counter once the widget exists.
                updatePhotoCount();
            }
        }

        {
            // Previous and Next buttons
            Composite buttonRow = new Composite (page, SWT.NONE);
            GridLayout buttonRowLayout = new GridLayout();
            // Four columns: a filler label, the spinner, Previous and Next; the filler takes the
            // spare width and pushes the rest to the right.
            buttonRowLayout.numColumns = 4;
            buttonRowLayout.marginWidth = 0;
            buttonRowLayout.marginHeight = 0;
            buttonRowLayout.horizontalSpacing = 30;
            buttonRow.setLayout(buttonRowLayout);
            GridData gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
            gd.verticalIndent = 10;
            buttonRow.setLayoutData(gd);

            // Empty space on the left
            Label leftEmpty = new Label(buttonRow, SWT.NONE);
            // Taking the spare horizontal space is what right-aligns the spinner and the two
            // buttons.
            gd = new GridData();
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
            leftEmpty.setLayoutData(gd);

            // Processing animation - This is for visual effect
            // Get the spinner animated gif
            final Label spinner = new Label(buttonRow, SWT.NONE);
            gd = new GridData();
            gd.widthHint = 20;
            gd.verticalIndent = 5;
            gd.verticalAlignment = SWT.BEGINNING;
            spinner.setLayoutData(gd);
            // The spinner starts hidden and is shown only after Previous or Next has been clicked.
            spinner.setVisible(false);   // Hide processing icon

            // Loads every frame of the spinner image; the first frame is shown now and the
            // periodic task below steps through the rest.
            final ImageLoader loader = new ImageLoader();
            loader.load(ResourceHelper.findResource(WizardConfig.getSpinnerImage()).getPath());
            Image image =new Image(_ui.getDisplay(), loader.data[0]);
            _ui.registerResource(image);
            spinner.setImage(image);

            // Registered with the RunnableManager with the arguments 83 and true; each run
            // advances the spinner by one frame.
            RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
                int imageNumber = 0;

                @Override
                public void safeRun() {
                    //ensure the spinner is not disposed already
                    if (spinner == null || spinner.isDisposed()) {
                        return;
                    }
                    // Steps to the next frame and wraps around after the last one; with 12 frames,
                    // index 11 is followed by 0.
                    imageNumber = (imageNumber == loader.data.length-1 ? 0 : imageNumber+1);
                    ImageData imageData = loader.data[imageNumber];
                    // A new Image is built for every frame, and the image shown before it is
                    // disposed just below.
                    Image newImage = new Image(_ui.getDisplay(), imageData);
                    Image oldImage = spinner.getImage();
                    // The check skips disposing when there is no image or it is already disposed.
                    if (oldImage != null && !oldImage.isDisposed()) {
                        oldImage.dispose();
                    }
                    spinner.setImage(newImage);
                    spinner.redraw();
                }
            }, 83, true);

            // Button definitions
            boolean showBack = _params.get("show_back") != null && _params.get("show_back").equals("true");

            // Previous is shown only when the wizard parameter show_back is present and equal to
            // the string "true"; otherwise it is created but hidden, so the layout stays the same.
            final Button back = new Button(buttonRow, SWT.PUSH);
            gd = new GridData();
            gd.horizontalAlignment = GridData.END;
            gd.widthHint = 100;
            back.setLayoutData(gd);
            back.setText(i18n.tr("Previous"));
            back.setVisible(showBack);

            final Button next = new Button(buttonRow, SWT.PUSH);
            gd = new GridData();
            gd.horizontalAlignment = GridData.END;
            gd.widthHint = 100;
            next.setLayoutData(gd);
            next.setText(i18n.tr("Next"));


            // Both buttons are disabled before navigation, so a second click can't start a second
            // transition while the first is processing.
            back.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // Disable buttons and show "processing" icon
                    back.setEnabled(false);
                    // Disabling Next here as well blocks it during a backwards move.
                    next.setEnabled(false);
                    spinner.setVisible(true);
                    previous();
                }
            });

            // Same guard for Next: disable both buttons and show the spinner, then call next().
            next.addListener(SWT.Selection, new SafeListener() {
                @Override
                public void safeHandleEvent(Event event) {
                    // Disable buttons and show "processing" icon
                    back.setEnabled(false);
                    next.setEnabled(false);
                    spinner.setVisible(true);
                    next();
                }
            });
        }
        return page;
    }

    // Click on the "Next" button - Save data and continue wizard
    @Override
    public void onNext() {
        // Save data
        getParent().setData("musicSelected", addMusicLibrary);
        // Stores the two checkbox flags and the two detected programs under fixed keys; a program
        // stored here is null when no installed program was found.
        getParent().setData("musicProgram", musicProgram);
        getParent().setData("photoSelected", addPhotoLibrary);
        getParent().setData("photoProgram", photoProgram);
    }

    // 1) Number of songs 2) Number of hours of play 3) Number of playlists
    protected void updateMusicCount() {
        // Failsafe checking
        if(musicCount == null) return;

        // The done flag is checked before any count is read, so the counts are never shown before
        // the scan has stored them.
        if (musicPreloadDone) {
            // Each phrase is the number, a space, then the singular or plural word picked by
            // count; hours are truncated to a whole number, so 80.6 shows as 80.
            String songsText = songs + " " + i18n.trn("song", "songs",songs);
            String playlistsText = playlists + " " + i18n.trn("playlist", "playlists",playlists);
            String hoursText = (int)hoursOfPlay + " " + i18n.trn("hour", "hours",(int)hoursOfPlay);

            // The playlist and hour phrases are added only when their counts are nonzero, and the
            // number highlights below use the same conditions. With 1200 songs, 15 playlists and
            // 80.6 hours in English, the text is "1200 songs, 15 playlists, 80 hours". The
            // highlights then cover offset 0 for 4 characters, offset 10+2=12 for 2, and offset
            // 10+2+12+2=26 for 2.
            String text = "" + songsText;
            if (playlists > 0) text += SEPARATOR + playlistsText;
            if (hoursOfPlay > 0) text += SEPARATOR + hoursText;

            // The text is replaced in full before styling, so the highlights always apply to this
            // text.
            musicCount.setText(text);

            // First show number of songs
            musicCount.setStyleRange(new StyleRange(0, (new Integer((int)songs)).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR)));

            // Second show number of playlists (if any)
            if (playlists > 0) musicCount.setStyleRange(new StyleRange(songsText.length() + SEPARATOR.length(), (new Integer((int)playlists)).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR)));

            // Third show number of hours (if any)
            if (hoursOfPlay > 0) musicCount.setStyleRange(new StyleRange(songsText.length() + SEPARATOR.length() + (playlists > 0 ? playlistsText.length() + SEPARATOR.length() : 0), (new Integer((int)hoursOfPlay)).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR)));
        }
        else
            musicCount.setText(i18n.tr("Calculating number of songs..."));
    }

    // 1) Number of photos 2) Number of albums
    protected long photos;
    /**
     * Written by the photo scan and read by updatePhotoCount and getPageContent once the executor
     * has terminated.
     */
    protected long albums;

    /**
     * Uses the same null check and done-flag check as the music counter, with up to two phrases
     * instead of three.
     */
    protected void updatePhotoCount() {
        // Failsafe checking
        if(photoCount == null) return;

        if (photoPreloadDone) {
            String photosText = photos + " " + i18n.trn("photo", "photos",photos);
            String albumsText = albums + " " + i18n.trn("album", "albums",albums);

            // The album phrase is added only when there are albums. With 350 photos and 4 albums
            // in English, the text is "350 photos, 4 albums", and the highlights cover offset 0
            // for 3 characters and offset 10+2=12 for 1.
            String text = "" + photosText;
            if (albums > 0) text += SEPARATOR + albumsText;

            // The text is set first, and the number highlights are then laid over its digit
            // prefixes.
            photoCount.setText(text);

            // First show number of photos
            photoCount.setStyleRange(new StyleRange(0, (new Integer((int)photos)).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR)));

            // Second show number of albums (if any)
            if (albums > 0) photoCount.setStyleRange(new StyleRange(photosText.length() + SEPARATOR.length(), (new Integer((int)albums)).toString().length(), _ui.getColor(CHOICES_NUMBER_COLOR), _ui.getColor(CHOICES_BACKGROUND_COLOR)));
        }
        else
            photoCount.setText(i18n.tr("Calculating number of photos..."));
    }
}
