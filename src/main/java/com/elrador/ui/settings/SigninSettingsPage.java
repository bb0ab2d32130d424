package com.elrador.ui.settings;

import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * The sign-in screen within the Wizard. Provides a branded look and feel to the user along with a signin form.
 */
public class SigninSettingsPage extends PluggableSettingsPage
{
    protected static I18n i18n = I18nFactory.getI18n(SigninSettingsPage.class, "com.elrador.i18n.Messages");

    /** Default pixel width of the Wizard */
    protected static final int DIALOG_WIDTH = 650;

    /** Default pixel height of the Wizard */
    protected static final int DIALOG_HEIGHT = 480;

    /** Default pixel size of font */
    protected static final int DEFAULT_FONT_SIZE = 11;

    /** Default pixel size of label font */
    protected static final int LABEL_FONT_SIZE = 10;

    /** RGB of header background color */
    protected static final String DETAILS_BACKGROUND_COLOR = "454545";

    /** RGB of header font color */
    protected static final String DETAILS_FONT_COLOR = "0070CD";

    /** RGB of default font color */
    protected static final String DEFAULT_FONT_COLOR = "454545";

    /** RGB of signup font color */
    protected static final String SIGNUP_LINK_FONT_COLOR = "0048FF";

    /** Pixel spacing between the still picture of logo and the logo title */
    protected static final int LOGO_SPACING = 30;

    /** Pixel height of the buttons at the bottom of the page */
    protected static final int BUTTON_HEIGHT = 36;

    /** Pixel height of the footer */
    protected static final int FOOTER_HEIGHT = 60;

    /** A cached instance of the UI */
    protected ZumoUI ui;

    /** A list of resources owned by this page */
    protected ArrayList<Resource> resourcePool;

    /** Font to default all text to unless overridden */
    protected Font defaultFont;

    /** Font used for the field labels */
    protected Font labelFont;

    /** The button pressed to signin */
    protected Button signinButton;

    /** The label to hold the signin-in icon */
    protected Label signinIcon;

    /**
     * Constructs the page
     * 
     * @param ui
     *            The UI object that opened this page
     */
    public SigninSettingsPage(ZumoUI ui)
    {
        this.ui = ui;
        resourcePool = new ArrayList<Resource>();

        // This page never disposes its fonts itself; they are handed to the UI through
        // registerResource.
        defaultFont = new Font(ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
        if (defaultFont != null)
        {
            ui.registerResource(defaultFont);
        }

        labelFont = new Font(ui.getDisplay(), "Verdana", LABEL_FONT_SIZE, SWT.NORMAL);
        if (labelFont != null)
        {
            ui.registerResource(labelFont);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#apply()
     */
    public void apply() throws SettingsApplyFailedException
    {
        // No settings are written here; the email is already stored by doSignin.
        applyFinished = true;
        getParent().applyFinished();
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#save(boolean)
     */
    public boolean save(boolean validate) throws SettingsValidationException
    {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#getHeaderImage()
     */
    public Image getHeaderImage()
    {
        // No header image or text: this page draws its own branding.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#getHeaderText()
     */
    public String getHeaderText()
    {
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.elrador.ui.settings.PluggableSettingsPage#getPageContent(org.eclipse.swt.widgets.Composite, int)
     */
    public Composite getPageContent(Composite parent, int style)
    {
        //
        // Container for all the content
        //
        Composite content = new Composite(parent, SWT.NONE);

        // set layout of the container for the contents of the content page
        GridData contentData = new GridData();
        contentData.verticalAlignment = SWT.FILL;
        contentData.horizontalAlignment = SWT.FILL;
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        content.setLayoutData(contentData);

        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginTop = 15;
        contentLayout.marginWidth = 75;
        contentLayout.marginBottom = 25;
        content.setLayout(contentLayout);

        //
        // Top branding area
        //
        Label logoLabel = new Label(content, SWT.NONE);
        GridData logoData = new GridData();
        logoData.horizontalAlignment = GridData.CENTER;
        logoData.grabExcessHorizontalSpace = true;
        logoLabel.setLayoutData(logoData);
        logoLabel.setImage(ui.getImage("logo.png"));

        //
        // Middle sign-in area
        //
        GridData titleData = new GridData(GridData.FILL_HORIZONTAL);
        titleData.verticalIndent = 5;

        Label titleLabel = new Label(content, SWT.CENTER);
        titleLabel.setLayoutData(titleData);
        titleLabel.setText(i18n.tr("Please sign in to your {0} account",
                GeneralConfig.getBrandName()));
        titleLabel.setFont(defaultFont);
        titleLabel.setForeground(ui.getColor(DETAILS_FONT_COLOR));

        // add a "Don't have an account?" and a Sign Up
        GridData signupRowData = new GridData();
        signupRowData.horizontalAlignment = GridData.CENTER;
        signupRowData.grabExcessHorizontalSpace = true;
        signupRowData.verticalIndent = 5;

        GridLayout signupRowLayout = new GridLayout();
        signupRowLayout.marginWidth = 0;
        signupRowLayout.numColumns = 2;

        Composite signupRow = new Composite(content, SWT.NONE);
        signupRow.setLayoutData(signupRowData);
        signupRow.setLayout(signupRowLayout);

        GridData questionData = new GridData();
        questionData.grabExcessHorizontalSpace = true;
        questionData.horizontalAlignment = SWT.FILL;
        questionData.verticalAlignment = GridData.CENTER;

        Label questionLabel = new Label(signupRow, SWT.RIGHT);
        questionLabel.setLayoutData(questionData);
        questionLabel.setText(i18n.tr("Don't have an account?"));
        questionLabel.setFont(defaultFont);
        questionLabel.setForeground(ui.getColor(DEFAULT_FONT_COLOR));

        // read-only link text; a click moves on to the signup page
        GridData linkData = new GridData();
        linkData.grabExcessHorizontalSpace = true;

        StyledText signupLink = new StyledText(signupRow, SWT.RIGHT);
        signupLink.setLayoutData(linkData);
        signupLink.setText(i18n.tr("Sign Up Free"));
        signupLink.setFont(defaultFont);
        signupLink.getCaret().setVisible(false);
        signupLink.setCursor(ui.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        signupLink.setEditable(false);
        // The style range covers the whole translated text. It is set after setText so that its
        // length matches.
        signupLink.setStyleRange(new StyleRange(0, signupLink.getText().length(), ui
                .getColor(SIGNUP_LINK_FONT_COLOR), null));
        // Fires on mouse press, not on release.
        signupLink.addListener(SWT.MouseDown, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                next();
            }
        });

        GridData fieldsData = new GridData();
        fieldsData.horizontalAlignment = SWT.FILL;
        fieldsData.grabExcessHorizontalSpace = true;
        fieldsData.verticalIndent = 5;

        GridLayout fieldsLayout = new GridLayout();
        fieldsLayout.marginWidth = 30;
        fieldsLayout.numColumns = 2;
        fieldsLayout.verticalSpacing = 5;

        Composite fields = new Composite(content, SWT.NONE);
        fields.setLayoutData(fieldsData);
        fields.setLayout(fieldsLayout);

        GridData emailLabelData = new GridData();
        emailLabelData.horizontalAlignment = GridData.END;
        // The email label and the email field both carry a 16 px indent, so they stay on one row
        // and the gap above the fields is added only once.
        emailLabelData.verticalIndent = 16;

        Label emailLabel = new Label(fields, SWT.RIGHT);
        emailLabel.setLayoutData(emailLabelData);
        emailLabel.setText(i18n.tr("Email: "));
        emailLabel.setFont(labelFont);
        emailLabel.setForeground(ui.getColor(DEFAULT_FONT_COLOR));

        GridData emailFieldData = new GridData();
        emailFieldData.horizontalAlignment = SWT.FILL;
        emailFieldData.grabExcessHorizontalSpace = true;
        emailFieldData.heightHint = 20;
        emailFieldData.verticalIndent = 16;

        final Text txtEmail = new Text(fields, SWT.BORDER | SWT.SINGLE);
        txtEmail.setLayoutData(emailFieldData);
        // UserSettings.getEmail() must not return null here; SWT Text.setText rejects null.
        txtEmail.setText(UserSettings.getEmail());

        GridData passwordLabelData = new GridData();
        passwordLabelData.horizontalAlignment = GridData.END;

        Label passwordLabel = new Label(fields, SWT.RIGHT);
        passwordLabel.setLayoutData(passwordLabelData);
        passwordLabel.setText(i18n.tr("Password: "));
        passwordLabel.setFont(labelFont);
        passwordLabel.setForeground(ui.getColor(DEFAULT_FONT_COLOR));

        GridData passwordFieldData = new GridData();
        passwordFieldData.horizontalAlignment = SWT.FILL;
        passwordFieldData.grabExcessHorizontalSpace = true;
        passwordFieldData.heightHint = 20;

        final Text txtPassword = new Text(fields, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
        txtPassword.setLayoutData(passwordFieldData);

        // wrapper for the icon, button etc.
        Composite signinRow = new Composite(content, SWT.NONE);
        GridData signinRowData = new GridData(GridData.VERTICAL_ALIGN_CENTER
                | GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL);
        GridLayout signinRowLayout = new GridLayout();
        signinRowLayout.numColumns = 2;
        signinRow.setLayoutData(signinRowData);
        signinRow.setLayout(signinRowLayout);

        // the 'spinning' signin icon, initially blank
        GridData iconData = new GridData();
        // A 16x16 slot is reserved up front, so the sign-in button does not shift when the spinner
        // appears.
        iconData.widthHint = 16;
        iconData.heightHint = 16;
        signinIcon = new Label(signinRow, SWT.NONE);
        signinIcon.setLayoutData(iconData);

        // the signin button
        GridData buttonData = new GridData();
        buttonData.horizontalAlignment = GridData.CENTER;
        buttonData.widthHint = 100;
        buttonData.heightHint = 24;
        signinButton = new Button(signinRow, SWT.PUSH);
        signinButton.setLayoutData(buttonData);
        signinButton.setText(i18n.tr("Sign in"));
        signinButton.addListener(SWT.Selection, new SafeListener()
        {
            public void safeHandleEvent(Event event)
            {
                doSignin(txtEmail.getText(), txtPassword.getText());
            }
        });
        // Pressing Enter in either field triggers sign-in.
        getParent().getShell().setDefaultButton(signinButton);

        // The page supplies its own sign-in button, so the wizard's navigation buttons are hidden.
        getParent().hideButtons();

        return content;
    }

    /**
     * Signin to the website
     * 
     * @param email
     *            The email address to use
     * @param password
     *            The password to use
     */
    protected void doSignin(final String email, final String password)
    {
        // setup a temporary list of icons that will be the animation
        ImageLoader loader = new ImageLoader();
        loader.load(ResourceHelper.findResource("icons/wizard/spinner-trans.gif").getPath());

        // The first frame is shown at once, before the timer's first tick.
        final Image image = new Image(ui.getDisplay(), loader.data[0]);
        ui.registerResource(image);
        signinIcon.setImage(image);

        // update the spinner with next frame
        final long[] signRunnableID = new long[1];
        SafeRunnable animationRunnable = new SafeRunnable()
        {
            private int imageNumber = 0;

            @Override
            public void safeRun()
            {
                // Stops the animation once the wizard has closed the label. Touching a disposed
                // widget would throw an SWTException.
                if (signinIcon == null || signinIcon.isDisposed())
                {
                    RunnableManager.getInstance().unregisterRunnable(signRunnableID[0]);
                    return;
                }

                // increment and get the next image
                imageNumber = (imageNumber == loader.data.length - 1) ? 0 : imageNumber + 1;

                ImageData frameData = loader.data[imageNumber];
                // The next frame is built before the current one is disposed. Each frame image is
                // owned by the label and freed when it is replaced, so only one frame is alive at
                // a time.
                Image frameImage = new Image(ui.getDisplay(), frameData);

                // clean up current image
                Image currentImage = signinIcon.getImage();
                if (currentImage != null && !currentImage.isDisposed())
                {
                    currentImage.dispose();
                }
                // update icon
                signinIcon.setImage(frameImage);
                signinIcon.redraw();
            }
        };

        // and register it
        signRunnableID[0] = RunnableManager.getInstance().registerRunnable(animationRunnable,
                83L, true);

        // attempt to login and handle the results
        signinButton.setEnabled(false);
        // The email is stored before the attempt, whatever the result, so the form is prefilled
        // with it the next time it is built.
        UserSettings.setEmail(email);
        Thread thread = new Thread(new SafeRunnable()
        {
            @Override
            public void safeRun()
            {
                // The blocking sign-in runs off the UI thread. Its result is applied through
                // asyncExec because widgets may only be touched on the UI thread.
                boolean success = Authentication.getInstance().signin(UserSettings.getEmail(),
                        password);
                ZumoUI.asyncExec(new SafeRunnable()
                {
                    @Override
                    public void safeRun()
                    {
                        // stop icons from animating
                        RunnableManager.getInstance().unregisterRunnable(signRunnableID[0]);

                        // get and free the icon image resource
                        Image image = signinIcon.getImage();
                        if (image != null && !image.isDisposed())
                        {
                            image.dispose();
                        }

                        // clear the icon
                        signinIcon.setImage(null);
                        if (success)
                        {
                            // add the pages if the wizard hasn't run for this user yet
                            if (!UISettings.getWizardRun(email))
                            {
                                getParent().addComponents();
                            }

                            // since we authenticated, send a message
                            Application.getInstance().dispatchEvent(Application.Event.AUTHENTICATED);

                            // The back limit is set before next() moves on, so paging back cannot
                            // return to the sign-in form after authentication.
                            int skipNext = getParent().skipNext();
                            getParent().setPageLowerBound(skipNext);

                            next();
                        }
                        else
                        {
                            // something went wrong; show the error message
                            errorMessage();
                            // and restore enabled button
                            signinButton.setEnabled(true);
                        }
                    }
                });
            }
        }, "Signin");
        // Not a daemon, so the JVM cannot exit in the middle of a sign-in request.
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Shows an error message to the user to let them know that the signin attempt failed.
     * 
     * @return int The value of the key the user pressed when closing the message box.
     */
    public int errorMessage()
    {
        MessageBox box = new MessageBox(getParent().getShell(), SWT.ICON_ERROR | SWT.OK
                | SWT.ON_TOP);

        // The message distinguishes an offline client from rejected credentials, using the
        // connection state at the time the error is shown.
        if (ConnectionHandler.isOffline())
        {
            box.setMessage(i18n
                    .tr(
                            "We were unable to connect to the {0} service.  Please make sure your are connected to the internet.  You may also experience issues if you are behind a proxy server.  For more help, contact support at {1}.",
                            GeneralConfig.getBrandName(), "support@helpdesk.example"));
        }
        else
        {
            box.setMessage(i18n
                    .tr(
                            "Authentication failed.  Please check your email and password and try again.  If you continue to experience problems, contact support at {0}.",
                            "support@helpdesk.example"));
        }

        box.setText(i18n.tr("{0} - Authentication failed", GeneralConfig.getBrandName()));

        // ensure we show the error over the wizard...
        getParent().getShell().forceActive();

        // With only an OK button, this returns SWT.OK when the box is closed.
        return box.open();
    }
}
