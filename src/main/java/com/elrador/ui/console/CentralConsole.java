/*
 * Manages one shell split into a fixed-width navigation column on the left and a stacked content
 * area on the right, where pages are built lazily and one is shown at a time. A label is built in
 * the constructor for each Page value whose feature is available; clicking any part of a label
 * calls openTo, which swaps the stack's top control, moves the bold font and highlight to that
 * label and brings the shell forward. Closing the window only hides it, disposing and dropping
 * every page except Status. The left column's gradient and corner logo are drawn into a background
 * image rebuilt on each resize.
 */
package com.elrador.ui.console;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.ConsoleConfig;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The centralized, tabbed console that manages the console pages.
 */
public class CentralConsole
{
    protected static I18n i18n =
        I18nFactory.getI18n(CentralConsole.class, "com.elrador.i18n.Messages");

    /**
     * Declaration order sets the label order from top to bottom and the order in which the close
     * handler visits pages.
     */
    public enum Page
    {
        Status
        , Manage
        , Settings
        , iTunes
        , About
    }

    // gradient colors for the labels
    private static final String BEGIN_GRADIENT_COLOR =
        ConsoleConfig.getBeginGradientColor();

    private static final String END_GRADIENT_COLOR =
        ConsoleConfig.getEndGradientColor();

    // color and alpha levels for the selection highlighting
    private static final String SELECTION_COLOR =
        ConsoleConfig.getSelectionColor();

    /**
     * Applied to the GC before the highlight fills in the paint listeners, so the gradient shows
     * through the selection color.
     */
    private static final int SELECTION_ALPHA =
        ConsoleConfig.getSelectionAlphaValue();

    // dimensions for the console
    private static final int WIDTH = 840;

    /**
     * The constructor sizes the shell one pixel narrower than WIDTH, so the first openTo, which
     * sets exactly WIDTH by HEIGHT, always changes the size and runs the resize listener.
     */
    private static final int HEIGHT = 530;

    protected ZumoUI _ui;

    protected Shell _shell;

    /**
     * Null until the first openTo; the paint listeners compare each label's page against it.
     */
    protected Page _selectedPage;
    
    /**
     * Holds only pages whose label was built, so iTunes and Manage have no entry when their
     * feature is off.
     */
    protected HashMap<Page, Composite> _labels;
    /**
     * A page is absent until getPage creates it; the close handler removes every page but Status.
     */
    protected HashMap<Page, CentralConsolePage> _pages;

    protected StackLayout _stackLayout;

    protected Composite _pagesContainer;
    protected Composite _labelsContainer;

    /**
     * Serves as the navigation column's width hint and as the width of the painted gradient band,
     * keeping the two aligned.
     */
    protected static final int labelWidth = 220;
    /**
     * The corner logo's bottom edge sits this many pixels above the bottom of the client area.
     */
    protected static final int footerHeight = 15;

    /**
     * Opens the console to a specific page, creating the page if needed
     * 
     * @param pageType The type of page we want to open to
     * @return The page that is displayed
     */
    public CentralConsolePage openTo(Page pageType) {
        Page oldPage = _selectedPage;
        _selectedPage = pageType;
        // getPage creates the page when absent, so the second lookup finds it; a null page leaves
        // the stack with no top control.
        _stackLayout.topControl = getPage( pageType ) == null ? null : _pages.get(pageType).getContainer(); 

        // get the old label and unselect it

        Composite oldLabel = _labels.get( oldPage );
        // On the first call oldPage is null, and HashMap.get(null) returns null here, so no label
        // is restyled.
        if ( oldLabel != null ) {
            oldLabel.setFont( unselectedFont );
            Control[] children = oldLabel.getChildren();
            // The icon and text are child Labels with their own fonts, so each must be set, not
            // only the composite.
            for ( Control child : children ) {
                child.setFont( unselectedFont );
            }
        }

        // make the current label the selected one

        Composite newLabel = _labels.get( pageType );
        newLabel.setFont( selectedFont );
        Control[] children = newLabel.getChildren();
        for ( Control child : children ) {
            child.setFont( selectedFont );
        }

        // Update the central console UI
        _pagesContainer.layout();
        if ( _pages.get(pageType) != null ) {
            _pages.get( pageType ).onOpen();
            _pages.get( pageType ).redrawHeader();
        }

        // The size is forced only on the first open, so a size the user sets later is kept when
        // reopening.
        if (_firstOpen) {
            _shell.setSize(WIDTH, HEIGHT);
            _firstOpen = false;
        }
        _shell.open();
        // Together with setMinimized(false), this brings the console forward even when it was
        // behind other windows or minimized.
        ZumoUI.forceActive(_shell);
        _shell.setMinimized(false);

        return _pages.get( pageType );
    }

    // true if the console is shown with this page selected
    public boolean isVisible( Page pageType ) {
        // A disposed shell can't be queried, so it counts as not visible.
        if ( _shell.isDisposed() ) return false;
        return _shell.getVisible() && pageType == _selectedPage;
    }

    // Gets the page object, creating it on first use
    public CentralConsolePage getPage( Page pageType ) {
        // A null from createPage is stored as well; get then still returns null, so the next call
        // tries again.
        if ( _pages.get( pageType ) == null )
            _pages.put(pageType, createPage(pageType));

        return _pages.get( pageType );
    }

    public Shell getShell()
    {
        return _shell;
    }


    /**
     * Set in the constructor and cleared by the first openTo.
     */
    private boolean _firstOpen;

    public CentralConsole(ZumoUI ui)
    {
        _ui =ui;
        _firstOpen = true;
        _labels = new HashMap<Page,Composite>();
        _pages = new HashMap<Page,CentralConsolePage>();

        Display display = _ui.getDisplay();

        // Fonts and cursor are static, so every construction overwrites the instances shared with
        // earlier consoles.
        hoverCursor = new Cursor( display, SWT.CURSOR_HAND);
        if (hoverCursor != null)
            ui.registerResource(hoverCursor);

        unselectedFont = new Font(display, "Verdana", FONT_SIZE, SWT.NONE);
        if (unselectedFont != null)
            ui.registerResource(unselectedFont);

        selectedFont = new Font(display, "Verdana", FONT_SIZE, SWT.BOLD);
        if (selectedFont != null)
            ui.registerResource(selectedFont);

        // Runs last because the labels it builds need the cursor and fonts made above.
        constructWidget();
    }

    public void dispose()
    {
        // Releases the background image and each created page; the shell itself is left as is.
        if (oldImage != null && !oldImage.isDisposed())
            oldImage.dispose();
        for (CentralConsolePage page: _pages.values()) {
            if (page == null) continue;
            page.dispose();
        }
    }

    /**
     * 
     * Constructs the widgets that define the console window itself
     */
    private void constructWidget()
    {
        _shell = new Shell( _ui.getDisplay(), SWT.SHELL_TRIM );
        if (Platform.isWindows())
            ZumoUI.addShellIcon(_shell);
        _shell.setBackgroundMode(SWT.INHERIT_DEFAULT);  // make the children inherit the background

        _shell.setSize(WIDTH-1, HEIGHT);
        _shell.setText(i18n.tr("{0} Console", GeneralConfig.getBrandName()) );

        // Closes the console
        _shell.addListener(SWT.Close, new SafeListener() {
            @Override
            public void safeHandleEvent(Event e) {
                for ( Page pageType: Page.values() ) {
                    CentralConsolePage page = _pages.get(pageType);
                    if ( page != null ) {
                        page.onClose();
                        // keep the status page
                        if (pageType==Page.Status)
                            continue;
                        else
                            page.dispose();
                            
                    }
                    // Also runs for pages never created, which only removes an absent key.
                    _pages.remove(pageType);
                }
                _shell.setVisible(false);
                // doit = false stops SWT from disposing the shell, which was already hidden above.
                e.doit = false;
            }
        });

        // Redraws the background gradient when the console is resized
        _shell.addListener( SWT.Resize, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                Display display = _ui.getDisplay();
                Rectangle container = _shell.getClientArea();
                // For a client height of 500 the baseline is 485.
                int footerBaseline = container.height - footerHeight;

                // set up the drawing area so we can draw to it
                Image img = new Image( display, Math.max(1,container.width),
                        Math.max(1,container.height));
                GC gc = new GC( img );
                gc.setForeground( _ui.getColor( BEGIN_GRADIENT_COLOR ) );
                gc.setBackground( _ui.getColor( END_GRADIENT_COLOR ) );

                // draw the background
                gc.fillGradientRectangle(container.x, container.y,
                        labelWidth, container.height, true);

                Image corner = _ui.getImage(ConsoleConfig.getCornerLogoImage());
                if (corner != null) {
                    // Centers the logo in the band: a 60-pixel-wide logo gets x = 110 - 30 = 80,
                    // and its bottom rests on the footer baseline.
                    gc.drawImage(corner,
                            labelWidth/2 - corner.getBounds().width/2,
                            footerBaseline - corner.getBounds().height);
                }

                // The GC must be released before the image is set as a background.
                gc.dispose();

                // after the background is drawn, set it as this background
                _shell.setBackgroundImage(img);

                // dispose of the old background image
                if ( oldImage != null && ! oldImage.isDisposed() ) oldImage.dispose();

                // remember the old background image
                // this way we can dispose of it on the next resize
                // otherwise if we dispose of it too early, it won't actually appear
                oldImage = img;
            }
        });


        // Main console body parts
        GridLayout grid = new GridLayout();
        grid.marginWidth = 0;
        grid.marginHeight = 0;
        // Two columns: navigation labels on the left, pages on the right.
        grid.numColumns = 2;
        // No spacing, so the content area starts right where the gradient band ends.
        grid.horizontalSpacing = 0;
        _shell.setLayout(grid);

        /**
         * Constructs the left-side navigation labels
         */
        {
            _labelsContainer = new Composite(_shell, SWT.NONE);
            GridData gd = new GridData();
            gd.grabExcessVerticalSpace = true;
            gd.verticalAlignment = SWT.FILL;
            // Matches the gradient band drawn in the resize listener.
            gd.widthHint = labelWidth;
            _labelsContainer.setLayoutData(gd);
            GridLayout grid2 = new GridLayout();
            grid2.marginTop = 8;
            grid2.marginWidth = 0;
            grid2.numColumns = 1;
            _labelsContainer.setLayout(grid2);

            // add a label for each console page in the CentralConsole
            for ( Page page: Page.values() ) {
                // skip labels if the feature is not enabled
                if (page == Page.iTunes && !MediaProgram.isInstalled(MediaProgram.Type.iTunes))
                    continue;
                if (page == Page.Manage && !AppSettings.isFolderLinkingEnabled())
                    continue;

                // Construct a label container
                final Composite label =
                    new Composite(_labelsContainer, SWT.NONE);
                gd = new GridData();
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.FILL;
                label.setLayoutData(gd);
                grid2 = new GridLayout();
                grid2.marginHeight = 5;
                grid2.marginWidth = 15;
                grid2.numColumns = 2;
                label.setLayout(grid2);
                label.setCursor(hoverCursor);
                label.setBackgroundMode(SWT.INHERIT_FORCE);  // actually inherit the BG

                // icon
                final Label icon = new Label(label, SWT.NONE);
                icon.setCursor(hoverCursor);

                // text body
                final Label text =
                    new Label(label, SWT.NONE);
                gd = new GridData();
                gd.grabExcessHorizontalSpace = true;
                gd.horizontalAlignment = SWT.FILL;
                text.setLayoutData(gd);
                text.setCursor(hoverCursor);
                text.setForeground( _ui.getDisplay().getSystemColor(SWT.COLOR_WHITE) );
                // Starts unselected; openTo switches a label's text and icon to the bold font.
                text.setFont( unselectedFont );

                // For a new page that's not defined here, add something
                switch ( page ) {

                case Status:
                    icon.setImage(_ui.getImage(ConsoleConfig.getStatusImage()));
                    text.setText( i18n.tr("Transfer Status") );
                    break;

                case Manage:
                    icon.setImage(_ui.getImage(ConsoleConfig.getLinkedFolderImage()));
                    text.setText( i18n.tr("Linked Folders") );
                    break;

                case Settings:
                    icon.setImage(_ui.getImage(ConsoleConfig.getSettingsImage()));
                    text.setText( i18n.tr("Settings") );
                    break;

                case iTunes:
                    icon.setImage(_ui.getImage(ConsoleConfig.getMusicPhotosImage()));
                    text.setText( i18n.tr("Music") );
                    break;

                case About:
                    icon.setImage(_ui.getImage(ConsoleConfig.getAboutImage()));
                    text.setText( i18n.tr("About") );
                    break;

                }

                // Registered so openTo can find and restyle this label.
                _labels.put( page, label );

                // Mouse events on a child Label go to that child, not the composite, so the same
                // handler is added to the container, text and icon.
                label.addListener(SWT.MouseDown, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event event) {
                        openTo(page);
                    }
                });

                text.addListener(SWT.MouseDown, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event event) {
                        openTo(page);
                    }
                });

                icon.addListener(SWT.MouseDown, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event event) {
                        openTo(page);
                    }
                });

                // paint the selection highlight
                label.addListener( SWT.Paint, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event event) {
                        // Only the selected page's label paints a highlight; the others keep the
                        // plain gradient.
                        if ( _selectedPage != page ) return;
                        Rectangle bounds = label.getBounds();

                        event.gc.setAlpha( SELECTION_ALPHA );
                        event.gc.setBackground( _ui.getColor( SELECTION_COLOR ) );
                        // The rectangle starts 8 pixels in and runs 40 pixels past the label's
                        // width, so it is clipped on the right and only the left end shows rounded
                        // corners.
                        event.gc.fillRoundRectangle( 8, 0,
                                bounds.width + 40, bounds.height,
                                8, 8 );
                    }
                });
                icon.addListener( SWT.Paint, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event event) {
                        if ( _selectedPage != page ) return;
                        // Each child paints in its own coordinates, so the icon and text each fill
                        // their own bounds with the same translucent color.
                        Rectangle bounds = icon.getBounds();

                        event.gc.setAlpha( SELECTION_ALPHA );
                        event.gc.setBackground( _ui.getColor( SELECTION_COLOR ) );
                        event.gc.fillRectangle(0, 0, bounds.width,
                                bounds.height);
                    }
                });
                text.addListener( SWT.Paint, new SafeListener() {
                    @Override
                    public void safeHandleEvent(Event event) {
                        if ( _selectedPage != page ) return;
                        Rectangle bounds = text.getBounds();

                        event.gc.setAlpha( SELECTION_ALPHA );
                        event.gc.setBackground( _ui.getColor( SELECTION_COLOR ) );
                        event.gc.fillRectangle(0, 0, bounds.width,
                                bounds.height);
                    }
                });
            }
        }


        /**
         * Constructs the right-side content area
         */
        {
            _pagesContainer = new Composite(_shell, SWT.NONE);
            GridData gd = new GridData();
            gd.grabExcessVerticalSpace = true;
            gd.verticalAlignment = SWT.FILL;
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalAlignment = SWT.FILL;
            _pagesContainer.setLayoutData(gd);
            // StackLayout shows only its top control; pages built with _pagesContainer as parent
            // become its stacked children.
            _stackLayout = new StackLayout();
            _stackLayout.marginHeight = 0;
            _stackLayout.marginWidth = 0;
            _pagesContainer.setLayout(_stackLayout);
        }
        // Centers the shell on screen.
        ZumoUI.centerShell(_shell);
    }


    /**
     * Creates a page (lazy loading style)
     * @param pageType Type of page to creates
     * @return The page created
     */
    private CentralConsolePage createPage(final Page pageType)
    {
        // A one-element array lets the anonymous runnable hand its result out, since captured
        // locals cannot be reassigned.
        final CentralConsolePage retPage[] = new CentralConsolePage[1];

        // The page is built through ZumoUI.syncExec, and retPage[0] is read only after that call
        // returns.
        ZumoUI.syncExec(new SafeRunnable() {
            public void safeRun() {
                switch (pageType) {

                case Status:
                    retPage[0] =
                        new StatusConsolePage(_ui, _pagesContainer);
                    break;

                case Manage:
                    retPage[0] =
                        new MediaConsolePage(_ui, _pagesContainer, _shell);
                    break;

                case Settings:
                    retPage[0] =
                        new SettingsConsolePage(_ui, _pagesContainer, _shell);
                    break;

                case iTunes:
                    retPage[0] =
                        new iTunesConsolePage(_ui, _pagesContainer, _shell);
                    break;

                case About:
                    retPage[0] =
                        new AboutConsolePage(_ui, _pagesContainer);
                    break;
                }
            }
        });

        return retPage[0];
    }

    /**
     * Used for the 8-point Verdana fonts, plain and bold.
     */
    private static final int FONT_SIZE = 8;

    // fonts to switch between selected/deselected labels with
    private static Font unselectedFont;
    private static Font selectedFont;

    // cursor that appears when hovering over each label
    private static Cursor hoverCursor;

    // image to hold the background image in
    private static Image oldImage;

}
