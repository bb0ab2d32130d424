/*
 * Base for wizard pages whose content is a web page in an embedded browser, with a spinner shown
 * until the first load completes. The page and the wizard talk through the document title: the
 * title listener reads commands such as DONE, TOKEN, BACK, TITLE or ERROR and drives the parent
 * wizard. Next and Previous are overridden to call JavaScript functions in the page instead of
 * moving at once. getPageContent must run before setCurrentDomain, getCurrentDomain or the show
 * methods, because they use the widgets it creates.
 */
package com.elrador.ui.settings;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.AppSettings;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.ui.ZumoUI;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public abstract class BrowserSettingsPage extends PluggableSettingsPage {

    protected static I18n i18n = I18nFactory.getI18n(BrowserSettingsPage.class,
            "com.elrador.i18n.Messages");
    
    protected ZumoUI ui;
    protected Composite content;
    protected Composite spinner;
    protected Label spinnerLabel;
    protected Browser browser;
    /**
     * Last title handled; it starts as an empty string so the first real title always passes the
     * repeat check.
     */
    protected String lastTitle;

    protected static final String domain;
    static {
        Authentication auth = Authentication.getInstance();
        domain = auth.getSigninProtocol() + "://" + AppSettings.getCurrentDomain();
    }

    /**
     * True until the first completed load, which is the only load that swaps the spinner for the
     * browser.
     */
    private boolean firstLoad;

    public BrowserSettingsPage(ZumoUI ui) {
        super();
        this.ui = ui;
        lastTitle = "";
        firstLoad = true;
    }

    @Override
    public Image getHeaderImage() {
        return ui.getImage("wizard/drive.png");
    }

    @Override
    public String getHeaderText() {
        return "";
    }

    @Override
    public Composite getPageContent(final Composite parent, int flags) {
        // Create the content.
        content = new Composite(parent, SWT.NONE);
        GridData contentData = new GridData();
        contentData.verticalAlignment = SWT.FILL;
        contentData.horizontalAlignment = SWT.FILL;
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        content.setLayoutData(contentData);
        
        GridLayout childLayout = new GridLayout();
        childLayout.marginHeight = 0;
        // The horizontal margin equals the header image width, so the content is inset by that
        // width on both sides.
        childLayout.marginWidth = getHeaderImage().getImageData().width;
        content.setLayout(childLayout);
        
        // Create the spinner.
        spinner = new Composite(content, SWT.NONE);
        GridLayout spinnerLayout = new GridLayout();
        spinnerLayout.marginTop = 100;
        spinner.setLayout(spinnerLayout);
        GridData spinnerData = new GridData();
        spinnerData.verticalAlignment = SWT.FILL;
        spinnerData.horizontalAlignment = SWT.FILL;
        spinnerData.grabExcessHorizontalSpace = true;
        spinnerData.grabExcessVerticalSpace = true;
        spinner.setLayoutData(spinnerData);
        
        // Create the spinner text label.
        Composite spinnerLabelComp = new Composite(spinner, SWT.NONE);
        spinnerLabelComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL));
        GridLayout slcLayout = new GridLayout();
        slcLayout.numColumns = 2;
        slcLayout.horizontalSpacing = 10;
        spinnerLabelComp.setLayout(slcLayout);

        final Label spinnerIcon = new Label(spinnerLabelComp, SWT.NONE);
        spinnerLabel = new Label(spinnerLabelComp, SWT.NONE);

        final ImageLoader loader = new ImageLoader();
        // The GIF's frames are decoded into loader.data, one ImageData per frame; the animator
        // below cycles through that array.
        loader.load(ResourceHelper.findResource("icons/wizard/spinner-trans.gif").getPath());
        
        // Show the first frame right away.
        Image img = new Image(ui.getDisplay(), loader.data[0]);
        ui.registerResource(img);
        spinnerIcon.setImage(img);
        
        spinner.layout();
        
        // A one-element array lets the anonymous runnable read the ID, which is only assigned
        // after registration returns.
        final long[] runnableID = new long[1];
        SafeRunnable spinnerAnimator = new SafeRunnable() {
            int imageNumber = 0;
            @Override
            public void safeRun() {
                // Once the icon has been disposed, the animator unregisters itself, so ticks stop
                // when the page's widgets are gone.
                if (spinnerIcon == null || spinnerIcon.isDisposed()) {
                    RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
                } else if (!spinner.getVisible()) {
                        // if the spinner isn't visible, don't do anything...
                } else {
                    // Wraps to frame 0 after the last frame; with three frames the indices run 1,
                    // 2, 0, 1, and so on, starting from 0.
                    imageNumber = (imageNumber == loader.data.length - 1) ? 0 : imageNumber + 1; //animate
                    ImageData img = loader.data[imageNumber];
                    Image icon;
                    icon = new Image(ui.getDisplay(), img); //copy

                    // Each tick builds a new Image and disposes of the previous one, so only one
                    // frame image is held at a time.
                    Image old = spinnerIcon.getImage(); //get the old one
                    if (old != null && !old.isDisposed()) {
                        old.dispose(); //dispose of it
                    }

                    spinnerIcon.setImage(icon); //swap

                    spinnerIcon.redraw();
                }
            }
        };
        
        // Roughly twelve frames a second.
        runnableID[0] = RunnableManager.getInstance().registerRunnable(spinnerAnimator, 83L, true);

        // Create the browser.
        browser = new Browser(content, SWT.NONE);
        GridData browserData = new GridData();
        browserData.verticalAlignment = SWT.FILL;
        browserData.horizontalAlignment = SWT.FILL;
        browserData.grabExcessHorizontalSpace = true;
        browserData.grabExcessVerticalSpace = true;        
        browser.setLayoutData(browserData);

        browser.addTitleListener(new TitleListener() {
            public void changed(TitleEvent event) {
                String title = event.title;

                // A repeated title is ignored, so a command runs once even if the browser reports
                // it again. As a result, the same command sent twice in a row does nothing until
                // the title changes.
                if (lastTitle.equals(title)) {
                    return;
                }

                lastTitle = title;

                // TOS and PRIVACY open those site pages in the system's default program, not in
                // the embedded browser.
                if (title.equals("TOS")) {
                    Program.launch(BrowserSettingsPage.domain + "/tos");
                } else if (title.equals("PRIVACY")) {
                    Program.launch(BrowserSettingsPage.domain + "/privacy");
                } else if (title.indexOf("TITLE") == 0) {
                    // substring(6) drops the five-letter prefix plus the one character after it,
                    // so "TITLE Plans" becomes "Plans".
                    String title2 = title.substring(6);
                    getParent().setHeaderText(title2);
                } else if (title.indexOf("DONE") == 0 ||
                        title.indexOf("TOKEN") == 0) {
                    // A TOKEN title with text after the separator stores that text as the auth
                    // token. DONE, or TOKEN with nothing after the separator, only finishes the
                    // page. In every case sessions are cleared before onDone runs.
                    if (title.indexOf("TOKEN") == 0 &&
                            !title.substring(6).equals("")) {

                        Authentication auth =
                                Authentication.getInstance();

                        auth.setToken(title.substring(6));
                    }

                    Browser.clearSessions();
                    onDone();
                } else if (title.equals("BACK")) {
                    Browser.clearSessions();
                    // Session data is cleared before the wizard steps back.
                    getParent().previous();
                } else if (title.equals("DISABLE")) {
                    getParent().hideButtons();
                } else if (title.indexOf("ERROR") == 0) {
                    final String msg = title.substring(6);
                    // The error dialog is posted asynchronously, so this listener returns before
                    // the modal message opens.
                    ZumoUI.asyncExec(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            ui.showMessage(getParent().getShell(), 
                                    msg, i18n.tr("Error"), SWT.ICON_ERROR);
                        }
                    });
                }

                // Every new title, command or not, re-enables both buttons, which undoes the
                // freeze applied by localNext and localPrevious.
                getParent().enableNext(true);
                getParent().enablePrevious(true);

            }
        });

        // Tab traversal out of the browser is cancelled.
        browser.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent event) {
                if (event.detail == SWT.TRAVERSE_TAB_NEXT ||
                        event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {

                    // Setting doit to false and detail to TRAVERSE_NONE keeps Tab and Shift+Tab in
                    // the browser, so the key reaches the web page.
                    event.doit = false;
                    event.detail = SWT.TRAVERSE_NONE;
                }
            }
        });

        browser.addProgressListener(new ProgressListener() {
            public void changed(ProgressEvent event) {
            }

            public void completed(ProgressEvent event) {
                // Later loads, such as navigation inside the web page, leave the view alone; only
                // the first completion hides the spinner.
                if (firstLoad) {
                    firstLoad = false;
                    showBrowser();
                }
            }
        });

        // On Windows, the space bar toggles the focused checkbox.
        if (Platform.isWindows()) {
            browser.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent event) {
                    if (event.character == ' ') {
                        // Runs script in the page that flips the checked property of the currently
                        // focused element.
                        browser.execute("document.activeElement.checked = !document.activeElement.checked;");
                    }
                }

                public void keyReleased(KeyEvent event) {
                }
            });
        }

        // The page starts in the spinner state; the browser appears when the progress listener
        // sees the first completed load.
        showSpinner();
        return content;
    }

    public void setCurrentDomain(String url) {
        // Navigates the embedded browser to the full URL given; the browser must already exist, so
        // getPageContent has to run first.
        browser.setUrl(url);
    }

    public String getCurrentDomain() {
        return browser.getUrl();
    }

    @Override
    public boolean overrideNext() {
        return true;
    }

    @Override
    public boolean overridePrevious() {
        return true;
    }

    @Override
    public void localNext() {
        // Freeze the buttons but keep going...
        getParent().enableNext(false);
        getParent().enablePrevious(false);
        // The buttons come back on only when the web page sets a new document title, which the
        // title listener handles.
        browser.execute("clientCallback.callNext();");
    }

    @Override
    public void localPrevious() {
        // Freeze the buttons but keep going...
        getParent().enableNext(false);
        getParent().enablePrevious(false);
        browser.execute("clientCallback.callBack();");
    }

    protected void onDone() {
        // The default finish action advances the wizard; subclasses can override it to add their
        // own steps.
        getParent().next();
    }

    protected void showBrowser() {
        // We'll first hide the spinner...
        spinner.setVisible(false);
        ((GridData) spinner.getLayoutData()).exclude = true;

        // Then we'll show and expose the browser
        browser.setVisible(true);
        ((GridData) browser.getLayoutData()).exclude = false;
        // Setting exclude takes the hidden widget out of the grid so the visible one gets all the
        // space; layout() applies the change.
        content.layout();
    }

    protected void showSpinner() {
        // Defaults to loading.
        showSpinner(i18n.tr("Loading..."));
    }
    
    protected void showSpinner(String message) {
        // We'll first hide the browser...
        browser.setVisible(false);
        ((GridData) browser.getLayoutData()).exclude = true;

        // Then we'll show and expose the spinner
        spinner.setVisible(true);
        ((GridData) spinner.getLayoutData()).exclude = false;
        // The label takes the new message, and the layout call that follows resizes it to fit the
        // text.
        spinnerLabel.setText(message);
        content.layout();
    }
}
