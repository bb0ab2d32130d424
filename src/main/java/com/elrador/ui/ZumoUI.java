/*
 * Owns the program's single SWT Display, a hidden on-top Shell, and the disposable resources made
 * through them. startup must run first: it creates the display, shell and caches, routes display
 * close and dispose events to application shutdown, adds a Ctrl-W filter, and builds the tray and
 * console. mainLoop then pumps events until the shell or display is disposed, and finally frees
 * every registered resource and the display. Colors, images, file icons and fonts are created on
 * demand, and most are cached by key and added to the shared resource list so that dispose can
 * free them. The static exec helpers hand work to the UI thread through the singleton's display
 * and silently drop it when that display is missing or disposed.
 */
package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.swt.SafeListener;
import com.elrador.ui.console.CentralConsole;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ZumoUI implements StartupComponent, ShutdownComponent {

	protected static I18n i18n = I18nFactory.getI18n(ZumoUI.class,
			"com.elrador.i18n.Messages");

	protected Display _display;
	protected Shell _shell;
	protected List<Resource> _resources;
	protected SystemTray _tray;
	protected int messageBoxValue;

	protected static Image[] iconImages;
	protected static Image transparentImage;

	protected Map<String, Color> _colors;
	protected Map<String, Image> _fileIcons;
	protected Map<String, Image> _images;

	protected CentralConsole _console;

	protected static Log log = LogFactory.getLog(ZumoUI.class);

	private static ZumoUI instance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance; the private
	 * constructor does no setup, which waits for startup.
	 */
	public static synchronized ZumoUI getInstance() {
		if (instance == null) {
			instance = new ZumoUI();
		}

		return instance;
	}
	
	private ZumoUI() {};

	public void startup() {
		// Makes startup run once: a second call returns here instead of creating another Display.
		if (this._display != null) {
			return;
		}

		Display.setAppName(AppSettings.getAppName());

		this._display = new Display();
		this._shell = new Shell(this._display, SWT.ON_TOP);
		// The zero-size shell serves as the parent for message boxes; mainLoop opens it and then
		// hides it at once.
		this._shell.setSize(0, 0);
		this._shell.setText(GeneralConfig.getBrandName());

		// Wrapped as synchronized so that adds and puts from different threads don't corrupt them;
		// iterating the list still needs a lock on it, which dispose takes.
		this._resources = Collections.synchronizedList(new ArrayList<Resource>());
		this._colors = Collections.synchronizedMap(new HashMap<String, Color>());
		this._fileIcons = Collections.synchronizedMap(new HashMap<String, Image>());
		this._images = Collections.synchronizedMap(new HashMap<String, Image>());

		// make sure we quit when the display closes
		this._display.addListener(SWT.Close, new SafeListener() {
			public void safeHandleEvent(Event event) {
				Application.getInstance().shutdown();
			}
		});

		this._display.addListener(SWT.Dispose, new SafeListener() {
			public void safeHandleEvent(Event event) {
				Application.getInstance().shutdown();
			}
		});

		// hook up our keypress handler for ctrl-w
		this._display.addFilter(SWT.KeyDown, new SafeListener() {
			public void safeHandleEvent(Event event) {
				Shell shell = _display.getActiveShell();
				// stateMask must equal MOD1 exactly, so Ctrl+Shift+W does not close; MOD1 is
				// Command on macOS and Ctrl elsewhere.
				if (shell != null && (event.stateMask == SWT.MOD1)
						&& (event.character == 'w' || event.character == 'W')) {
					shell.close();
				}
			}
		});

		// hook up our system tray
		this._tray = new SystemTray(this);

		this._console = new CentralConsole(this);

		// Add quit to tray
		this._tray.addQuitMenu();

		// Extra tray items are added only if the user was already authenticated when startup ran.
		if (Authentication.getInstance().isAuthenticated())
			this._tray.addAddtionalItems();

		// Add default items to tray
		this._tray.addDefaultItems();
	}

	public void shutdown() {
		// dispose
		ZumoUI.syncExec(new SafeRunnable() {
			public void safeRun() {
				if (_tray != null) {
					_tray.dispose();
				}

				if (_console != null) {
					_console.dispose();
				}

				if (isActive()) {
					_shell.dispose();
				}
			}
		});
	}

	public Color getColor(String
	hex) {
		// Expects six hex digits with no prefix, for example "FF8000" gives r=255, g=128, b=0. The
		// cache key is the exact string, so "ff8000" makes a second Color; fewer than six
		// characters throw StringIndexOutOfBoundsException, and non-hex characters throw
		// NumberFormatException.
		if (this._colors.containsKey(hex)) {
			return this._colors.get(hex);
		}

		int r = Integer.parseInt(hex.substring(0, 2), 16);
		int g = Integer.parseInt(hex.substring(2, 4), 16);
		int b = Integer.parseInt(hex.substring(4, 6), 16);

		Color color = new Color(this._display, r, g, b);

		this._colors.put(hex, color);

		registerResource(color);

		return color;
	}

	public Image getImage(String name) {
		if (name == null) {
			return null;
		}

		if (this._images.containsKey(name)) {
			return this._images.get(name);
		}

		// Delegates to the static loader; a null result is not cached, so a missing resource is
		// searched for again on every call.
		Image image = getImage(getDisplay(), name);
		if (image == null) {
			return null;
		}

		this._images.put(name, image);

		registerResource(image);

		return image;
	}

	public Image getTransparentImage() {
		// Built once and kept in a static field: a 1x1 one-bit image whose only pixel uses palette
		// index 1, which is marked transparent and given alpha 0.
		if (transparentImage == null) {
			Color white = getDisplay().getSystemColor(SWT.COLOR_WHITE);
			Color black = getDisplay().getSystemColor(SWT.COLOR_BLACK);
			PaletteData palette = new PaletteData(
					new RGB[] { white.getRGB(), black.getRGB() });
			ImageData sourceData = new ImageData(1, 1, 1, palette);
			sourceData.setPixel(0, 0, 1);
			sourceData.transparentPixel = sourceData.getPixel(0, 0);
			sourceData.setAlpha(0, 0, 0);
			transparentImage = new Image(getDisplay(), sourceData);

			registerResource(transparentImage);
		}

		return transparentImage;
	}

	public Image getFileIcon(String filename) {
		// The extension keeps its dot and is taken after the last dot, e.g. "a.tar.gz" gives
		// ".gz"; a name with no dot uses the key "". Lookups that find no program or icon are not
		// cached and return null.
		String ext = "";
		if (filename.lastIndexOf('.') != -1) {
			ext = filename.substring(filename.lastIndexOf('.'));
		}

		if (this._fileIcons.containsKey(ext)) {
			return this._fileIcons.get(ext);
		}
		Image icon = null;
		Program p = Program.findProgram(ext);
		if (p != null) {
			ImageData imagedata = p.getImageData();
			if (imagedata != null) {
				icon = new Image(this.getDisplay(), imagedata);

				this._fileIcons.put(ext, icon);

				registerResource(icon);

				return icon;
			}
		}

		return null;
	}

	public boolean confirmExit() {
		return true;
	}

	public boolean isActive() {
		return this._shell != null && !this._shell.isDisposed();
	}

	public int showMessage(String message) {
		return showMessage(message, null, SWT.ICON_INFORMATION);
	}

	public int showMessage(String message, String title, int style) {
		return showMessage(this._shell, message, title, style);
	}

	public synchronized int showMessage(final Shell shell,
			final String message, final String title, final int style) {
		// Returns 0 without showing anything when the shell is gone or the no-UI setting is on.
		if (!isActive()) {
			return 0;
		}

		if (MiscSettings.getNoUI()) {
			return 0;
		}

		// The runnable cannot return a value, so the button code comes back through
		// messageBoxValue; the method is synchronized so another caller cannot overwrite it before
		// it is read.
		ZumoUI.syncExec(new SafeRunnable() {
			public void safeRun() {
				MessageBox messageBox = new MessageBox(shell, style);
				messageBox.setMessage(message);

				String applicationName = GeneralConfig.getBrandName();
				if (title != null) {
					applicationName += " - " + title;
				}

				messageBox.setText(applicationName);

				// Brings the shell forward before the modal box opens, so the box is not left
				// behind other windows.
				ZumoUI.forceActive(shell);

				messageBoxValue = messageBox.open();
			}
		});

		return this.messageBoxValue;
	}

	public void dispose() {
		// Locking the synchronized list is required while iterating it; the display is disposed
		// only after every registered resource.
		synchronized (this._resources) {
			for (Resource resource : this._resources) {
				if (resource != null && !resource.isDisposed()) {
					resource.dispose();
				}
			}
		}
		this._display.dispose();
	}

	public void mainLoop() {
		// Opening and then hiding the shell creates and activates it without showing a window.
		this._shell.open();
		
		this._shell.setVisible(false);
		
		this._shell.forceActive();

		// Standard SWT loop: handle pending events, and sleep when none are queued.
		while(!this._shell.isDisposed() && !this._display.isDisposed()) {
			if(!this._display.readAndDispatch()) {
				this._display.sleep();
			}
		}

		this.dispose();
	}

	public Display getDisplay() {
		return this._display;
	}

	public Shell getShell() {
		return this._shell;
	}

	public SystemTray getTray() {
		return this._tray;
	}

	public CentralConsole getConsole() {
		return this._console;
	}
	
	public void registerResource(Resource resource) {
		this._resources.add(resource);
	}

	public Font getSystemFontOfSize(int size) {
		return getSystemFontOfSize(size, 0);
	}

	/**
	 * Each call builds a new Font from the first system font name and registers it, so fonts are
	 * not shared between callers; an empty font list gives null.
	 */
	public Font getSystemFontOfSize(int size, int style) {
		FontData[] data = getDisplay().getSystemFont().getFontData();

		if (data.length == 0) {
			return null;
		}

		Font systemFont = new Font(getDisplay(), data[0].getName(), size, style);
		if (systemFont != null) {
			registerResource(systemFont);
		}

		return systemFont;
	}

	/**
	 * Returns at once; syncExec waits for the UI thread and timerExec runs the code after i
	 * milliseconds.
	 */
	public static void asyncExec(Runnable run) {

		// can't run on something that doesn't exist
		if (getInstance().getDisplay() == null || getInstance().getDisplay().isDisposed())
			return;

		getInstance().getDisplay().asyncExec(run);
	}

	public static void syncExec(Runnable run) {

		// can't run on something that doesn't exist
		if (getInstance().getDisplay() == null || getInstance().getDisplay().isDisposed())
			return;

		getInstance().getDisplay().syncExec(run);
	}

	public static void timerExec(int i, Runnable run) {

		// can't run on something that doesn't exist
		if (getInstance().getDisplay() == null || getInstance().getDisplay().isDisposed())
			return;

		getInstance().getDisplay().timerExec(i, run);
	}

	public static void centerShell(Shell shell) {
		if (shell == null)
			return;

		// Uses only the first monitor, and places the shell 20 pixels above centre: a 1920x1080
		// monitor and 400x300 shell give x=760, y=370.
		Monitor monitor = shell.getDisplay().getMonitors()[0];
		Rectangle monitorRect = monitor.getBounds();
		Rectangle shellRect = shell.getBounds();

		int x = ((monitorRect.width - shellRect.width) / 2);
		int y = ((monitorRect.height - shellRect.height) / 2) - 20;

		shell.setBounds(x, y, shellRect.width, shellRect.height);
	}

	public static void showControl(Control control, boolean show) {
		Object layoutData = control.getLayoutData();
		// Controls whose layout data is not GridData are left untouched; exclude removes a hidden
		// control from the layout's size calculations.
		if (layoutData instanceof GridData) {
			((GridData) layoutData).exclude = !show;
			control.setVisible(show);
			control.pack();
		}
	}

	public static void setControlEnabled(Control control, boolean enabled) {
		
		control.setEnabled(enabled);

		if (control instanceof Composite) {
			Control[] controls = ((Composite) control).getChildren();
			// Recurses through the whole subtree, so every nested child gets the same state.
			for (Control control2 : controls)
				setControlEnabled(control2, enabled);
		}
	}
	
	
	public static void addShellIcon(Shell shell) {

		if (! Platform.isWindows())
			return;

		// Icons are loaded once into a static array; if neither file loads, nothing is stored and
		// the next call tries again.
		if (iconImages == null) {
			Image smallIcon = getImage(shell.getDisplay(), GeneralConfig
					.getTrayIcon());
			Image bigIcon = getImage(shell.getDisplay(), GeneralConfig
					.getTrayIconLarge());
			if (smallIcon != null && bigIcon != null) {
				iconImages = new Image[] { smallIcon, bigIcon };
			} else if (bigIcon != null) {
				iconImages = new Image[] { bigIcon };
			} else if (smallIcon != null) {
				iconImages = new Image[] { smallIcon };
			} else {
				return;
			}
		}

		shell.setImages(iconImages);
	}

	public static void forceActive(Shell shell) {
		
		// Showing the shell briefly lets it take focus, and restoring the old visibility keeps a
		// hidden shell hidden.
		boolean oldVisible = shell.getVisible();

		shell.setVisible(true);
		shell.forceActive();
		shell.setFocus();
		
		shell.setVisible(oldVisible);
	}

	
	
	protected static Image getImage(Display display, String name) {
		// Returns null when ResourceHelper cannot locate the name.
		File path = ResourceHelper.findResource(name);
		if(path == null) {
			return null;
		}
		return new Image(display, path.getPath());
	}
}
