/*
 * Builds and drives the Network tab of a settings console: one group box sets the transfer speed,
 * either through an automatic slider or through manual download and upload limits in KB/s, and
 * another sets the proxy as none, automatic or manual with host, port and credentials.
 * constructTab must run first, because it creates every widget and fills the proxy widgets from
 * NetworkSettings. reset then loads the transfer widgets from SpeedSettings, and apply writes both
 * groups back. Every editable control marks the tab dirty through setApplyEnabled(true), and apply
 * clears that flag before saving. The two update methods enable or disable the sub-panels to match
 * the selected radio buttons.
 */
package com.elrador.ui.console;

import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.NetworkSettings.ProxySetting;
import com.elrador.configuration.SpeedSettings;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Tab for network settings.
 */
public class SettingsNetworkTab extends SettingsConsoleTab {
	/**
	 * Each visible string passes through tr, so the literals in this class are lookup keys into
	 * the Messages bundle.
	 */
	protected static I18n i18n = I18nFactory.getI18n(SettingsNetworkTab.class, "com.elrador.i18n.Messages");

	/**
	 * Root composite returned by getTabContent. It and all the widget fields below stay null until
	 * constructTab runs, so reset, apply and the update methods must only be called after it. The
	 * indentation of the fields mirrors how the widgets are nested.
	 */
	protected Composite network;
		protected Button networkTransferAutomaticButton;
			/**
			 * Bordered composite holding the Slower label, the scale and the Faster label.
			 * updateTransferButtons enables or disables it as a whole.
			 */
			protected Composite networkTransferAutomaticSlider;
				protected Scale networkTransferAutomaticScale;
		protected Button networkTransferManualButton;
			/**
			 * Holds the download and upload fields and their labels, and is enabled only while the
			 * manual transfer radio is selected.
			 */
			protected Composite networkTransferManualSettings;
				/**
				 * Holds a value in KB/s that may be fractional; apply multiplies it by 1024 before
				 * storing it.
				 */
				protected Text networkTransferManualDownloadText;
				protected Text networkTransferManualUploadText;
		protected Button networkProxyNoneButton;
		protected Button networkProxyAutoButton;
		protected Button networkProxyManualButton;
			/**
			 * Holds host, port, username and password fields; updateProxyButtons enables it only
			 * while the manual proxy radio is selected.
			 */
			protected Composite networkProxyManualContainer;
				protected Text networkProxyHostText;
				protected Text networkProxyPortText;
				protected Text networkProxyUsernameText;
				protected Text networkProxyPasswordText;

	/**
	 * Basic constructor.
	 * 
	 * @param ui
	 * @param shell
	 * @param page
	 */
	public SettingsNetworkTab(ZumoUI ui, Shell shell, SettingsConsolePage page) {
		super(ui, shell, page);
	}

	@Override
	public String getTabName() {
		return i18n.tr("Network");
	}

	@Override
	public Composite getTabContent() {
		return network;
	}

	/**
	 * The flags apply only to the root composite. The proxy radios and proxy text fields are
	 * filled from NetworkSettings here, while the transfer widgets keep their defaults until reset
	 * fills them.
	 */
	@Override
	public void constructTab(Composite composite, int flags) {
		// network
		network = new Composite(composite, flags);
		// A single column with zero margins stacks the content vertically and lets it fill the
		// parent edge to edge.
		GridLayout networkLayout = new GridLayout();
		networkLayout.numColumns = 1;
		networkLayout.marginHeight = 0;
		networkLayout.marginWidth = 0;
		network.setLayout(networkLayout);
		GridData networkData = new GridData();
		networkData.grabExcessHorizontalSpace = true;
		networkData.horizontalAlignment = GridData.FILL;
		networkData.grabExcessVerticalSpace = true;
		networkData.verticalAlignment = GridData.FILL;
		network.setLayoutData(networkData);

		// group stuffs together
		Composite groupsComposite = new Composite(network, SWT.NONE);
		GridLayout groupsLayout = new GridLayout();
		groupsLayout.numColumns = 1;
		groupsLayout.marginHeight = 0;
		groupsLayout.marginWidth = 0;
		// Puts 20 pixels between the transfer group and the proxy group.
		groupsLayout.verticalSpacing = 20;
		groupsComposite.setLayout(groupsLayout);
		GridData groupsData = new GridData();
		groupsData.grabExcessHorizontalSpace = true;
		groupsData.grabExcessVerticalSpace = true;
		groupsData.horizontalAlignment = GridData.FILL;
		groupsData.verticalAlignment = GridData.FILL;
		groupsComposite.setLayoutData(groupsData);

		// transfer speed
		GroupComposite transferGroup = new GroupComposite(groupsComposite, SWT.NONE);
		GridLayout transferGroupLayout = new GridLayout();
		// The first row holds the automatic radio and its slider side by side. The manual radio
		// and the manual settings each span both columns in the rows below.
		transferGroupLayout.numColumns = 2;
		transferGroupLayout.marginHeight = 10;
		transferGroupLayout.marginBottom = 10;
		transferGroupLayout.marginWidth = 20;
		transferGroup.setLayout(transferGroupLayout);
		GridData transferGroupData = new GridData();
		transferGroupData.grabExcessHorizontalSpace = true;
		transferGroupData.horizontalAlignment = GridData.FILL;
		transferGroup.setLayoutData(transferGroupData);
		// INHERIT_DEFAULT makes the group's children take the group's background.
		transferGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
		transferGroup.setText(i18n.tr("Transfer Speed"));
		transferGroup.setFont(headerFont);
		transferGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

		// transfer speed - automatic
		networkTransferAutomaticButton = new Button(transferGroup, SWT.RADIO);
		GridData transferAutomaticButtonData = new GridData();
		transferAutomaticButtonData.verticalAlignment = GridData.CENTER;
		networkTransferAutomaticButton.setLayoutData(transferAutomaticButtonData);
		networkTransferAutomaticButton.setText(i18n.tr("Automatic"));
		networkTransferAutomaticButton.setFont(defaultFont);

		// transfer speed - automatic - slider
		networkTransferAutomaticSlider = new Composite(transferGroup, SWT.BORDER);
		GridLayout transferAutomaticSliderLayout = new GridLayout();
		transferAutomaticSliderLayout.numColumns = 3;
		transferAutomaticSliderLayout.marginWidth = 10;
		transferAutomaticSliderLayout.marginHeight = 0;
		networkTransferAutomaticSlider.setLayout(transferAutomaticSliderLayout);
		GridData transferAutomaticSliderData = new GridData();
		transferAutomaticSliderData.horizontalIndent = 10;
		transferAutomaticSliderData.verticalAlignment = GridData.CENTER;
		networkTransferAutomaticSlider.setLayoutData(transferAutomaticSliderData);
		Label transferSlowerLabel = new Label(networkTransferAutomaticSlider, SWT.NONE);
		GridData transferSlowerLabelData = new GridData();
		transferSlowerLabelData.verticalAlignment = GridData.CENTER;
		transferSlowerLabel.setLayoutData(transferSlowerLabelData);
		transferSlowerLabel.setText(i18n.tr("Slower"));
		transferSlowerLabel.setFont(smallFont);
		networkTransferAutomaticScale = new Scale(networkTransferAutomaticSlider, SWT.HORIZONTAL);
		GridData transferAutomaticScaleData = new GridData();
		transferAutomaticScaleData.widthHint = 100;
		transferAutomaticScaleData.verticalAlignment = GridData.CENTER;
		networkTransferAutomaticScale.setLayoutData(transferAutomaticScaleData);
		// The scale's range comes straight from SpeedSettings, so apply stores the slider position
		// and reset restores it without any conversion.
		networkTransferAutomaticScale.setMinimum(SpeedSettings.getMinimumAutomaticScaleFactor());
		networkTransferAutomaticScale.setMaximum(SpeedSettings.getMaximumAutomaticScaleFactor());
		// Moving the slider only marks the tab dirty; its value is read later in apply.
		networkTransferAutomaticScale.addListener(SWT.Selection, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});
		Label transferFasterLabel = new Label(networkTransferAutomaticSlider, SWT.NONE);
		GridData transferFasterLabelData = new GridData();
		transferFasterLabelData.verticalAlignment = GridData.CENTER;
		transferFasterLabel.setLayoutData(transferFasterLabelData);
		transferFasterLabel.setText(i18n.tr("Faster"));
		transferFasterLabel.setFont(smallFont);

		// Radio buttons that share transferGroup as parent are mutually exclusive in SWT. Choosing
		// one re-enables its own panel and disables the other.
		networkTransferAutomaticButton.addListener(SWT.Selection, new SafeListener() {

			public void safeHandleEvent(Event event) {
				updateTransferButtons();
				setApplyEnabled(true);
			}

		});

		// transfer speed - manual
		networkTransferManualButton = new Button(transferGroup, SWT.RADIO);
		GridData transferManualButtonData = new GridData();
		transferManualButtonData.verticalAlignment = GridData.CENTER;
		// Spans both columns so the button gets its own row under the automatic button and slider.
		transferManualButtonData.horizontalSpan = 2;
		networkTransferManualButton.setLayoutData(transferManualButtonData);
		networkTransferManualButton.setText(i18n.tr("Manual (0 is unthrottled)"));
		networkTransferManualButton.setFont(defaultFont);

		// transfer speed - manual - settings
		networkTransferManualSettings = new Composite(transferGroup, SWT.NONE);
		GridLayout transferManualSettingsLayout = new GridLayout();
		// Uses three columns (caption, field, unit), so download and upload each fill one row.
		transferManualSettingsLayout.numColumns = 3;
		transferManualSettingsLayout.marginWidth = 0;
		transferManualSettingsLayout.marginHeight = 0;
		transferManualSettingsLayout.verticalSpacing = 0;
		networkTransferManualSettings.setLayout(transferManualSettingsLayout);
		GridData transferManualSettingsData = new GridData();
		// The 30-pixel indent places the fields under the manual radio's label.
		transferManualSettingsData.horizontalIndent = 30;
		transferManualSettingsData.horizontalSpan = 2;
		networkTransferManualSettings.setLayoutData(transferManualSettingsData);

		// transfer speed - manual - settings - download speed
		Label transferDownloadLabel = new Label(networkTransferManualSettings, SWT.NONE);
		GridData transferDownloadLabelData = new GridData();
		transferDownloadLabelData.verticalAlignment = GridData.CENTER;
		transferDownloadLabelData.widthHint = 70;
		transferDownloadLabel.setLayoutData(transferDownloadLabelData);
		transferDownloadLabel.setText(i18n.tr("Download"));
		transferDownloadLabel.setFont(smallFont);
		networkTransferManualDownloadText = new Text(networkTransferManualSettings, SWT.BORDER | SWT.SINGLE);
		GridData transferManualDownloadTextData = new GridData();
		transferManualDownloadTextData.verticalAlignment = GridData.CENTER;
		transferManualDownloadTextData.widthHint = 60;
		networkTransferManualDownloadText.setLayoutData(transferManualDownloadTextData);
		networkTransferManualDownloadText.setFont(smallFont);
		// The Verify event fires before an edit is applied, so the handler can veto keystrokes and
		// pastes that would leave a non-number.
		networkTransferManualDownloadText.addListener(SWT.Verify, new SafeListener() {

			public void safeHandleEvent(Event e) {
				// Rebuilds the text as it would look after the edit by replacing the range start
				// to end with the inserted text. For example, with "12" in the field, typing "5"
				// at the end gives start=end=2 and the result "125". A deletion has an empty
				// e.text.
				StringBuilder changedText = new StringBuilder();
				changedText.append(networkTransferManualDownloadText.getText());
				changedText.replace(e.start, e.end, e.text);

				// An empty result is allowed so the user can clear the field; apply then stores 0
				// for it.
				if (changedText.toString().equals("")) {
					return;
				}

				// Any result that Double.parseDouble rejects cancels the edit through doit=false.
				// For example, "12" plus "a" gives "12a", which is rejected, while "12." parses as
				// 12.0 and is kept. Each step of typing must parse on its own, so a lone "-"
				// cannot be entered first.
				try {
					Double.parseDouble(changedText.toString());
				} catch (NumberFormatException nfe) {
					e.doit = false;
				}
			}

		});

		// Fires after an edit has passed the Verify check.
		networkTransferManualDownloadText.addListener(SWT.Modify, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});
		Label transferDownloadUnitLabel = new Label(networkTransferManualSettings, SWT.NONE);
		GridData transferDownloadUnitLabelData = new GridData();
		transferDownloadUnitLabelData.verticalAlignment = GridData.CENTER;
		transferDownloadUnitLabel.setLayoutData(transferDownloadUnitLabelData);
		transferDownloadUnitLabel.setText(i18n.tr("KB/s"));
		transferDownloadUnitLabel.setFont(smallFont);

		// transfer speed - manual - settings - upload speed
		Label transferUploadLabel = new Label(networkTransferManualSettings, SWT.NONE);
		GridData transferUploadLabelData = new GridData();
		transferUploadLabelData.verticalAlignment = GridData.CENTER;
		transferUploadLabelData.widthHint = 70;
		transferUploadLabel.setLayoutData(transferUploadLabelData);
		transferUploadLabel.setText(i18n.tr("Upload"));
		transferUploadLabel.setFont(smallFont);
		networkTransferManualUploadText = new Text(networkTransferManualSettings, SWT.BORDER | SWT.SINGLE);
		GridData transferManualUploadTextData = new GridData();
		transferManualUploadTextData.verticalAlignment = GridData.CENTER;
		transferManualUploadTextData.widthHint = 60;
		networkTransferManualUploadText.setLayoutData(transferManualUploadTextData);
		networkTransferManualUploadText.setFont(smallFont);
		// Uses the same check as the download field: the spliced text must be empty or parse as a
		// double.
		networkTransferManualUploadText.addListener(SWT.Verify, new SafeListener() {

			public void safeHandleEvent(Event e) {
				StringBuilder changedText = new StringBuilder();
				changedText.append(networkTransferManualUploadText.getText());
				changedText.replace(e.start, e.end, e.text);

				if (changedText.toString().equals("")) {
					return;
				}

				try {
					Double.parseDouble(changedText.toString());
				} catch (NumberFormatException nfe) {
					e.doit = false;
				}
			}

		});

		networkTransferManualUploadText.addListener(SWT.Modify, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});
		Label transferUploadUnitLabel = new Label(networkTransferManualSettings, SWT.NONE);
		GridData transferUploadUnitLabelData = new GridData();
		transferUploadUnitLabelData.verticalAlignment = GridData.CENTER;
		transferUploadUnitLabel.setLayoutData(transferUploadUnitLabelData);
		transferUploadUnitLabel.setText(i18n.tr("KB/s"));
		transferUploadUnitLabel.setFont(smallFont);

		// Mirrors the automatic radio's listener, so either choice refreshes both panels.
		networkTransferManualButton.addListener(SWT.Selection, new SafeListener() {

			public void safeHandleEvent(Event event) {
				updateTransferButtons();
				setApplyEnabled(true);
			}

		});

		// proxy settings
		GroupComposite proxyGroup = new GroupComposite(groupsComposite, SWT.NONE);
		GridLayout proxyGroupLayout = new GridLayout();
		// A single column stacks the three proxy radios and the manual container.
		proxyGroupLayout.numColumns = 1;
		proxyGroupLayout.marginHeight = 10;
		proxyGroupLayout.marginBottom = 10;
		proxyGroupLayout.marginWidth = 20;
		proxyGroup.setLayout(proxyGroupLayout);
		GridData proxyGroupData = new GridData();
		proxyGroupData.grabExcessHorizontalSpace = true;
		proxyGroupData.horizontalAlignment = GridData.FILL;
		proxyGroup.setLayoutData(proxyGroupData);
		proxyGroup.setBackgroundMode(SWT.INHERIT_DEFAULT);
		proxyGroup.setText(i18n.tr("Proxy Settings"));
		proxyGroup.setFont(headerFont);
		proxyGroup.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));

		// proxy settings - none
		networkProxyNoneButton = new Button(proxyGroup, SWT.RADIO);
		GridData proxyNoneButtonData = new GridData();
		proxyNoneButtonData.verticalAlignment = GridData.CENTER;
		networkProxyNoneButton.setLayoutData(proxyNoneButtonData);
		networkProxyNoneButton.setText(i18n.tr("No proxy server"));
		networkProxyNoneButton.setFont(defaultFont);

		networkProxyNoneButton.addListener(SWT.Selection, new SafeListener() {

			public void safeHandleEvent(Event event) {
				updateProxyButtons();
				setApplyEnabled(true);
			}

		});
		// Each of the three proxy radios is checked only when the stored setting equals its own
		// constant. reset does not touch these radios, so they keep the user's choice until the
		// tab is rebuilt.
		networkProxyNoneButton.setSelection(NetworkSettings.getProxySetting() == ProxySetting.NoProxy);

		// proxy settings - auto
		networkProxyAutoButton = new Button(proxyGroup, SWT.RADIO);
		GridData proxyAutoButtonData = new GridData();
		proxyAutoButtonData.verticalAlignment = GridData.CENTER;
		networkProxyAutoButton.setLayoutData(proxyAutoButtonData);
		networkProxyAutoButton.setText(i18n.tr("Automatically detect settings"));
		networkProxyAutoButton.setFont(defaultFont);
		networkProxyAutoButton.addListener(SWT.Selection, new SafeListener() {

			public void safeHandleEvent(Event event) {
				updateProxyButtons();
				setApplyEnabled(true);
			}

		});
		networkProxyAutoButton.setSelection(NetworkSettings.getProxySetting() == ProxySetting.Automatic);

		// proxy settings - manual
		networkProxyManualButton = new Button(proxyGroup, SWT.RADIO);
		GridData proxyManualButtonData = new GridData();
		proxyManualButtonData.verticalAlignment = GridData.CENTER;
		networkProxyManualButton.setLayoutData(proxyManualButtonData);
		networkProxyManualButton.setText(i18n.tr("Manual proxy setup"));
		networkProxyManualButton.setFont(defaultFont);

		networkProxyManualButton.addListener(SWT.Selection, new SafeListener() {

			public void safeHandleEvent(Event event) {
				updateProxyButtons();
				setApplyEnabled(true);
			}

		});
		networkProxyManualButton.setSelection(NetworkSettings.getProxySetting() == ProxySetting.Manual);

		// proxy settings - manual - container
		networkProxyManualContainer = new Composite(proxyGroup, SWT.NONE);
		GridLayout proxyManualContainerLayout = new GridLayout();
		// The first row holds the host label, host field, port label and port field. The
		// authentication caption takes a full row, and username and password share the last row.
		proxyManualContainerLayout.numColumns = 4;
		proxyManualContainerLayout.marginWidth = 0;
		proxyManualContainerLayout.marginHeight = 0;
		networkProxyManualContainer.setLayout(proxyManualContainerLayout);
		GridData proxyManualContainerData = new GridData();
		// Indents the fields under the manual radio's label.
		proxyManualContainerData.horizontalIndent = 16;
		networkProxyManualContainer.setLayoutData(proxyManualContainerData);

		// proxy settings - manual - container - host
		Label proxyHostLabel = new Label(networkProxyManualContainer, SWT.NONE);
		GridData proxyHostLabelData = new GridData();
		proxyHostLabelData.grabExcessHorizontalSpace = true;
		proxyHostLabelData.horizontalAlignment = GridData.FILL;
		proxyHostLabel.setLayoutData(proxyHostLabelData);
		proxyHostLabel.setText(i18n.tr("Proxy Host:"));
		networkProxyHostText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
		GridData proxyHostTextData = new GridData();
		proxyHostTextData.widthHint = 150;
		networkProxyHostText.setLayoutData(proxyHostTextData);
		networkProxyHostText.setText(NetworkSettings.getProxyHost());
		networkProxyHostText.addListener(SWT.Modify, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});

		// proxy settings - manual - container - port
		Label proxyPortLabel = new Label(networkProxyManualContainer, SWT.NONE);
		GridData proxyPortLabelData = new GridData();
		proxyPortLabelData.grabExcessHorizontalSpace = true;
		proxyPortLabelData.horizontalAlignment = GridData.FILL;
		proxyPortLabelData.horizontalIndent = 5;
		proxyPortLabel.setLayoutData(proxyPortLabelData);
		proxyPortLabel.setText(i18n.tr("Port:"));
		networkProxyPortText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
		GridData proxyPortTextData = new GridData();
		proxyPortTextData.widthHint = 60;
		networkProxyPortText.setLayoutData(proxyPortTextData);
		// A stored port of 0 leaves the field blank, which matches apply storing 0 for a blank or
		// unparsable port.
		int port = NetworkSettings.getProxyPort();
		if (port != 0) {
			networkProxyPortText.setText(String.valueOf(port));
		}
		networkProxyPortText.addListener(SWT.Modify, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});

		// proxy settings - manual - container - authentication
		Label proxyAuthLabel = new Label(networkProxyManualContainer, SWT.NONE);
		GridData proxyAuthLabelData = new GridData();
		proxyAuthLabelData.grabExcessHorizontalSpace = true;
		proxyAuthLabelData.horizontalAlignment = GridData.FILL;
		// Spans all four columns so the caption sits on its own row above the credentials.
		proxyAuthLabelData.horizontalSpan = 4;
		proxyAuthLabel.setLayoutData(proxyAuthLabelData);
		proxyAuthLabel.setText(i18n.tr("Authentication (if required)"));
		// proxy settings - manual - container - username
		Label proxyUsernameLabel = new Label(networkProxyManualContainer, SWT.NONE);
		GridData proxyUsernameLabelData = new GridData();
		proxyUsernameLabelData.grabExcessHorizontalSpace = true;
		proxyUsernameLabelData.horizontalAlignment = GridData.FILL;
		proxyUsernameLabel.setLayoutData(proxyUsernameLabelData);
		proxyUsernameLabel.setText(i18n.tr("Username:"));
		networkProxyUsernameText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE);
		GridData proxyUsernameTextData = new GridData();
		proxyUsernameTextData.widthHint = 150;
		networkProxyUsernameText.setLayoutData(proxyUsernameTextData);
		networkProxyUsernameText.setText(NetworkSettings.getUsername());
		networkProxyUsernameText.addListener(SWT.Modify, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});
		// proxy settings - manual - container - password
		Label proxyPasswordLabel = new Label(networkProxyManualContainer, SWT.NONE);
		GridData proxyPasswordLabelData = new GridData();
		proxyPasswordLabelData.grabExcessHorizontalSpace = true;
		proxyPasswordLabelData.horizontalAlignment = GridData.FILL;
		proxyPasswordLabelData.horizontalIndent = 5;
		proxyPasswordLabel.setLayoutData(proxyPasswordLabelData);
		proxyPasswordLabel.setText(i18n.tr("Password:"));
		// PASSWORD style only masks what is shown; apply still reads the plain text through
		// getText.
		networkProxyPasswordText = new Text(networkProxyManualContainer, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		GridData proxyPasswordTextData = new GridData();
		proxyPasswordTextData.widthHint = 150;
		networkProxyPasswordText.setLayoutData(proxyPasswordTextData);
		networkProxyPasswordText.setText(NetworkSettings.getPassword());
		networkProxyPasswordText.addListener(SWT.Modify, new SafeListener() {

			public void safeHandleEvent(Event event) {
				setApplyEnabled(true);
			}

		});

		// buttons
		addButtons(network);
	}

	/**
	 * Clears the dirty flag first, then saves the transfer speed and then the proxy settings.
	 */
	@Override
	public void apply() {
		setApplyEnabled(false);

		// transfer speed
		SpeedSettings.setAutomaticMode(networkTransferAutomaticButton.getSelection());
		if (SpeedSettings.getAutomaticMode()) {
			SpeedSettings.setAutomaticScaleFactor(networkTransferAutomaticScale.getSelection());
		} else {
			// An empty manual field means unthrottled. The code stores 0 and writes "0" into the
			// field so that the display matches what was saved.
			if (networkTransferManualDownloadText.getText().equals("")) {
				SpeedSettings.setMaxDownloadBandwidth(0L);
				networkTransferManualDownloadText.setText("0");
			} else {
				// Converts KB/s to bytes: "1.5" gives 1536. The cast drops fractional bytes, so
				// "0.3" gives 307.2 and is stored as 307.
				SpeedSettings.setMaxDownloadBandwidth((long) (1024 * Double.parseDouble(networkTransferManualDownloadText.getText())), false);
			}

			if (networkTransferManualUploadText.getText().equals("")) {
				SpeedSettings.setMaxUploadBandwidth(0L);
				networkTransferManualUploadText.setText("0");
			} else {
				SpeedSettings.setMaxUploadBandwidth((long) (1024 * Double.parseDouble(networkTransferManualUploadText.getText())), false);
			}
		}

		// proxy settings
		if (networkProxyManualButton.getSelection()) {
			String host = networkProxyHostText.getText();
			String port = networkProxyPortText.getText();
			String username = networkProxyUsernameText.getText();
			String password = networkProxyPasswordText.getText();

			// The host is trimmed, but the username and password are stored exactly as typed.
			NetworkSettings.setProxyHost(host.trim());
			int proxyPort = 0;
			try {
				// The port field has no Verify listener, so any text can reach this parse. For
				// example, "8080 " trims to 8080, while a blank field or "abc" leaves proxyPort at
				// 0.
				proxyPort = Integer.parseInt(port.trim());
			} catch (NumberFormatException nfe) {
				// blank or non-numeric port is stored as 0 (no port set)
			}
			NetworkSettings.setProxyPort(proxyPort);
			NetworkSettings.setPassword(password);
			NetworkSettings.setUsername(username);

			// The mode is stored after the fields it depends on.
			NetworkSettings.setProxySetting(ProxySetting.Manual);
		} else if (networkProxyAutoButton.getSelection()) {
			NetworkSettings.setProxySetting(ProxySetting.Automatic);
		} else {
			NetworkSettings.setProxySetting(ProxySetting.NoProxy);
		}
	}

	/**
	 * Reloads only the transfer widgets from SpeedSettings. For the proxy group it just refreshes
	 * the enabled state from the radios as they are now.
	 */
	@Override
	public void reset() {
		networkTransferAutomaticButton.setSelection(SpeedSettings.getAutomaticMode());
		// Both radios are set explicitly because calling setSelection on an SWT radio does not
		// clear its sibling.
		networkTransferManualButton.setSelection(!SpeedSettings.getAutomaticMode());
		// Runs after the radios are set, so the panel enabled here matches the new selection.
		updateTransferButtons();
		updateProxyButtons();
		networkTransferAutomaticScale.setSelection(SpeedSettings.getAutomaticScaleFactor());
		if (SpeedSettings.getAutomaticMode()) {
			// In automatic mode the manual fields show the bandwidth rounded down to a multiple of
			// 10 KB/s, because the integer division runs before the multiply. For example, 25600
			// bytes gives 25600/10240 = 2, shown as 20, and 15000 gives 1, shown as 10.
			networkTransferManualDownloadText.setText(Long.toString(SpeedSettings.getMaxDownloadBandwidth() / 10240 * 10));
			networkTransferManualUploadText.setText(Long.toString(SpeedSettings.getMaxUploadBandwidth() / 10240 * 10));
		} else {
			// Shows whole KB/s rounded down: 1536 bytes gives "1", so a value entered as "1.5"
			// appears as 1 after reset, and 0 shows as "0".
			networkTransferManualDownloadText.setText(Long.toString(SpeedSettings.getMaxDownloadBandwidth() / 1024));
			networkTransferManualUploadText.setText(Long.toString(SpeedSettings.getMaxUploadBandwidth() / 1024));
		}
	}

	/**
	 * Switches which transfer panel is enabled: the slider when the automatic radio is selected,
	 * and the manual fields otherwise.
	 */
	protected void updateTransferButtons() {
		if (networkTransferAutomaticButton.getSelection()) {
			// disable manual
			ZumoUI.setControlEnabled(networkTransferAutomaticSlider, true);
			ZumoUI.setControlEnabled(networkTransferManualSettings, false);
		} else {
			// disable automatic
			ZumoUI.setControlEnabled(networkTransferAutomaticSlider, false);
			ZumoUI.setControlEnabled(networkTransferManualSettings, true);
		}
	}

	/**
	 * Only the manual container changes state here; the three proxy radios stay enabled.
	 */
	protected void updateProxyButtons() {
		if (networkProxyManualButton.getSelection()) {
			ZumoUI.setControlEnabled(networkProxyManualContainer, true);
		} else {
			// disable manual
			ZumoUI.setControlEnabled(networkProxyManualContainer, false);
		}
	}
}
