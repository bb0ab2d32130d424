/*
 * Runs the first-run setup dialog. It is a modal shell with a branded header and a main area that
 * shows one of three panes at a time: a native client page, a loading spinner, or an embedded
 * browser showing the server's wizard page. The web page drives the dialog by changing its
 * document title. A title listener reads prefixes such as SETUP:, TOKEN:, CLIENT: and DONE, then
 * switches panes, starts background threads or finishes. Callers get the shared instance through
 * getWizard, and show() builds the page map, records a computer name and loads either the web
 * wizard or the no-connection page. finish() saves server settings, marks the wizard and media
 * mover as run, disposes the shell and dispatches WIZARD_COMPLETED.
 */
package com.elrador.ui.wizard.setup;

import com.elrador.app.Application;
import com.elrador.app.DriveMounter;
import com.elrador.app.RunnableManager;
import com.elrador.app.component.StartupComponent;
import com.elrador.app.component.ThirdParty;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.SetupWizardConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ITunesWizard;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Registered as a startup component, so startup() is where the application first hands control to
 * the wizard.
 */
public class SetupWizard implements StartupComponent
{
	protected static I18n i18n = I18nFactory.getI18n
		(SetupWizard.class, "com.elrador.i18n.Messages");

	private static final String MAIN_AREA_BACKGROUND_COLOR	= SetupWizardConfig.getBackgroundColor();
	private static final String HEADER_TEXT_COLOR			= SetupWizardConfig.getHeaderTextColor();
	
	private static final int HEADER_IMAGE_LEFT  = 10;
	private static final int HEADER_IMAGE_TOP   = 0;
	private static final int HEADER_SPACING		= 10;
	
	protected ZumoUI		_ui = ZumoUI.getInstance();
	protected Shell			_shell;
	protected Composite		_mainArea;
	protected Composite		_clientArea;
	protected Label			_headerImage;
	protected Label			_headerText;
	protected Composite		_headerArea;
	protected Composite		_currentHeader;
	
	/**
	 * Shared instance returned by getWizard; it is replaced once its shell has been disposed.
	 */
	protected static SetupWizard _instance;
	
	protected ExecutorService _exec = Executors.newSingleThreadExecutor();
	protected Composite	_spinner;
	protected Label		_spinnerLabel;
	protected Browser	_browser;
	/**
	 * Title handled most recently; a repeated identical title is ignored, and the dispose listener
	 * resets this to empty.
	 */
	protected String	_lastTitle = "";
	/**
	 * Stays true until any pane's visibility is changed; the progress listener shows the browser
	 * on page load only while it is still true.
	 */
	private   boolean   _firstLoad = true;
	/**
	 * Set by showMedia; makes show() skip the shouldShow check and keeps finish() from opening the
	 * dojo page.
	 */
	private   boolean	_force = false;
	private	  boolean	_media = false;
	
	protected final static String domain =
		Authentication.getInstance().getSigninProtocol() + 
		"://" + 
		AppSettings.getCurrentDomain();
	
	private enum Page{
		PreMedia,
		Media,
		NoConnection
	}
	/**
	 * Static, but rebuilt with fresh page objects on every show() that gets past the visibility
	 * check.
	 */
	protected static Map<Page,SetupPage> _setupPages;
	protected SetupPage	_currentSetupPage;
	protected Composite _clientPage;
	
	/**
	 * Scratch values that setup pages can share through getData and setData.
	 */
	protected Map<String, Object> _data;
	
	protected Font		_headerFont;
	
	public static SetupWizard getWizard() {
		return getWizard(null);
	}
	
	/**
	 * The parent is used only when a new instance is created; a later call with another parent
	 * gets the existing live instance.
	 */
	public static SetupWizard getWizard(Shell parent) {
		if (_instance == null || _instance.getShell().isDisposed())
		{
			_instance = new SetupWizard(parent);
		}
		return _instance;
	}
	
	/**
	 * True if the user is not authenticated, or the wizard or media mover has not yet run for the
	 * current email.
	 */
	public static boolean shouldShow() {
		return !Authentication.getInstance().isAuthenticated() || 
			   !UISettings.getWizardRun(UserSettings.getEmail()) ||
			   !UISettings.getMediaMoverRun(UserSettings.getEmail());
	}
	/**
	 * True only when the media step alone is left: authenticated, wizard run, media mover not run.
	 */
	public static boolean shouldShowMedia() {
		return Authentication.getInstance().isAuthenticated() && 
			   UISettings.getWizardRun(UserSettings.getEmail()) && 
			   !UISettings.getMediaMoverRun(UserSettings.getEmail());
	}

	@Override
	public void startup() {
		// component no longer needed
		Application.getInstance().removeStartupComponent(this);
		// Shown asynchronously on the UI thread, after this component has removed itself from the
		// startup list.
		ZumoUI.asyncExec(new SafeRunnable() {
			public void safeRun() {
				show();
			}
		});		
    }
	
	public Shell getShell() {
		return _shell;
	}
	
	protected SetupWizard(Shell parent) {
		_data = new HashMap<String, Object>();
		
		// Style 1 is SWT.BOLD; the font is registered with the UI only if it was created.
		_headerFont = new Font(_ui.getDisplay(), "Helvetica Neue", 10, 1);
		if (_headerFont != null) {
			_ui.registerResource(_headerFont);
		}
		
		// APPLICATION_MODAL blocks input to the application's other windows while the wizard is
		// open.
		int shellStyle = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL;
		
		if (parent == null) {
			_shell = new Shell(_ui.getDisplay(),shellStyle);
		} else {
			_shell = new Shell(parent, shellStyle);
		}
		
		// Needs _shell to exist, because every header, pane and listener is attached to it.
		constructWidget();
	}
	
	/**
	 * Both flags are set before show(), so show() bypasses shouldShow and loadWizard asks for the
	 * media step; neither flag is reset afterwards.
	 */
	public void showMedia() {
		_force = true;
		_media = true;
		show();
	}
	/**
	 * Returns at once while the shell is visible, so repeated calls neither rebuild pages nor
	 * reload the browser.
	 */
	public synchronized void show() {
		if (_shell.isVisible()) {
			return;
		}
		
		_setupPages = new HashMap<Page,SetupPage>();
		for (Page page: Page.values()) {
			switch (page) {
				case PreMedia:
					_setupPages.put(page, new PreMediaSetupPage(_instance));
					break;
				case Media:
					_setupPages.put(page, new MediaSetupPage(_instance));
					break;
				case NoConnection:
					_setupPages.put(page, new NoConnectionPage(_instance));
					break;
			}
		}
		
		try {
			String computerName = NativeHelper.getComputerName();
			// Falls back to a random UUID when the name is null, empty or matches the
			// invalid-characters pattern; any exception is swallowed, leaving the stored name
			// unchanged.
			if (computerName == null || 
				computerName.equals("") || 
				computerName.matches(RemoteFile.getInvalidCharsRegex(false))) {
				computerName = UUID.randomUUID().toString();
			}
			AppSettings.setComputerName(computerName);
		} catch (Exception ioe) {}
		
		if (_force || shouldShow()) {
			// The server is pinged first; if it cannot be reached, the native NoConnection page is
			// shown instead of the web wizard, but the shell still opens.
			if (ServerAPI.getInstance().pingNoThrow()) {
				loadWizard();
			} else {
				loadClientPage(Page.NoConnection);
			}
			
			ZumoUI.centerShell(_shell);
			_shell.open();
			// Half a second after opening, the shell is forced active so that it comes to the
			// front.
			ZumoUI.timerExec(500, new SafeRunnable() {
				public void safeRun() {
					ZumoUI.forceActive(_shell);
				}
			});
		}
	}
	
	/**
	 * If getSettings throws RemoteServerException, the server-driven steps are skipped, dojo stays
	 * true, and the run flags are still set and the shell disposed.
	 */
	protected void finish() {
		boolean dojo = true;
		try {
			UserSettings.setVerified(true);
			Map info = ServerAPI.getInstance().getSettings();
			try {
				String computerName = NativeHelper.getComputerName();
				if (computerName == null || 
					computerName.equals("") || 
					computerName.matches(RemoteFile.getInvalidCharsRegex(false))) {
					computerName = UUID.randomUUID().toString();
				}
				// The server's computer_name wins; the local name or UUID is used only when the
				// server returns none.
				AppSettings.setComputerName(
					APIHelper.getValue(info, "computer_name", computerName));
			} catch (Exception ioe) {}
			UserSettings.setEmail(
				APIHelper.getValue(info, "email", ""));
			UserSettings.save();
			if (APIHelper.getBooleanValue(info, "import_itunes", false)) {
				// Scheduled for later on the UI thread, so the iTunes wizard opens after this
				// method has disposed the setup shell.
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						ITunesWizard.openWizard(ZumoUI.getInstance());
					}
				});
			}
			Quota.setQuotaData(APIHelper.getMap(info, "quota", null));
			dojo = APIHelper.getBooleanValue(info, "show_dojo", true);
		} catch (RemoteServerException rse) {}
		// Both flags are keyed by the email saved just above, or by the previously stored email
		// when the server call failed.
		UISettings.setWizardRun(UserSettings.getEmail());
		UISettings.setMediaMoverRun(UserSettings.getEmail());
		_shell.dispose();
		Application.getInstance().dispatchEvent(Application.Event.WIZARD_COMPLETED);
		// The dojo page opens only on a normal, non-forced run, and only unless the server sent
		// show_dojo false; locale en/US gives "/dojo?locale=en_US".
		if (!_force && dojo) {
			URLHelper.launchPageWithLogin(
				"/dojo?locale=" + 
				String.format("%s_%s", 
					i18n.getLocale().getLanguage(), 
					i18n.getLocale().getCountry()));
		}
	}
	
	protected Image getHeaderImage() {
		return _ui.getImage(SetupWizardConfig.getHeaderGradientImage());
	}

	/**
	 * Height of the gradient image in pixels; it sets the height of the header area.
	 */
	protected int getHeaderHeight() {
		return getHeaderImage().getImageData().height;
	}
	
	protected void setHeaderText(String header) {
		_headerText.setText(header);
		// A deep layout is needed so the label is resized to fit the new text before redrawing.
		_currentHeader.layout(true, true);
		_currentHeader.redraw();
	}
	
	protected void constructWidget() {
		// icon
		ZumoUI.addShellIcon(_shell);
		
		// INHERIT_DEFAULT lets child widgets draw over the shell's background image instead of
		// painting their own.
		_shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		_shell.setLayout(new FormLayout());
		
		// rebuild the background from the header gradient on resize
		_shell.addListener(SWT.Resize, new SafeListener() {
			public void safeHandleEvent(Event event) {
				Rectangle size = _shell.getClientArea();
				Image buffer = new Image(
					_ui.getDisplay(), 1, Math.max(1, size.height));
				GC gc = new GC(buffer);
				
				gc.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
				gc.fillRectangle(0, 0, 1, size.height);
				gc.drawImage(getHeaderImage(),0,0);
				
				gc.dispose();
				
				Image previous = _shell.getBackgroundImage();
				if (previous != null && !previous.isDisposed()) {
					previous.dispose();
				}
				_shell.setBackgroundImage(buffer);
			}
		});
		
		_shell.addListener(SWT.Dispose, new SafeListener() {
			public void safeHandleEvent(Event event) {
				Image previous = (Image)_shell.getData();
				if (previous != null	 && !previous.isDisposed()) {
					previous.dispose();
				}
				_lastTitle = "";
			}
		});
		
		_shell.setSize(600, 455);
		_shell.setText(i18n.tr("Welcome to {0}", GeneralConfig.getBrandName()));
		
		// Closing the window shuts down the whole application for affiliate builds only; otherwise
		// only the dialog closes.
		_shell.addListener(SWT.Close, new SafeListener() {
			public void safeHandleEvent(Event event) {
				if (ThirdParty.isAffiliate()) {
					Application.getInstance().shutdown();
				}
			}
		});
		
		// This image's bounds are reused below as the header text's indent and the main area's top
		// offset.
		Image headerImage = _ui.getImage(SetupWizardConfig.getHeaderImage());
		Rectangle origRect = headerImage.getBounds();
		_headerImage = new Label(_shell, SWT.NONE);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0,HEADER_IMAGE_LEFT);
		formData.top  = new FormAttachment(0, HEADER_IMAGE_TOP);
		_headerImage.setLayoutData(formData);
		_headerImage.setImage(headerImage);
		
		_headerArea = new Composite(_shell, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		_headerArea.setLayout(gridLayout);
		FormData headerAreaData = new FormData();
		headerAreaData.height = getHeaderHeight();
		headerAreaData.left = new FormAttachment(0);
		headerAreaData.right = new FormAttachment(100);
		headerAreaData.top = new FormAttachment(0);
		_headerArea.setLayoutData(headerAreaData);
		
		_currentHeader = new Composite(_headerArea, SWT.NONE);
		GridLayout currentHeaderLayout = new GridLayout();
		// A second column is added only when a logo image is configured.
		currentHeaderLayout.numColumns = 
			SetupWizardConfig.getHeaderLogoImage() == null ? 1 : 2;
		currentHeaderLayout.marginWidth = 0;
		currentHeaderLayout.marginRight = HEADER_SPACING;
		currentHeaderLayout.marginHeight = 0;
		_currentHeader.setLayout(currentHeaderLayout);
		GridData currentHeaderData = new GridData();
		currentHeaderData.grabExcessHorizontalSpace = true;
		currentHeaderData.horizontalAlignment = SWT.FILL;
		currentHeaderData.horizontalIndent = HEADER_SPACING;
		currentHeaderData.grabExcessVerticalSpace = true;
		currentHeaderData.verticalAlignment = SWT.FILL;
		_currentHeader.setLayoutData(currentHeaderData);
		
		_headerText = new Label(_currentHeader, SWT.NONE);
		GridData gridData = new GridData();
		// Starts the text to the right of the header image, e.g. a 120 px wide image gives an
		// indent of 130 px, on top of the composite's own 10 px indent.
		gridData.horizontalIndent = origRect.width + HEADER_SPACING;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		_headerText.setLayoutData(gridData);
		_headerText.setFont(_headerFont);
		_headerText.setForeground(_ui.getColor(HEADER_TEXT_COLOR));
		
		if (SetupWizardConfig.getHeaderLogoImage() != null) {
			Label logo = new Label(_currentHeader, SWT.RIGHT);
			GridData logoLayoutData = new GridData();
			logoLayoutData.grabExcessHorizontalSpace = true;
			logoLayoutData.horizontalAlignment = GridData.END;
			logoLayoutData.grabExcessVerticalSpace = true;
			logoLayoutData.verticalAlignment = GridData.BEGINNING;
			logoLayoutData.verticalIndent = 2;
			logo.setLayoutData(logoLayoutData);
			logo.setImage(_ui.getImage(
				SetupWizardConfig.getHeaderLogoImage()));
		}
		
		_mainArea = new Composite(_shell, SWT.NONE);
		GridLayout mainAreaLayout = new GridLayout();
		mainAreaLayout.numColumns = 1;
		mainAreaLayout.marginHeight = 0;
		_mainArea.setLayout(mainAreaLayout);
		FormData mainAreaData = new FormData();
		mainAreaData.left = new FormAttachment(0);
		mainAreaData.right = new FormAttachment(100);
		// The main area begins below the header image's height, not the gradient's height.
		mainAreaData.top = new FormAttachment(0, origRect.height);
		mainAreaData.bottom = new FormAttachment(100);
		_mainArea.setLayoutData(mainAreaData);
		_mainArea.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
		
		_clientArea = new Composite(_mainArea, SWT.NONE);
		GridLayout formLayout = new GridLayout();
		formLayout.numColumns = 1;
		formLayout.marginHeight = 0;
		formLayout.marginWidth = 0;
		_clientArea.setLayout(formLayout);
		GridData clientAreaData = new GridData();
		clientAreaData.grabExcessHorizontalSpace = true;
		clientAreaData.grabExcessVerticalSpace = true;
		clientAreaData.horizontalAlignment = SWT.FILL;
		clientAreaData.verticalAlignment = SWT.FILL;
		_clientArea.setLayoutData(clientAreaData);
		
		_spinner = new Composite(_mainArea, SWT.NONE);
		GridLayout spinnerAreaLayout = new GridLayout();
		spinnerAreaLayout.marginTop = 100;
		_spinner.setLayout(spinnerAreaLayout);
		GridData spinnerData = new GridData();
		spinnerData.verticalAlignment = SWT.FILL;
		spinnerData.horizontalAlignment = SWT.FILL;
		spinnerData.grabExcessHorizontalSpace = true;
		spinnerData.grabExcessVerticalSpace = true;
		_spinner.setLayoutData(spinnerData);
		
		final Composite spinnerArea = new Composite(_spinner, SWT.NONE);
		spinnerArea.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL));
		GridLayout spinnerGridLayout = new GridLayout();
		spinnerGridLayout.numColumns = 2;
		spinnerGridLayout.horizontalSpacing = 10;
		spinnerArea.setLayout(spinnerGridLayout);
		
		final Label spinnerIcon = new Label(spinnerArea, SWT.NONE);
		_spinnerLabel = new Label(spinnerArea, SWT.NONE);
		
		// start the spinner
		final ImageLoader loader = new ImageLoader();
		// Every frame of the animated spinner image is loaded into loader.data, and the first
		// frame is shown at once.
		loader.load(ResourceHelper.findResource(SetupWizardConfig.getSpinnerImage()).getPath());
		Image i = new Image(_ui.getDisplay(), loader.data[0]);
		_ui.registerResource(i);
		spinnerIcon.setImage(i);
		_spinner.layout();
		
		// One-element array, so the anonymous runnable can read the ID that is only assigned after
		// it is registered.
		final long[] runnableID = new long[1];
		SafeRunnable updateImage = new SafeRunnable() {
			int imageNumber = 0;
			public void safeRun() {
				// The runnable unregisters itself once the icon has been disposed, for example
				// after the shell is closed.
				if (spinnerIcon == null || 
					spinnerIcon.isDisposed()) {
					RunnableManager.getInstance().unregisterRunnable(runnableID[0]);
				} else {
					// Frames are not advanced while the spinner is hidden, so it resumes from the
					// frame it stopped on.
					if (!_spinner.getVisible()) {
						return;
					}
					// Wraps the frame index, e.g. with 12 frames index 11 goes back to 0.
					imageNumber = (imageNumber == loader.data.length-1) ? 0 : (imageNumber+1);
					ImageData imageData = loader.data[imageNumber];
					// A new Image is made for each frame and the old one disposed, so only one
					// frame image is held at a time.
					Image temp = new Image(_ui.getDisplay(), imageData);
					Image old = spinnerIcon.getImage();
					if (old != null && !old.isDisposed()) {
						old.dispose();
					}
					spinnerIcon.setImage(temp);
					spinnerIcon.redraw();
				}
			}
		};
		runnableID[0] = RunnableManager.getInstance().registerRunnable(updateImage, 83, true);
		
		_browser = new Browser(_mainArea, SWT.NONE);
		GridData browserData = new GridData();
		browserData.verticalAlignment = SWT.FILL;
		browserData.horizontalAlignment = SWT.FILL;
		browserData.grabExcessHorizontalSpace = true;
		browserData.grabExcessVerticalSpace = true;
		_browser.setLayoutData(browserData);

		_browser.addTitleListener(new TitleListener() {
			public void changed(TitleEvent event) {
				String title = event.title;
				// Titles are ignored when they are null or when the browser's current URL is not
				// on the wizard's host.
				if (title == null || !isFromDomain(_browser.getUrl())) {
					return;
				}
				// The same title twice in a row is handled once, so the page must change its title
				// before it can repeat a command.
				if (_lastTitle.equals(title)) {
					return;
				}
				_lastTitle = title;
				// "LAUNCH:help" opens domain + "/help" with the system's default program.
				if (title.indexOf("LAUNCH:") == 0) {
					String launch = title.substring(7);
					Program.launch(domain + "/" + launch);
				} else if (title.indexOf("ERROR:") == 0) {
					final String msg = title.substring(6);
					ZumoUI.asyncExec(new SafeRunnable() {
						public void safeRun() {
							_ui.showMessage(
								getShell(),
								msg,
								i18n.tr("Error"),
								SWT.ICON_ERROR);
						}
					});
				} else if (title.indexOf("SETUP:") == 0) {
					final String[] info = title.substring(6).split(";");
					showSpinner(info[0]);
					setHeaderText(info[0]);
					// Native setup runs off the UI thread. On success the drive mounter is
					// started, ignoring its errors, and the page is told next() on the UI thread;
					// on failure an error is shown and the application shuts down.
					Thread setup = new Thread(new SafeRunnable() {
						public void safeRun() {
							if (NativeHelper.finishAppSetup()) {
								try {
									DriveMounter.getInstance().startup();
								} catch (Exception e) {}
								_ui.getDisplay().asyncExec(new SafeRunnable() {
									public void safeRun() {
										clientNext();
									}
								});
							} else {
								_ui.showMessage(
									getShell(), 
									info[1], 
									i18n.tr("Error"),
									SWT.ICON_ERROR);
								Application.getInstance().shutdown();
							}
						}
					}, "SetupDrive");
					// Non-daemon, so the JVM waits for setup to finish before it can exit.
					setup.setDaemon(false);
					setup.start();
				} else if (title.indexOf("CLIENT:") == 0) {
					// Rest is "page;key=value,..." and swaps the browser for a native client page.
					String pageParams = title.substring(7);
					unloadClientPage();
					loadClientPage(pageParams);
				} else if (title.indexOf("TITLE:") == 0) {
					// Returns to the browser pane and puts the rest of the title in the header.
					String header = title.substring(6);
					unloadClientPage();
					showBrowser();
					setHeaderText(header);
				} else if (title.indexOf("TOKEN:") == 0) {
					// The token is stored and the spinner shown, but the verification thread
					// starts only when the current page load completes.
					String token = title.substring(6);
					Authentication.getInstance().setToken(token);
					
					showSpinner(i18n.tr("Signing in..."));
					
					final Thread signupThread = 
						new Thread(new SafeRunnable() {
						public void safeRun() {
							try {
								Map info = 
									ServerAPI.getInstance().getSettings();
								try {
									String computerName = 
										NativeHelper.getComputerName();
									if (computerName == null || 
										computerName.equals("") || 
										computerName.matches(
											RemoteFile.getInvalidCharsRegex(
												false))) {
										computerName = 
											UUID.randomUUID().toString();
									}
									AppSettings.setComputerName(
										APIHelper.getValue(info, "computer_name", computerName));
								} catch (Exception ioe) {}
							} catch (RemoteServerException rse) {}
							// A verified token moves the web wizard forward and dispatches
							// AUTHENTICATED; otherwise the page goes back a step.
							boolean verified = Authentication.getInstance().verifyAuthentication();
							ZumoUI.asyncExec(new SafeRunnable() {
								public void safeRun() {
									if (verified) {
										Application.getInstance().dispatchEvent(Application.Event.AUTHENTICATED);
										clientNext();
									} else {
										// authentication failed, return to the previous step
										clientBack();
									}
								}
							});
						}
					}, "VerifyToken");
					signupThread.setDaemon(false);
					
					_browser.addProgressListener(new ProgressListener() {
						@Override
						public void completed(ProgressEvent event) 
						{
							signupThread.start();
							// The listener removes itself after its first completion, so the
							// thread is started only once.
							_browser.removeProgressListener(this);
						}
						
						@Override
						public void changed(ProgressEvent event) {
						}
					});
				} else if (title.indexOf("DONE") == 0) {
					unloadClientPage();
					showBrowser();
					// Browser sessions are cleared and run-on-startup is enabled before finish()
					// saves settings and closes the shell.
					Browser.clearSessions();
					AppSettings.setRunOnStartup(true);
					finish();
				} else if (title.indexOf("DONTSHOW:") == 0) {
					String msg = title.substring(9);
					// The application shuts down with run-on-startup disabled only if the user
					// confirms with OK.
					if (_ui.showMessage(_shell, 
							msg, 
							null, 
							SWT.ICON_QUESTION|SWT.OK|SWT.CANCEL) == SWT.OK) {
						AppSettings.setRunOnStartup(false);
						Application.getInstance().shutdown();
					}
				}
			}
		});
		_browser.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent event) {
				// Tab and shift-tab are kept inside the page, so focus does not leave the browser.
				if (event.detail == SWT.TRAVERSE_TAB_NEXT ||
					event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
					event.doit = false;
					event.detail = SWT.TRAVERSE_NONE;
				}
			}
		});
		_browser.addProgressListener(new ProgressListener() {
			@Override
			public void changed(ProgressEvent event) {
			}
			@Override
			public void completed(ProgressEvent event) {
				// After every load the page's focusFirstField is called if it exists; the browser
				// is shown here only before any pane has been switched.
				if (_firstLoad) {
					showBrowser();
				}
				_browser.execute("try { focusFirstField() } catch(e) {}");
			}
		});
		// Windows only: pressing space flips the checked state of the focused page element by
		// script.
		if (Platform.isWindows()) {
			_browser.addKeyListener(new KeyListener() {
				@Override
				public void keyReleased(KeyEvent event) {
				}
				
				@Override
				public void keyPressed(KeyEvent event) {
					if (event.character == ' ') {
						_browser.execute(
							"document.activeElement.checked = " +
							"!document.activeElement.checked;"
						);
					}
				}
			});
		}
	}
	/**
	 * Page context goes in the query string. show_media and the token are sent when only the media
	 * step is left or it was forced; otherwise subscribe and the token are sent when authenticated
	 * or a subscription is needed.
	 */
	protected void loadWizard() {
		Map data = new HashMap();
		data.put("computer_name", NativeHelper.getComputerName());
		data.put("flavor", 		  GeneralConfig.getFlavor());
		data.put("brand", 		  GeneralConfig.getBrandName());
		data.put(
			"locale", 
			String.format(
				"%s_%s", 
				i18n.getLocale().getLanguage(), 
				i18n.getLocale().getCountry()));
		data.put("itunes_installed", MediaProgram.isInstalled(MediaProgram.Type.iTunes));
		data.put("has_media",        MediaProgram.areAnyMediaInstalled() &&
									 MediaProgram.hasAnyMedia());
		data.put("time", 		      System.currentTimeMillis());
		Authentication.getInstance().addUUID(data);
		if (_media || shouldShowMedia()) {
			data.put("show_media", 		  true);
			data.put("token", 			  Authentication.getInstance().getAuthToken());
		} else if (Authentication.getInstance().isAuthenticated() || 
					UserSettings.needsToSubscribe()) {
			data.put("subscribe", true);
			data.put("token",	  Authentication.getInstance().getAuthToken());
		}
		
		String url  = domain + "/wizard?" + APIHelper.formatParams(data);
		_browser.setUrl(url);
		// The spinner shows while the page loads, until a title command or load completion
		// switches panes.
		showSpinner();
	}
	
	/**
	 * Hosts are compared ignoring case; scheme and port are not compared, and a null URL, a
	 * missing host or a malformed URI gives false.
	 */
	private static boolean isFromDomain(String url) {
		if (url == null) {
			return false;
		}
		try {
			String host = new URI(url).getHost();
			String expected = new URI(domain).getHost();
			return host != null && host.equalsIgnoreCase(expected);
		} catch (URISyntaxException e) {
			return false;
		}
	}
	
	/**
	 * The browser is never hidden with setVisible; it is shrunk to a 1-pixel height hint without
	 * vertical grab. Other panes are hidden and excluded from layout. Every call clears
	 * _firstLoad.
	 */
	protected void setComponentVisible(
			Composite component, boolean visible) {
		_firstLoad = false;
		if (component == _browser) {
			GridData data = (GridData)component.getLayoutData();
			// -1 is SWT.DEFAULT, so a visible browser takes its natural height and then fills the
			// space.
			data.heightHint = visible ? -1 : 1;
			data.grabExcessVerticalSpace = visible;
			data.verticalAlignment = visible ? SWT.FILL : SWT.BEGINNING;
		} else {
			component.setVisible(visible);
			GridData data = (GridData)component.getLayoutData();
			data.exclude  = !visible;
		}
	}
	
	protected void showBrowser() {
		setComponentVisible(_clientArea, false);
		setComponentVisible(_spinner, false);
		setComponentVisible(_browser, true);
		_mainArea.layout();
	}
	
	protected void showSpinner() {
		showSpinner(i18n.tr("Loading..."));
	}
	protected void showSpinner(String msg) {
		setComponentVisible(_browser, false);
		setComponentVisible(_clientArea, false);
		setComponentVisible(_spinner, true);
		_spinnerLabel.setText(msg);
		_mainArea.layout(true, true);
	}
	
	/**
	 * "media;a=1,b=2" gives page "media" with params a=1 and b=2; pairs without exactly one "="
	 * are dropped, and unknown page names leave the panes unchanged.
	 */
	protected void loadClientPage(String info) {
		String[] parts = info.split(";");
		String page = parts[0];
		Map<String,String> params = new HashMap<String,String>();
		if (parts.length > 1) {
			String[] paramsList = parts[1].split(",");
			for (String param: paramsList) {
				String[] keyVal = param.split("=");
				if (keyVal.length == 2) {
					params.put(keyVal[0], keyVal[1]);
				}
			}
		}
		if (page.equals("premedia")) {
			loadClientPage(Page.PreMedia, params);
		} else if (page.equals("media")) {
			loadClientPage(Page.Media, params);
		}
	}
	
	protected void loadClientPage(Page page) {
		loadClientPage(page, new HashMap<String,String>());
	}
	protected void loadClientPage(
			Page page, Map<String,String> params) {
		// The client area is shown even when no page is mapped; for a mapped page, onOpen runs
		// first, then header, params and content, built into _clientArea.
		setComponentVisible(_browser, false);
		setComponentVisible(_spinner, false);
		setComponentVisible(_clientArea, true);
		
		_currentSetupPage = _setupPages.get(page);
		if (_currentSetupPage != null) { 
			_currentSetupPage.onOpen();
			setHeaderText(_currentSetupPage.getHeaderText());
			_currentSetupPage.loadParams(params);
			_clientPage = _currentSetupPage.getPageContent(_clientArea, SWT.NONE);
		}
		_mainArea.layout(true, true);
		_mainArea.redraw();
	}
	
	/**
	 * Disposes the current page's content, then lets the page clean up; does nothing when no live
	 * page content exists.
	 */
	protected void unloadClientPage() {
		if (_currentSetupPage != null && 
			_clientPage != null && 
			!_clientPage.isDisposed()) {
			_clientPage.dispose();
			_currentSetupPage.cleanup();
		}
	}
	
	protected void setParam(String key, Object val) {
		// Calls the page script's setParam with the key and the value's toString, each in single
		// quotes.
		_browser.execute(
			String.format("setParam('%s', '%s')", key, val.toString()));
	}
	
	/**
	 * Calls the web wizard's next() function.
	 */
	protected void clientNext() {
		_browser.execute("next()");
	}
	/**
	 * Calls the web wizard's back() function.
	 */
	protected void clientBack() {
		_browser.execute("back()");
	}
	
	protected Object getData(String key) {
		return _data.get(key);
	}
	protected void setData(String key, Object val) {
		_data.put(key, val);
	}
}
