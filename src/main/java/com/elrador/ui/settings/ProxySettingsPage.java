/*
 * Wizard page that asks how to reach the server: no proxy, automatic detection, or a manual host
 * and port with optional username and password. The constructor builds three fonts, getPageContent
 * builds the widgets and fills them from NetworkSettings, and the radio buttons enable or disable
 * the manual fields through updateProxyButtons. save reads those widget fields, so getPageContent
 * must run before it; it writes the choice to NetworkSettings, reconfigures the ServerAPI proxy
 * and pings the server, throwing SettingsValidationException on bad input or no connection. apply
 * only marks the page finished and reports to its parent container.
 */
package com.elrador.ui.settings;

import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.NetworkSettings.ProxySetting;
import com.elrador.exceptions.SettingsApplyFailedException;
import com.elrador.exceptions.SettingsValidationException;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Extends PluggableSettingsPage, which supplies the applyFinished flag set in apply and the
 * getParent container that apply notifies.
 */
public class ProxySettingsPage extends PluggableSettingsPage {

	/**
	 * UI instance used for fonts, colors, images and resource registration; set once in the
	 * constructor.
	 */
	protected ZumoUI _ui;
    /**
     * Translator for every user-visible string on this page, including HEADER_TEXT, which is built
     * from it during class initialisation.
     */
    protected static I18n i18n = I18nFactory.getI18n(ProxySettingsPage.class, "com.elrador.i18n.Messages");

    /**
     * The three radio buttons share proxyGroup as their parent, so SWT keeps at most one selected;
     * save checks Manual first, then Automatic, and treats anything else, including no selection,
     * as no proxy.
     */
    protected Button networkProxyNoneButton;
    protected Button networkProxyAutoButton;
    protected Button networkProxyManualButton;
    /**
     * Holds every manual-entry row, so enabling or disabling this one composite covers host, port,
     * username and password together.
     */
    protected Composite networkProxyManualContainer;
    protected Text networkProxyHostText;
    protected Text networkProxyPortText;
    protected Text networkProxyUsernameText;
    protected Text networkProxyPasswordText;

    /**
     * Created in the constructor and handed to the UI with registerResource rather than disposed
     * by this page.
     */
    protected Font headerFont, defaultFont, descriptionFont;
    
    private static final String HEADER_TEXT_COLOR = "0070CD"; // blue
    private static final String DESCRIPTION_TEXT_COLOR = "A80B0B"; // red

    
    /**
     * Point sizes for the Verdana fonts; the default and description fonts have the same size and
     * differ only in where they are used.
     */
    private static final int DEFAULT_FONT_SIZE = 8;
    private static final int HEADER_FONT_SIZE = 13;
    private static final int DESCRIPTION_FONT_SIZE = 8;
    
    /**
     * Static, so the text is translated once when the class loads, not each time the page is
     * built.
     */
    private static final String HEADER_TEXT = i18n.tr("Please specify proxy settings");

    /**
     * Fonts need the UI display, so they are created here rather than in getPageContent, and each
     * page instance makes its own three.
     */
    public ProxySettingsPage(ZumoUI ui) {
        super();
        _ui = ui;
        
        // Initialize the fonts
	    headerFont = new Font(ui.getDisplay(), "Verdana", HEADER_FONT_SIZE, SWT.NORMAL);
	    if (headerFont != null) {
	    	ui.registerResource(headerFont);
	    }
	    
	    defaultFont = new Font(ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
	    if (defaultFont != null) {
	    	ui.registerResource(defaultFont);
	    }
	    
	    descriptionFont = new Font(ui.getDisplay(), "Verdana", DESCRIPTION_FONT_SIZE, SWT.NORMAL);
	    if (descriptionFont != null) {
	    	ui.registerResource(descriptionFont);
	    }
    }

    /**
     * Validates and stores the selected proxy mode; the next flag is not read. Returning true
     * tells the wizard the save completed at once, and every failure is reported by throwing
     * instead of returning false.
     */
    public boolean save(boolean next) throws SettingsValidationException {
        if (networkProxyManualButton.getSelection())
        {
            String host = networkProxyHostText.getText();
            String port = networkProxyPortText.getText();
            String username = networkProxyUsernameText.getText();
            String password = networkProxyPasswordText.getText();

            // Both host and port are required in manual mode; for example host "proxy" with an
            // empty port fails here before any setting is written.
            if (host == null || host.equals("") || port == null || port.equals(""))
            {
                throw new SettingsValidationException(i18n.tr("The host/port combination is invalid"));
            }

            int portNumber;
            try {
                // Port text is parsed as typed: "8080" becomes 8080, while "80a" or " 8080" throw
                // NumberFormatException and give the same message as an empty field, again before
                // any setting changes.
                portNumber = Integer.parseInt(port);
            } catch (NumberFormatException e) {
                throw new SettingsValidationException(i18n.tr("The host/port combination is invalid"));
            }

            // And record this in our configuration file...
            NetworkSettings.setProxyHost(host.trim());
            NetworkSettings.setProxyPort(portNumber);
            // Credentials are stored only in manual mode; choosing Automatic or No proxy changes
            // the mode alone and leaves the earlier host, port and credentials in NetworkSettings,
            // so they reappear when the page is rebuilt.
            NetworkSettings.setPassword(password);
            NetworkSettings.setUsername(username);
            NetworkSettings.setProxySetting(ProxySetting.Manual);
        }
        else if (networkProxyAutoButton.getSelection())
        {
            NetworkSettings.setProxySetting(ProxySetting.Automatic);
        }
        else
        {
            NetworkSettings.setProxySetting(ProxySetting.NoProxy);
        }

        // Reconfigure the proxy to pick up our new settings.
        ServerAPI.getInstance().configureProxy();

        // Check to see if we can now successfully talk to the server.
        if (!ServerAPI.getInstance().pingNoThrow()) {
            // Every branch reaches the proxy reconfiguration and ping, so the new mode is already
            // saved when the ping fails; the exception then keeps the user on this page with the
            // settings still changed.
            throw new SettingsValidationException(
            		i18n.tr("Could not connect to server"));
        }

        return true;
    }

    /**
     * Nothing is applied here because save already wrote the settings; the page marks itself
     * finished and calls applyFinished on its parent container, and SettingsWizard.applyFinished,
     * for example, closes the dialog only when every page reports finished.
     */
    public void apply() throws SettingsApplyFailedException {
    	applyFinished = true;
    	this.getParent().applyFinished();
    }

    /**
     * Builds a single-column layout of header label, description label and a group holding the
     * three radio buttons and the manual-entry grid; the widget fields are reassigned on each
     * call.
     */
    public Composite getPageContent(Composite parent, int style) {
        Composite contentComposite = new Composite(parent, style);
        GridLayout contentLayout = new GridLayout();
        contentLayout.numColumns = 1;
        contentLayout.marginWidth = 0;
        contentLayout.marginRight = 30;
        contentComposite.setLayout(contentLayout);
        GridData contentData = new GridData();
        contentData.grabExcessHorizontalSpace = true;
        contentData.grabExcessVerticalSpace = true;
        contentData.horizontalAlignment = SWT.BEGINNING;
        contentData.verticalAlignment = SWT.BEGINNING;
        // Indents the content by the header image's width so the text starts to the right of that
        // image; for an image 100 pixels wide the labels begin 100 pixels from the left edge.
        contentData.horizontalIndent = getHeaderImage().getImageData().width;
        contentData.verticalIndent = 30;
        contentComposite.setLayoutData(contentData);
        
        // Header Label
        Label headerLabel = new Label(contentComposite, SWT.WRAP);
        GridData headerLabelData = new GridData();
        headerLabelData.grabExcessHorizontalSpace = true;
        headerLabelData.horizontalAlignment = SWT.FILL;
        headerLabel.setLayoutData(headerLabelData);
        headerLabel.setText(HEADER_TEXT);
        headerLabel.setFont(headerFont);
        headerLabel.setForeground(_ui.getColor(HEADER_TEXT_COLOR));
        
        // Description Label
        Label descriptionLabel = new Label(contentComposite, SWT.WRAP);
        GridData descriptionLabelData = new GridData();
        descriptionLabelData.grabExcessHorizontalSpace = true;
        descriptionLabelData.horizontalAlignment = SWT.FILL;
        descriptionLabel.setLayoutData(descriptionLabelData);
        descriptionLabel.setText(i18n.tr(
        		"We could not connect to our server. If you are connecting " +
        		"through a proxy server please specify the settings"));
        descriptionLabel.setFont(descriptionFont);
        descriptionLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));
        
        // Composite for the buttons section
        Composite optionsComposite = new Composite(contentComposite, SWT.NONE);
        GridLayout optionsLayout = new GridLayout();
        optionsLayout.numColumns = 1;
        optionsLayout.marginHeight = 0;
        optionsLayout.marginWidth = 0;
        optionsLayout.verticalSpacing = 20;
        optionsComposite.setLayout(optionsLayout);
        GridData optionsData = new GridData();
        optionsData.grabExcessHorizontalSpace = true;
        optionsData.grabExcessVerticalSpace = true;
        optionsData.horizontalAlignment = SWT.FILL;
        optionsData.verticalAlignment = SWT.FILL;
        optionsComposite.setLayoutData(optionsData);
        
        // Proxy Settings
        GroupComposite proxyGroup = new GroupComposite(optionsComposite, SWT.NONE);
        GridLayout groupLayout = new GridLayout();
        groupLayout.numColumns = 1;
        groupLayout.marginHeight = 10;
        groupLayout.marginBottom = 10;
        groupLayout.marginWidth = 20;
        proxyGroup.setLayout(groupLayout);
        GridData groupData = new GridData();
        groupData.grabExcessHorizontalSpace = true;
        groupData.horizontalAlignment = SWT.FILL;
        proxyGroup.setLayoutData(groupData);
        // INHERIT_DEFAULT lets the radio buttons and labels inside the group take the group's
        // background.
        proxyGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
        proxyGroup.setText(i18n.tr("Proxy Settings"));
        
        // Read once to preselect the matching radio button; a value matching none of the three
        // leaves all unselected, which save then treats as no proxy.
        ProxySetting proxySetting = NetworkSettings.getProxySetting();
        
        // No proxy radio button
        networkProxyNoneButton = new Button(proxyGroup, SWT.RADIO);
        GridData noneButtonData = new GridData();
        noneButtonData.verticalAlignment = GridData.CENTER;
        networkProxyNoneButton.setLayoutData(noneButtonData);
        networkProxyNoneButton.setText(i18n.tr("No proxy server"));
        networkProxyNoneButton.setFont(defaultFont);
        networkProxyNoneButton.addListener(SWT.Selection, new SafeListener() {
        	public void safeHandleEvent(Event e) {
        		updateProxyButtons();
        	}
        });
        networkProxyNoneButton.setSelection(proxySetting == ProxySetting.NoProxy);
        
        // Automatic proxy radio button
        networkProxyAutoButton = new Button(proxyGroup, SWT.RADIO);
        GridData autoButtonData = new GridData();
        autoButtonData.verticalAlignment = GridData.CENTER;
        networkProxyAutoButton.setLayoutData(autoButtonData);
        networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
        networkProxyAutoButton.setFont(defaultFont);
        networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {
	        public void safeHandleEvent(Event e) {
	            updateProxyButtons();
	        }
	    });
        networkProxyAutoButton.setSelection(proxySetting == ProxySetting.Automatic);
        
        // Manual proxy radio button
        networkProxyManualButton = new Button(proxyGroup, SWT.RADIO);
        GridData manualButtonData = new GridData();
        manualButtonData.verticalAlignment = GridData.CENTER;
        networkProxyManualButton.setLayoutData(manualButtonData);
        networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
        networkProxyManualButton.setFont(defaultFont);
        networkProxyManualButton.addListener(SWT.Selection, new SafeListener() {
	        public void safeHandleEvent(Event e) {
	            updateProxyButtons();
	        }
	    });
        networkProxyManualButton.setSelection(proxySetting == ProxySetting.Manual);
        
        // Manual proxy container
        networkProxyManualContainer = new Composite(proxyGroup, SWT.NONE);
        GridLayout manualLayout = new GridLayout();
        // Four columns hold host label, host field, port label and port field on the first row;
        // later rows must fill or span all four cells so the next row starts cleanly.
        manualLayout.numColumns = 4;
        manualLayout.marginWidth = 0;
        manualLayout.marginHeight = 0;
        networkProxyManualContainer.setLayout(manualLayout);
        GridData manualContainerData = new GridData();
        manualContainerData.horizontalIndent = 16;
        networkProxyManualContainer.setLayoutData(manualContainerData);
        
        // Proxy host row
        Label hostLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData hostLabelData = new GridData();
        hostLabelData.grabExcessHorizontalSpace = true;
        hostLabelData.horizontalAlignment = SWT.FILL;
        hostLabel.setLayoutData(hostLabelData);
        hostLabel.setText(i18n.tr("Proxy Host:"));
        
        networkProxyHostText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER);
        GridData hostTextData = new GridData();
        hostTextData.grabExcessHorizontalSpace = true;
        hostTextData.horizontalAlignment = SWT.FILL;
        hostTextData.widthHint=160;
        networkProxyHostText.setLayoutData(hostTextData);
        networkProxyHostText.setText(NetworkSettings.getProxyHost());

        // Port number row
        Label portLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData portLabelData = new GridData();
        portLabelData.grabExcessHorizontalSpace = true;
        portLabelData.horizontalAlignment = SWT.FILL;
        portLabelData.horizontalIndent = 20;
        portLabel.setLayoutData(portLabelData);
        portLabel.setText(i18n.tr("Port:"));
        
        networkProxyPortText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER);
        GridData portTextData = new GridData();
        portTextData.grabExcessHorizontalSpace = true;
        portTextData.horizontalAlignment = SWT.FILL;
        portTextData.widthHint = 60;
        networkProxyPortText.setLayoutData(portTextData);
        int proxyPort = NetworkSettings.getProxyPort();
        // A stored port of 0 is shown as an empty field rather than "0", so saving manual mode
        // with it untouched fails the required-port check.
        if (proxyPort != 0) {
            networkProxyPortText.setText(String.valueOf(proxyPort));
        }

        // Authentication
        Label authLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData authLabelData = new GridData();
        authLabelData.grabExcessHorizontalSpace = true;
        authLabelData.horizontalAlignment = SWT.FILL;
        // Spans all four columns so the heading sits on its own row between the host/port row and
        // the username row.
        authLabelData.horizontalSpan = 4;
        authLabel.setLayoutData(authLabelData);
        authLabel.setText(i18n.tr("Authentication (if required)"));
        
        // Username row
        Label usernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData usernameLabelData = new GridData();
        usernameLabelData.grabExcessHorizontalSpace = true;
        usernameLabelData.horizontalAlignment = SWT.FILL;
        usernameLabel.setLayoutData(usernameLabelData);
        usernameLabel.setText(i18n.tr("Username:"));
        
        networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER);
        GridData usernameTextData = new GridData();
        usernameTextData.grabExcessHorizontalSpace = true;
        usernameTextData.horizontalAlignment = SWT.FILL;
        usernameTextData.widthHint=160;
        networkProxyUsernameText.setLayoutData(usernameTextData);
        
        // Place filler labels to align rows
        new Label(networkProxyManualContainer, SWT.NONE) ;
        // Two empty labels take the third and fourth cells of the username row; without them the
        // password label and field would land beside the username field instead of on the next
        // row.
        new Label(networkProxyManualContainer, SWT.NONE) ;
        
        networkProxyUsernameText.setText(NetworkSettings.getUsername());

        // Password row
        Label passwordLabel = new Label(networkProxyManualContainer, SWT.NONE);
        GridData passwordLabelData = new GridData();
        passwordLabelData.grabExcessHorizontalSpace = true;
        passwordLabelData.horizontalAlignment = SWT.FILL;
        passwordLabel.setLayoutData(passwordLabelData);
        passwordLabel.setText(i18n.tr("Password:"));
        
        // SWT.PASSWORD masks the typed characters; the stored password is still loaded into the
        // field as text.
        networkProxyPasswordText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        GridData passwordTextData = new GridData();
        passwordTextData.grabExcessHorizontalSpace = true;
        passwordTextData.horizontalAlignment = SWT.FILL;
        passwordTextData.widthHint=160;
        networkProxyPasswordText.setLayoutData(passwordTextData);
        networkProxyPasswordText.setText(NetworkSettings.getPassword());

        // Called once after all widgets exist so the manual fields start enabled only when the
        // stored mode is Manual; afterwards each radio listener calls it on selection changes.
        updateProxyButtons();
        
        return contentComposite;
    }

    /**
     * Title for the page header, separate from HEADER_TEXT shown inside the content.
     */
    public String getHeaderText() {
    	return i18n.tr("Are you behind a proxy?");
    }
    
    /**
     * Also used by getPageContent to size the content indent, so the image must load for the page
     * to be built.
     */
    public Image getHeaderImage() {
    	return _ui.getImage("wizard/drive.png");
    }

    /**
     * This procedure reads the state of the proxy radio buttons
     * and enables/disables the other fields accordingly.
     */
    protected void updateProxyButtons() {
        // Enables the manual container only when Manual is selected; any other state, including no
        // selection, disables it.
        if (networkProxyManualButton.getSelection()) {
        	ZumoUI.setControlEnabled(networkProxyManualContainer, true);
        } else {
        	ZumoUI.setControlEnabled(networkProxyManualContainer, false);
        }
    }
}
