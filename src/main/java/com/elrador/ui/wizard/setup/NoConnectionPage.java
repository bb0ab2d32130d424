/*
 * A setup-wizard page shown when the server cannot be reached: it shows a brand message, an icon,
 * a Try Again button and a Proxy Settings button. Try Again first pings with no proxy; if that
 * fails and the proxy fields exist, it writes the chosen proxy mode into NetworkSettings and pings
 * again, loading the wizard on success. The proxy widget fields stay null until loadProxyFields
 * builds them, and the click handler checks for that. getPageContent must run before
 * loadProxyFields, because loadProxyFields disposes proxyContainer and adds its replacement to
 * content.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupNoConnectionConfig;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class NoConnectionPage extends SetupPage {
    private static final String HEADER_TEXT_COLOR = "000000";
    private static final String DESCRIPTION_TEXT_COLOR = "000000";
    private static final int DEFAULT_FONT_SIZE = 8;
    /**
     * Declared above HEADER_TEXT because static fields initialize in text order; moved below it,
     * i18n would still be null when HEADER_TEXT is computed.
     */
    protected static I18n i18n = I18nFactory.getI18n(NoConnectionPage.class, "com.elrador.i18n.Messages");

    /**
     * Computed once at class load: empty when the flavor is exactly "zumo", otherwise the
     * translated sentence with the brand name in {0}.
     */
    private static final String HEADER_TEXT = GeneralConfig.getFlavor().equals("zumo") ? "" :i18n.tr(
            "{0} lets you easily access all your content on this netbook by giving you 100GB of secure online " +
                    "storage and backup.",
            GeneralConfig.getBrandName());

    protected Composite content;
    protected Composite proxyContainer;
    protected Button networkProxyNoneButton;
    protected Button networkProxyAutoButton;
    protected Button networkProxyManualButton;
    protected Composite networkProxyManualContainer;
    protected Text networkProxyHostText;
    protected Text networkProxyPortText;
    protected Text networkProxyUsernameText;
    protected Text networkProxyPasswordText;
    /**
     * Instance initializers run after super(parent) returns, so _ui is read only once the
     * SetupPage constructor has finished.
     */
    protected Font defaultFont = new Font(_ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);

    public NoConnectionPage(SetupWizard parent) {
        super(parent);

        if (defaultFont != null) _ui.registerResource(defaultFont);
    }

    @Override
    public String getHeaderText() {
        return i18n.tr("Cannot Connect to {0}", GeneralConfig.getBrandName());
    }

    @Override
    public Composite getPageContent(Composite parent, int style) {
        // Kept in a field because loadProxyFields adds its new container to content and lays it
        // out again.
        content = new Composite(parent, style);
        GridLayout g = new GridLayout();
        g.numColumns = 1;
        g.marginWidth = 60;
        g.marginHeight = 0;
        g.verticalSpacing = 0;
        content.setLayout(g);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        gd.verticalIndent = 10;
        content.setLayoutData(gd);

        // Header label
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        Label setupPageLabel2 = new Label(content, SWT.WRAP);
        setupPageLabel2.setLayoutData(gd);
        setupPageLabel2.setText(HEADER_TEXT);
        setupPageLabel2.setFont(defaultFont);
        setupPageLabel2.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

        // Message container
        Composite messageContainer = new Composite(content, 0);
        g = new GridLayout();
        // Two columns: the icon in column one spans three rows, so the two message labels and the
        // Try Again button stack down column two.
        g.numColumns = 2;
        g.marginWidth = 0;
        g.marginHeight = 0;
        g.verticalSpacing = 8;
        g.horizontalSpacing = 20;
        messageContainer.setLayout(g);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalIndent = 15;
        messageContainer.setLayoutData(gd);
        // Icon spanning the message rows
        Label messageIcon = new Label(messageContainer, 0);
        gd = new GridData();
        gd.verticalSpan = 3;
        messageIcon.setLayoutData(gd);
        messageIcon.setImage(_ui.getImage(SetupNoConnectionConfig.getDescriptionImage()));

        // Error message using label
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        Label errorMessageLabel = new Label(messageContainer, SWT.WRAP);
        errorMessageLabel.setLayoutData(gd);
        errorMessageLabel.setText(i18n.tr("You need an internet connection to set up {0}.", GeneralConfig.getBrandName()));
        errorMessageLabel.setFont(defaultFont);
        errorMessageLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

        // Error message using label
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        Label errorMessageLabel2 = new Label(messageContainer, SWT.WRAP);
        errorMessageLabel2.setLayoutData(gd);
        errorMessageLabel2.setText(i18n.tr("Please check your connection and try again."));
        errorMessageLabel2.setFont(defaultFont);
        errorMessageLabel2.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

        // Try again button
        Button tryAgainButton = new Button(messageContainer, SWT.PUSH);
        gd = new GridData();
        gd.verticalAlignment = GridData.BEGINNING;
        tryAgainButton.setLayoutData(gd);
        tryAgainButton.setText(i18n.tr("Try Again"));
        tryAgainButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                // Any stored proxy mode is reset first, so each click tries a direct connection
                // before any proxy.
                NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.NoProxy);
                // When the direct ping fails, the next branch runs only if loadProxyFields has
                // built both radio buttons and neither is disposed; otherwise the click ends with
                // NoProxy stored.
                if (ServerAPI.getInstance().pingNoThrow()) {
                    _parent.loadWizard();
                } else if (networkProxyManualButton != null && !networkProxyManualButton.isDisposed() &&
                        networkProxyAutoButton != null && !networkProxyAutoButton.isDisposed()) {
                    if (networkProxyManualButton.getSelection()) {
                        String host = networkProxyHostText.getText();
                        String port = networkProxyPortText.getText();
                        String username = networkProxyUsernameText.getText();
                        String password = networkProxyPasswordText.getText();
                        // An empty host or port ends the click with NoProxy still stored and no
                        // second ping.
                        if (host == null || host.equals("") || port == null || port.equals("")) return;
                        // Text such as "8o80" or " 8080" makes parseInt throw
                        // NumberFormatException before any proxy value is written.
                        int portNumber = Integer.parseInt(port);
                        // Only the host is trimmed; username and password are stored exactly as
                        // typed.
                        NetworkSettings.setProxyHost(host.trim());
                        NetworkSettings.setProxyPort(portNumber);
                        NetworkSettings.setPassword(password);
                        NetworkSettings.setUsername(username);
                        // The mode is switched to Manual only after host, port and credentials are
                        // all written.
                        NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Manual);
                    } else if (networkProxyAutoButton.getSelection()) {
                        NetworkSettings.setProxySetting(NetworkSettings.ProxySetting.Automatic);
                    }

                    // Second attempt with the proxy values just stored; on failure the page stays
                    // as it is and those values remain in NetworkSettings.
                    if (ServerAPI.getInstance().pingNoThrow()) {
                        _parent.loadWizard();
                    }
                }
            }
        });
        
        // Proxy container
        proxyContainer = new Composite(content, 0);
        g = new GridLayout();
        g.numColumns = 2;
        g.marginWidth = 0;
        g.marginHeight = 0;
        proxyContainer.setLayout(g);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        proxyContainer.setLayoutData(gd);
        Button proxyButton = new Button(proxyContainer, SWT.PUSH);
        proxyButton.setLayoutData(new GridData());
        proxyButton.setText(i18n.tr("Proxy Settings"));
        proxyButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                loadProxyFields();
            }
        });
        Label proxyLabel = new Label(proxyContainer, 0);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        proxyLabel.setLayoutData(gd);
        proxyLabel.setText(i18n.tr("Click here if you are behind a corporate firewall"));
        proxyLabel.setFont(defaultFont);
        proxyLabel.setForeground(_ui.getColor(DESCRIPTION_TEXT_COLOR));

        return content;
    }

    protected void loadProxyFields() {
        // Disposing removes the button, the label and the container from content, so the new
        // container created next becomes the last child of content.
        proxyContainer.dispose();

        // Proxy container
        proxyContainer = new Composite(content, 0);
        GridLayout g = new GridLayout();
        g.numColumns = 1;
        g.marginHeight = 0;
        g.marginWidth = 0;
        g.verticalSpacing = 20;
        proxyContainer.setLayout(g);
        GridData gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.verticalAlignment = GridData.FILL;
        proxyContainer.setLayoutData(gd);
        GroupComposite proxyGroup = new GroupComposite(proxyContainer, 0);
        g = new GridLayout();
        g.numColumns = 1;
        g.marginHeight = 10;
        g.marginBottom = 0;
        g.marginWidth = 20;
        proxyGroup.setLayout(g);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        proxyGroup.setLayoutData(gd);
        proxyGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
        proxyGroup.setText(i18n.tr("Proxy Settings"));
        // Read once to preselect a radio; later changes to the stored mode do not update these
        // buttons.
        NetworkSettings.ProxySetting proxySetting = NetworkSettings.getProxySetting();
        // SWT radio buttons that share a parent are mutually exclusive, so selecting Manual clears
        // Auto and the reverse.
        networkProxyAutoButton = new Button(proxyGroup, SWT.RADIO);
        gd = new GridData();
        gd.verticalAlignment = GridData.CENTER;
        networkProxyAutoButton.setLayoutData(gd);
        networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
        networkProxyAutoButton.setFont(defaultFont);
        // SWT sends Selection to both the radio being cleared and the one being set, so either
        // listener keeps the manual fields in step.
        networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                updateProxyButtons();
            }
        });
        // Auto is checked for every stored mode except Manual, including NoProxy; after a failed
        // Try Again the stored mode is NoProxy, so Auto comes up checked.
        networkProxyAutoButton.setSelection(proxySetting != NetworkSettings.ProxySetting.Manual);
        networkProxyManualButton = new Button(proxyGroup, SWT.RADIO);
        gd = new GridData();
        gd.verticalAlignment = GridData.CENTER;
        networkProxyManualButton.setLayoutData(gd);
        networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
        networkProxyManualButton.setFont(defaultFont);
        networkProxyManualButton.addListener(SWT.Selection, new SafeListener() {
            @Override
            public void safeHandleEvent(Event event) {
                updateProxyButtons();
            }
        });
        networkProxyManualButton.setSelection(proxySetting == NetworkSettings.ProxySetting.Manual);
        
        networkProxyManualContainer = new Composite(proxyGroup, 0);
        g = new GridLayout();
        // Four columns per row: host label, host text, port label, port text; the later rows are
        // placed to fit this grid.
        g.numColumns = 4;
        g.marginWidth = 0;
        g.marginHeight = 0;
        networkProxyManualContainer.setLayout(g);
        gd = new GridData();
        gd.horizontalIndent = 16;
        networkProxyManualContainer.setLayoutData(gd);
        Label proxyConnectsLabel = new Label(networkProxyManualContainer, SWT.NONE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        proxyConnectsLabel.setLayoutData(gd);
        proxyConnectsLabel.setText(i18n.tr("Proxy Host:"));
        networkProxyHostText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = 160;
        networkProxyHostText.setLayoutData(gd);
        networkProxyHostText.setText(NetworkSettings.getProxyHost());
        Label portLabel = new Label(networkProxyManualContainer, SWT.NONE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        // The indent separates the port label from the host field on the same row.
        gd.horizontalIndent = 20;
        portLabel.setLayoutData(gd);
        portLabel.setText(i18n.tr("Port:"));
        networkProxyPortText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = 60;
        networkProxyPortText.setLayoutData(gd);
        int port = NetworkSettings.getProxyPort();
        // A stored port of 0 is treated as unset and leaves the field blank; 3128, for example, is
        // shown as "3128".
        if (port != 0) networkProxyPortText.setText(String.valueOf(port));
        Label authLabel = new Label(networkProxyManualContainer, SWT.NONE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        // Spans all four columns so the authentication caption sits on its own row.
        gd.horizontalSpan = 4;
        authLabel.setLayoutData(gd);
        authLabel.setText(i18n.tr("Authentication (if required)"));
        Label usernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        usernameLabel.setLayoutData(gd);
        usernameLabel.setText(i18n.tr("Username:"));
        networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = 160;
        networkProxyUsernameText.setLayoutData(gd);
        // Two empty labels fill columns three and four after the username field, so the password
        // label starts a new row.
        new Label(networkProxyManualContainer, 0); // spacing
        new Label(networkProxyManualContainer, 0); // spacing
        String username = NetworkSettings.getUsername();
        networkProxyUsernameText.setText(username);
        Label passwordLabel = new Label(networkProxyManualContainer, SWT.NONE);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        passwordLabel.setLayoutData(gd);
        passwordLabel.setText(i18n.tr("Password:"));
        // SWT.PASSWORD masks the typed characters; the stored password is still loaded into the
        // field as text.
        networkProxyPasswordText = new Text(networkProxyManualContainer, SWT.SINGLE | SWT.BORDER | SWT.PASSWORD);
        gd = new GridData();
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = GridData.FILL;
        gd.widthHint = 160;
        networkProxyPasswordText.setLayoutData(gd);
        networkProxyPasswordText.setText(NetworkSettings.getPassword());

        // Sets the manual fields' enabled state to match the preselected radio before the group is
        // shown.
        updateProxyButtons();

        // Relayout so the new proxy fields are shown
        content.layout(true, true);
        // Layout is redone for every descendant because the whole proxy container is new; without
        // it the new fields would have no size or position.
        content.redraw();
    }


    /**
     * Enables the manual host, port and credential container only while Manual is selected, and
     * disables it otherwise; it needs both networkProxyManualButton and
     * networkProxyManualContainer, so it must not run before loadProxyFields has built them.
     */
    protected void updateProxyButtons() {
        if (networkProxyManualButton.getSelection())
            ZumoUI.setControlEnabled(networkProxyManualContainer, true);
        else
            ZumoUI.setControlEnabled(networkProxyManualContainer, false);
    }
}
