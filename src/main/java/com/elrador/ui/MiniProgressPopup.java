/*
 * Shows a small borderless, always-on-top popup with a rounded outline. It holds a title bar with
 * an icon and a close button, a line of detail text, and a painted progress bar with a percentage
 * label. The constructor creates two fonts and builds every widget once. Callers then use open and
 * close, which call Animation.fade on the shell, and change the title, the text, or the minimum,
 * maximum and selection values. Each value setter triggers a redraw, so the paint listener
 * recomputes the bar from those shared fields. Colors and images come from
 * MiniProgressPopupConfig, resolved through the ZumoUI.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.MiniProgressPopupConfig;
import com.elrador.swt.SafeListener;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class MiniProgressPopup {
	/**
	 * Font sizes in points passed to the Font constructor: one for the title label, the other for
	 * the detail text and the percentage label.
	 */
	protected final static int TITLE_FONT_SIZE = SWTConstants.MINI_PROGRESS_DIALOG_TITLE_FONT_SIZE;
	protected final static int DEFAULT_FONT_SIZE = SWTConstants.MINI_PROGRESS_DIALOG_DEFAULT_FONT_SIZE;
	
	/**
	 * Fixed shell size; getShellRegion reads it back from the shell bounds, so setSize must run
	 * before the region is built.
	 */
	protected final static int SHELL_WIDTH = 300;
	protected final static int SHELL_HEIGHT = 100;
	/**
	 * Color strings are read from MiniProgressPopupConfig once, at class initialization, and
	 * turned into Color objects through _ui.getColor each time they are used.
	 */
	protected final static String SHELL_BACKGROUND_COLOR = MiniProgressPopupConfig.getShellBackgroundColor();
	protected final static String SHELL_FONT_COLOR = MiniProgressPopupConfig.getShellFontColor();
	
	protected final static int TITLE_HEIGHT = 24;
	protected final static String TITLE_BACKGROUND_COLOR = MiniProgressPopupConfig.getTitleBackgroundColor();
	protected final static String TITLE_FONT_COLOR = MiniProgressPopupConfig.getTitleFontColor();
	
	/**
	 * Height hint of the progress area; the paint listener splits it into a top and a bottom half
	 * with separate colors.
	 */
	protected final static int PROGRESS_BAR_HEIGHT = 16;
	protected final static String PROGRESS_BAR_TOP_COLOR = MiniProgressPopupConfig.getProgressBarTopColor();
	protected final static String PROGRESS_BAR_BOTTOM_COLOR = MiniProgressPopupConfig.getProgressBarBottomColor();
	protected final static String PROGRESS_BAR_INCOMPLETE_COLOR = MiniProgressPopupConfig.getProgressBarIncompleteColor();
	
	protected ZumoUI _ui;
	
	protected Shell _shell;
	protected Label _titleText;
	protected Label _detailText;
	
	protected int _minimum;
	protected int _maximum;
	protected int _selection;
	protected Composite _progressArea;
	
	/**
	 * _opened follows open and close calls rather than shell visibility: close clears it at once,
	 * before its fade-out finishes.
	 */
	protected boolean _opened;
	/**
	 * Set only by the close button, so callers can tell a user dismissal from a programmatic
	 * close.
	 */
	protected boolean _userClosed;
	/**
	 * Set to the creation time here and changed only through setLastModified.
	 */
	protected long _lastModified;
	
	protected Font titleFont;
	protected Font defaultFont;
	
	/**
	 * Starts with range 0..100 and nothing done, creates and registers both Verdana fonts, then
	 * builds the widgets; the fonts must exist before constructWidget applies them.
	 */
	public MiniProgressPopup(ZumoUI ui) {
		this._ui = ui;
		this._minimum = 0;
		this._maximum = 100;
		this._selection = 0;
		this._lastModified = System.currentTimeMillis();
		this._opened = false;
		this._userClosed = false;
		
		titleFont = new Font(_ui.getDisplay(), "Verdana", TITLE_FONT_SIZE, SWT.NORMAL);
		if (titleFont != null) {
			_ui.registerResource(titleFont);
		}
		
		defaultFont = new Font(_ui.getDisplay(), "Verdana", DEFAULT_FONT_SIZE, SWT.NORMAL);
		if (defaultFont != null) {
			_ui.registerResource(defaultFont);
		}
		
		constructWidget();
	}
	
	protected void constructWidget() {
		// NO_TRIM removes the native title bar and border, so a custom title bar with its own
		// close button is built below; ON_TOP keeps the popup above other windows.
		_shell = new Shell(_ui.getDisplay(), SWT.NO_TRIM | SWT.ON_TOP);
		_shell.setBackground(_ui.getColor(SHELL_BACKGROUND_COLOR));
		_shell.setSize(SHELL_WIDTH, SHELL_HEIGHT);
		// The size must already be set here, because getShellRegion derives the rounded outline
		// from the current bounds.
		_shell.setRegion(getShellRegion());
		// INHERIT_DEFAULT lets child widgets without their own background show the shell color;
		// the title bar overrides it below.
		_shell.setBackgroundMode(SWT.INHERIT_DEFAULT);

		// Zero margins and spacing let the title bar and the detail area span the shell edge to
		// edge in one column.
		GridLayout shellLayout = new GridLayout();
		shellLayout.marginHeight = 0;
		shellLayout.marginWidth = 0;
		shellLayout.verticalSpacing = 0;
		_shell.setLayout(shellLayout);
		
		Composite titleBar = new Composite(_shell, SWT.NONE);
		GridData titleBarData = new GridData();
		titleBarData.heightHint = TITLE_HEIGHT;
		titleBarData.grabExcessHorizontalSpace = true;
		titleBarData.horizontalAlignment = GridData.FILL;
		titleBar.setLayoutData(titleBarData);
		
		GridLayout titleLayout = new GridLayout();
		// Three columns: icon, a title that grabs the spare width, and the close button at the
		// right.
		titleLayout.numColumns = 3;
		titleLayout.marginWidth = 10;
		titleLayout.marginHeight = 1;
		titleBar.setLayout(titleLayout);
		titleBar.setBackground(_ui.getColor(TITLE_BACKGROUND_COLOR));
		
		Label icon = new Label(titleBar, SWT.NONE);
		GridData iconData = new GridData();
		iconData.heightHint = 21;
		iconData.widthHint = 30;
		icon.setLayoutData(iconData);
		icon.setImage(_ui.getImage(MiniProgressPopupConfig.getShellIcon()));
		
		_titleText = new Label(titleBar, SWT.NONE);
		GridData titleTextData = new GridData();
		titleTextData.grabExcessHorizontalSpace = true;
		titleTextData.horizontalAlignment = GridData.FILL;
		_titleText.setLayoutData(titleTextData);
		_titleText.setForeground(_ui.getColor(TITLE_FONT_COLOR));
		_titleText.setFont(titleFont);
		
		final Label close = new Label(titleBar, SWT.NONE);
		GridData closeDate = new GridData();
		closeDate.heightHint = 19;
		closeDate.widthHint = 19;
		closeDate.verticalIndent = 2;
		close.setLayoutData(closeDate);
		close.setImage(_ui.getImage(MiniProgressPopupConfig.getCloseImage()));
		// Swaps to the hover image on enter and back on exit.
		close.addListener(SWT.MouseEnter, new SafeListener() {
			public void safeHandleEvent(Event e) {
				close.setImage(_ui.getImage(MiniProgressPopupConfig.getCloseHoverImage()));
			}
		});
		close.addListener(SWT.MouseExit, new SafeListener() {
			public void safeHandleEvent(Event e) {
				close.setImage(_ui.getImage(MiniProgressPopupConfig.getCloseImage()));
			}
		});
		// The click marks the close as user-initiated before the fade-out starts, so getUserClosed
		// reports true afterwards.
		close.addListener(SWT.MouseDown, new SafeListener() {
			public void safeHandleEvent(Event e) {
				_userClosed = true;
				close();
			}
		});
		
		// Fills all space below the title bar and stacks the detail text above the progress bar,
		// 15 pixels apart.
		Composite detailArea = new Composite(_shell, SWT.NONE);
		GridData detailAreaData = new GridData();
		detailAreaData.grabExcessHorizontalSpace = true;
		detailAreaData.horizontalAlignment = GridData.FILL;
		detailAreaData.grabExcessVerticalSpace = true;
		detailAreaData.verticalAlignment = GridData.FILL;
		detailArea.setLayoutData(detailAreaData);
		
		GridLayout detailLayout = new GridLayout();
		detailLayout.numColumns = 1;
		detailLayout.marginWidth = 15;
		detailLayout.marginHeight = 10;
		detailLayout.verticalSpacing = 15;
		detailArea.setLayout(detailLayout);
		
		_detailText = new Label(detailArea, SWT.NONE);
		GridData detailTextData = new GridData();
		detailTextData.grabExcessHorizontalSpace = true;
		detailTextData.horizontalAlignment = GridData.FILL;
		_detailText.setLayoutData(detailTextData);
		_detailText.setForeground(_ui.getColor(SHELL_FONT_COLOR));
		_detailText.setFont(defaultFont);
		
		_progressArea = new Composite(detailArea, SWT.NONE);
		GridData progressAreaData = new GridData();
		progressAreaData.grabExcessHorizontalSpace = true;
		progressAreaData.horizontalAlignment = GridData.FILL;
		progressAreaData.heightHint = PROGRESS_BAR_HEIGHT;
		_progressArea.setLayoutData(progressAreaData);
		_progressArea.addListener(SWT.Paint, new SafeListener() {
			public void safeHandleEvent(Event e) {
				Rectangle bounds = _progressArea.getClientArea();
				// Integer percentage of the range: with the default range 0..100 and selection 45,
				// p is 45.
				int p = _selection * 100 / (_maximum - _minimum);
				
				e.gc.setFont(defaultFont);
				// Space for the widest label is reserved, so the bar width does not shift as the
				// percentage changes.
				Point extent = e.gc.textExtent("100%");
				
				Rectangle a = _progressArea.getClientArea();
				// The bar ends 10 pixels before the reserved text space. For example, client width
				// 270 and text width 30 leave a.width 230, and p 45 gives w = 230*45/100 = 103.
				a.width -= (extent.x + 10);
				int w = (a.width * p / 100);

				// Saved so the text is drawn over the original background after the fills change
				// it.
				Color prevColor = e.gc.getBackground();
				
				// The completed part is split into two colored halves; with height 16, each half
				// is 8 pixels.
				e.gc.setBackground(_ui.getColor(PROGRESS_BAR_TOP_COLOR));
				e.gc.fillRectangle(0, 0, w, a.height / 2);
				
				e.gc.setBackground(_ui.getColor(PROGRESS_BAR_BOTTOM_COLOR));
				e.gc.fillRectangle(0, a.height/2, w, a.height / 2);
				
				e.gc.setBackground(_ui.getColor(PROGRESS_BAR_INCOMPLETE_COLOR));
				// The rest of the bar, from w to a.width, shows the incomplete color.
				e.gc.fillRectangle(w, 0, a.width - w, a.height);
				
				e.gc.setBackground(prevColor);
				e.gc.setForeground(_ui.getColor(SHELL_FONT_COLOR));
				// Right-aligned in the reserved space and vertically centered; %% prints a literal
				// percent sign.
				e.gc.drawText(String.format("%s%%", p), bounds.width - extent.x, bounds.height / 2 - extent.y / 2);
			}
		});
	}
	
	/**
	 * Starts the fade before showing the shell, then brings it to the front with forceActive.
	 */
	public void open() {		
		Animation.fade(_shell, 0, 230, 500);
		_shell.open();
		_shell.forceActive();
		_opened = true;
	}
	
	public boolean isOpen() {
		return _opened;
	}
	
	/**
	 * Animation runs the callback when the fade ends; the shell may be disposed by then, hence the
	 * check before closing it.
	 */
	public void close() {
		_opened = false;
		
		Animation.fade(_shell, 230, 0, 500, new SafeRunnable() {
			public void safeRun() {
				if (_shell == null || _shell.isDisposed()) {
					return;
				}
				
				_shell.close();
			}
		});
	}
	
	public String getTitle() {
		return _titleText.getText();
	}
	
	public void setTitle(String title) {
		_titleText.setText(title);
		// Re-layout so the label is sized for the new text; setText does the same.
		_shell.layout();
	}
	
	public String getText() {
		return _detailText.getText();
	}
	
	public void setText(String text) {
		_detailText.setText(text);
		_shell.layout();
	}
	
	public int getMinimum() {
		return _minimum;
	}
	
	public void setMinimum(int minimum) {
		this._minimum = minimum;
		// Each range setter redraws the progress area, so the paint listener recomputes the bar
		// from the updated fields.
		_progressArea.redraw();
	}
	
	public int getMaximum() {
		return _maximum;
	}
	
	public void setMaximum(int maximum) {
		this._maximum = maximum;
		_progressArea.redraw();
	}
	
	public int getSelection() {
		return _selection;
	}
	
	public void setSelection(int selection) {
		this._selection = selection;
		_progressArea.redraw();
	}
	
	public long getLastModified() {
		return _lastModified;
	}
	
	public void setLastModified(long lastModified) {
		this._lastModified = lastModified;
	}
	
	public boolean getUserClosed() {
		return _userClosed;
	}
	
	/**
	 * Forwards to the shell, so callers observe shell events such as Close or Dispose.
	 */
	public void addListener(int eventType, Listener listener) {
		_shell.addListener(eventType, listener);
	}
	
	public Rectangle getBounds() {
		return _shell.getBounds();
	}
	
	public void setBounds(Rectangle r) {
		_shell.setBounds(r);
	}
	
	/**
	 * Builds the rounded outline by drawing a filled round rectangle with arc size 25 into an
	 * off-screen image, then collecting its pixels.
	 */
	protected Region getShellRegion() {
		Rectangle shellBounds = _shell.getBounds();

		// Off-screen image the size of the shell: white marks the area cut away, black marks the
		// visible shape.
		Image tempImg = new Image(_ui.getDisplay(), shellBounds);

		GC gc = new GC(tempImg);

		// fill with white to mark transparent parts
		gc.setBackground(_ui.getColor("FFFFFF"));
		gc.fillRectangle(shellBounds);
		// enable antialias
		gc.setAntialias(SWT.ON);

		// draw black rounded rect to mark shaped parts
		gc.setBackground(_ui.getColor("000000"));
		gc.fillRoundRectangle(0, 0, shellBounds.width, shellBounds.height, 25, 25);

		gc.dispose();

		// retrieve image data
		ImageData imgData = tempImg.getImageData();
		// imgData holds its own copy of the pixels, so the image can be disposed before scanning.
		tempImg.dispose();

		// create region
		final Region region = new Region();
		for (int y = 0; y < imgData.height; y++) {
			for (int x = 0; x < imgData.width; x++) {
				// Every non-white pixel, including grey antialiased edge pixels, becomes a 1x1
				// rectangle in the region; at 300x100 that is 30,000 pixel checks.
				if (imgData.getPixel(x, y) != 0xFFFFFF) {
					region.add(new Rectangle(imgData.x + x, imgData.y + y, 1, 1));
				}
			}
		}
		
		// The region is used for as long as the shell exists, so it is disposed together with the
		// shell.
		_shell.addListener (SWT.Dispose, new SafeListener() {
			public void safeHandleEvent (Event event) {
				region.dispose();
			}
		});
		
		return region;
	}
}
