/*
 * Builds an SWT wizard dialog with a header strip, a main area for the current page's content, and
 * a footer holding Cancel, a busy spinner, Previous and Next. Subclasses add WizardPage objects,
 * and open() then shows the first page. A button press goes to the page's own handler when the
 * page overrides that button, and otherwise to next(), previous() or cancel(). These set the
 * direction flag, and then saveFinished() moves the page index, skipping pages that ask to be
 * skipped, and rebuilds the buttons, header and page content on the UI thread. A keyed map lets
 * pages share values through the container.
 */
package com.elrador.ui.wizard;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.whitelabel.WizardConfig;
import com.elrador.swt.SafeListener;
import com.elrador.ui.ZumoUI;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Subclasses supply the pages and may override previousAllowed, nextAllowed, isCurrentlySaving and
 * disableOveride to hold the user on a page while work runs.
 */
public abstract class Wizard implements WizardContainer {
	protected static I18n i18n = I18nFactory.getI18n(Wizard.class, "com.elrador.i18n.Messages");  //$NON-NLS-1$
	
	/**
	 * Both are read from configuration once, when the class loads, and are used as keys for
	 * _ui.getColor.
	 */
	private static final String MAIN_AREA_BACKGROUND_COLOR = WizardConfig.getBackgroundColor();
	private static final String HEADER_TEXT_COLOR = WizardConfig.getHeaderTextColor();
	
	/**
	 * HEADER_INDENT sets both the left offset of the header image label and the indent of each
	 * page's header composite, so the two line up.
	 */
	private static final int HEADER_INDENT = 30;
	private static final int HEADER_SPACING = 10;
	private static final int HEADER_HEIGHT = 50;
	private static final int FOOTER_HEIGHT = 37;
	
	protected ZumoUI _ui;
	
	protected Shell _shell;
	protected Composite _mainArea;
	protected Label _headerImage;
	protected Label _headerText;
	protected Composite _headerArea;
	protected Composite _currentHeader;
	
	private Label _spinner;
	/**
	 * Handle returned by RunnableManager for the spinner animation; 0 means no animation is
	 * registered.
	 */
	private long _spinnerID;
	private Label _busyText;

	protected Button _previous;
	protected Button _next;
	protected Button _cancel;

	/**
	 * Index into _pages of the page on screen; saveFinished reads and moves it.
	 */
	protected int _currentPageIndex;
	/**
	 * Lowest index previous() can reach; Previous is hidden on any page at or below it.
	 */
	protected int _currentPageLowerBound;
	protected Composite _currentPage;
	protected List<WizardPage> _pages;
	/**
	 * Direction of the pending move read by saveFinished: true goes forward, false goes back.
	 */
	protected boolean _shouldGoNext;

	protected Font _headerFont;

	/**
	 * Values that pages share through WizardContainer; the synchronized wrapper makes single puts
	 * and gets atomic across threads.
	 */
	protected Map<String, Object> data;

	protected Wizard(ZumoUI ui) {
		this(ui, SWT.CLOSE);
	}

	protected Wizard(ZumoUI ui, int style) {
		_ui = ui;
		_pages = Collections.synchronizedList(new ArrayList<WizardPage>());
		_shouldGoNext = true;
		
		// Every header label built in updateCurrentPage uses this one font.
		_headerFont = new Font(_ui.getDisplay(), "Verdana", 10, SWT.NORMAL);
		if (_headerFont != null) {
			_ui.registerResource(_headerFont);
		}
		
		data = Collections.synchronizedMap(new HashMap<String, Object>());
		
		// Widgets are built here, so the buttons exist before any page is added; a subclass
		// overriding constructWidget runs before its own field initializers.
		constructWidget(style);
	}

	public void enableNext(boolean val) {
		_next.setEnabled(val);
	}

	public void enablePrevious(boolean val) {
		_previous.setEnabled(val);
	}
	
	/**
	 * With no pages nothing opens. Setting both index and bound to 0 shows the first page with
	 * Previous hidden, because 0 <= 0.
	 */
	public void open() {
		if (_pages.size() < 1) {
			return;
		}
		_currentPageIndex = 0;
		_currentPageLowerBound = 0;
		updateButtons();
		updateCurrentPage();
		openFinish();
	}
	
	/**
	 * Subclasses can override this to change how the built shell is shown.
	 */
	protected void openFinish(){
		ZumoUI.centerShell(_shell);
		_shell.open();
		ZumoUI.forceActive(_shell);
	}

	/**
	 * Nothing happens on or below the lower bound. If previousAllowed refuses while a save is
	 * running, both buttons are disabled so the user can't press them again.
	 */
	public synchronized void previous() {
		if (_currentPageIndex <= _currentPageLowerBound) {
			return;
		}
		_shouldGoNext = false;
		if (previousAllowed()) {
			saveFinished();
		} else {
			if (isCurrentlySaving()) {
				enablePrevious(false);
				enableNext(false);
			}
		}
	}

	/**
	 * Unlike previous(), a refused move during a save passes disableOveride() to setEnabled; the
	 * default false disables both buttons, and a subclass returning true leaves them enabled.
	 */
	public synchronized void next() {
		if (_currentPageIndex >= _pages.size()) {
			return;
		}
		_shouldGoNext = true;
		if (nextAllowed()) {
			saveFinished();
		} else {
			if (isCurrentlySaving()) {
				enablePrevious(disableOveride());
				enableNext(disableOveride());
			}
		}
	}
	
	/**
	 * Only a page whose canCancel is true can be cancelled; the page's cancel runs before the
	 * shell is disposed.
	 */
	public synchronized void cancel(){
		WizardPage current = _pages.get(_currentPageIndex);
		
		if (!current.canCancel()) {
			return;
		}
		current.cancel();
		finishWizard();
	}

	/** 
	 * Called after saving of the current page has completed, either to
	 * continue to the next page, or to finish the wizard.
	 */
	public void saveFinished() {
		WizardPage page = _pages.get(_currentPageIndex);
		
		// A forward override jumps straight to page.getNextIndex(), with no skip check.
		if (_shouldGoNext && page.hasNextIndexOverride()) {
			_currentPageIndex = page.getNextIndex();
		} else if (_shouldGoNext){
			// Forward from the last page closes the wizard instead of moving, and returns before
			// any page refresh.
			if (_currentPageIndex >= _pages.size() - 1) {
				ZumoUI.syncExec(new SafeRunnable(){
					@Override
					public void safeRun(){
						_previous.setEnabled(false);
						_next.setEnabled(false);
						finishWizard();
					}
				});
				return;
			}
			// the last page is shown even if it asks to be skipped
			do {
				// Example: with four pages, at index 0, where pages 1 and 2 ask to be skipped, the
				// loop passes 1 and 2, then breaks at 3 because it is the last page.
				if (_currentPageIndex >= _pages.size() - 1) {
					break;
				}
				_currentPageIndex++;
			} while (_pages.get(_currentPageIndex).shouldSkipPage());
		} else {
			// Going back always steps at least once, then keeps stepping over skipped pages but
			// stops at the lower bound. Example: bound 1, at index 3, page 2 skipped: the loop
			// goes to 2, then to 1, and stops since 1 > 1 is false.
			do {
				_currentPageIndex--;
			} while (_currentPageIndex > _currentPageLowerBound && _pages.get(_currentPageIndex).shouldSkipPage());
		}
		
		// Widget changes run through syncExec so that a call from a non-UI thread still updates
		// the shell on the UI thread.
		ZumoUI.syncExec(new SafeRunnable() {
			@Override
			public void safeRun() {
				updateButtons();
				updateCurrentPage();
			}
		});
	}

	/**
	 * The base version is always false, so the disabling branches in next() and previous() only
	 * run when a subclass overrides this.
	 */
	public boolean isCurrentlySaving() {
		return false;
	}

	public void addPage(WizardPage page) {
		// Setting the parent first gives the page access to the shared data map.
		page.setParent(this);
		_pages.add(page);
	}
	
	public void addPage(int index, WizardPage page){
		page.setParent(this);
		_pages.add(index, page);
	}

	public Shell getShell() {
		return _shell;
	}
	
	/**
	 * The index is stored as given, with no range check; a following forward saveFinished advances
	 * from it.
	 */
	public void setNextPageIndex(int index) {
		_currentPageIndex = index;
	}
	
	/**
	 * Sets the following page's index to be one ahead of the current one
	 * 
	 * @return The new index of the page to open next
	 */
	public int skipNext() {
		// Example: at index 1 of five pages this sets 2, so the next forward move lands on 3. On
		// the last page the index is returned unchanged.
		int nextPage = getCurrentPageIndex();
		if (nextPage < _pages.size()-1) {
			nextPage += 1;
			setNextPageIndex(nextPage);
		}
		return nextPage;
	}
	
	public int getCurrentPageIndex(){
		return _currentPageIndex;
	}

	/** 
	 * Makes the page after the given one the first page the user can go back
	 * to; the Previous button is hidden on it.
	 */
	public void setPageLowerBound(WizardPage wp) { setPageLowerBound(_pages.indexOf(wp)); }
	/**
	 * Stores i + 1, so passing index 2 makes 3 the lowest reachable page; a page not in the list
	 * gives indexOf -1 and a bound of 0.
	 */
	public void setPageLowerBound(int i) { _currentPageLowerBound = i + 1; }
	public int getCurrentPageLowerBound() { return _currentPageLowerBound; }
	
	/**
	 * Both buttons are re-enabled and Next gets its default label back, undoing setNextText from
	 * the previous page. A page's onOpen runs after this, so it can change them again.
	 */
	public void updateButtons() {
		enablePrevious(true);
		enableNext(true);
		
		if (_currentPageIndex <= _currentPageLowerBound) {
			_previous.setVisible(false);
		} else {
			_previous.setVisible(true);
		}
		
		_next.setVisible(true);
		_next.setText(i18n.tr("Next >"));
	}
	
	public void hideButtons() {
		_previous.setVisible(false);
		_next.setVisible(false);
	}
	
	public void setPreviousText(String text) {
		_previous.setText(text);
	}

	public void setNextText(String text) {
		_next.setText(text);
	}

	public void setHeaderText(String text) {
		_headerText.setText(text);
	}

	public void setData(String name, Object data) {
		this.data.put(name, data);
	}
	
	public Object getData(String name) {
		return data.get(name);
	}
	
	protected void updateCurrentPage() {
		// The old page's header is replaced on every page change.
		if ((_currentHeader != null) && !_currentHeader.isDisposed()) {
			_currentHeader.dispose();
		}
		
		WizardPage current = _pages.get(_currentPageIndex);
		
		String headerText = current.getHeaderText();
		Image headerImage = current.getHeaderImage();
		
		GridLayout layout = ((GridLayout) _mainArea.getLayout());
		// Pages that opt out of default margins get the full width of the main area.
		if (current.useDefaultMargins()) {
			layout.marginWidth = 40;
		} else {
			layout.marginWidth = 0;
		}
		
		// With no image the zero rectangle collapses the image label to 0x0, and the text is
		// indented by HEADER_SPACING alone.
		Rectangle bounds = new Rectangle(0,0,0,0);
		// getHeaderText must not return null; an empty string together with a null image means the
		// page gets no header composite.
		if (!headerText.equals("") || (headerImage != null)) {
			_currentHeader = new Composite(_headerArea, SWT.NONE);
			GridLayout headerLayout = new GridLayout();
			headerLayout.numColumns = 1;
			headerLayout.marginWidth = 0;
			_currentHeader.setLayout(headerLayout);
			
			GridData headerLayoutData = new GridData();
			headerLayoutData.grabExcessHorizontalSpace = true;
			headerLayoutData.horizontalAlignment = SWT.FILL;
			headerLayoutData.horizontalIndent = HEADER_INDENT;
			headerLayoutData.grabExcessVerticalSpace = true;
			headerLayoutData.verticalAlignment = GridData.CENTER;
			_currentHeader.setLayoutData(headerLayoutData);
			
			if (headerImage != null) {
				bounds = headerImage.getBounds();
			}
			
			_headerText = new Label(_currentHeader, SWT.NONE);
			GridData headerTextLayoutData = new GridData();
			// Example: a 32-pixel-wide image gives an indent of 42, so the text starts to the
			// right of the image shown by _headerImage.
			headerTextLayoutData.horizontalIndent = bounds.width + HEADER_SPACING;
			headerTextLayoutData.grabExcessHorizontalSpace = true;
			headerTextLayoutData.horizontalAlignment = SWT.FILL;
			_headerText.setLayoutData(headerTextLayoutData);
			_headerText.setFont(_headerFont);
			_headerText.setForeground(_ui.getColor(HEADER_TEXT_COLOR));
			_headerText.setText(headerText);
		}
		
		FormData headerImageLayoutData = (FormData) _headerImage.getLayoutData();
		headerImageLayoutData.width = bounds.width;
		headerImageLayoutData.height = bounds.height;
		_headerImage.setImage(headerImage);
		// A deep relayout is needed so the new header and the resized image label take effect.
		_shell.layout(true, true);
		
		if ((_currentPage != null) && !_currentPage.isDisposed()) {
			_currentPage.dispose();
		}
		// The new content is created inside _mainArea only after the old content is disposed.
		_currentPage = _pages.get(_currentPageIndex).getPageContent(_mainArea, SWT.NULL);
		_cancel.setVisible(current.canCancel());
		
		_next.setFocus();
		// onOpen runs once the content exists, and the final layout takes in anything it adds.
		_pages.get(_currentPageIndex).onOpen();
		_mainArea.layout();
	}

	/** 
	 * Called before moving to another page; returning false keeps the
	 * current page.
	 */
	protected boolean previousAllowed() { return true; }
	/**
	 * Same contract as previousAllowed, for forward moves.
	 */
	protected boolean nextAllowed() { return true; }
	
	/**
	 * Value passed to setEnabled on both buttons when next() is refused during a save.
	 */
	protected boolean disableOveride() {
		return false;
	}	

	/** 
	 * Closes the wizard.
	 */
	protected void finishWizard() {
		// Disposing the shell also fires the Dispose listener added in constructWidget.
		_shell.dispose();
	}

	/**
	 * Returns the graphic used to decorate the top of the wizard
	 */
	protected Image getHeaderImage() {
		return _ui.getImage(WizardConfig.getHeaderGradientImage());
	}

	/**
	 * Returns the height of the graphical header
	 */
	protected int getHeaderHeight() {
		return HEADER_HEIGHT;
	}

	/**
	 * Returns the graphic used to decorate the bottom of the wizard
	 */
	protected Image getFooterImage() {
		return _ui.getImage(WizardConfig.getFooterGradientImage());
	}

	/**
	 * Returns the height of the graphical footer
	 */
	protected int getFooterHeight() {
		return FOOTER_HEIGHT;
	}
	
	protected void startSpinner() {
		// The frames are loaded only when no animation is registered; a repeat call just shows the
		// spinner and text again.
		if (_spinnerID == 0) {
			final ImageLoader loader = new ImageLoader();
			loader.load(ResourceHelper.findResource(WizardConfig.getSpinnerImage()).getPath());
			Image image = new Image(_ui.getDisplay(), loader.data[0]);
			_ui.registerResource(image);
			_spinner.setImage(image);
			
			SafeRunnable spinnerRunnable = new SafeRunnable() {
				int imageNumber = 0;
				@Override
				public void safeRun() {
					// Once the label is disposed, later ticks do nothing.
					if ((_spinner == null) || _spinner.isDisposed()) {
						return;
					}
					
					// Frames cycle and wrap, so with three frames the sequence is 1, 2, 0, 1. Each
					// tick creates a new image and disposes the one it replaces.
					imageNumber = (imageNumber == loader.data.length-1) ? 0 : imageNumber+1;
					ImageData imageData = loader.data[imageNumber];
					Image curImage = new Image(_ui.getDisplay(), imageData);
					Image oldImage = _spinner.getImage();
					if (oldImage != null && !oldImage.isDisposed()) {
						oldImage.dispose();
					}
					_spinner.setImage(curImage);
					_spinner.redraw();
				}
			};
			_spinnerID = RunnableManager.getInstance().registerRunnable(spinnerRunnable, 83, true);
		}
		_spinner.setVisible(true);
		_busyText.setVisible(true);
	}
	
	protected void stopSpinner() {
		if (_spinnerID > 0) {
			RunnableManager.getInstance().unregisterRunnable(_spinnerID);
		}

		// Resetting the handle to 0 makes the next startSpinner reload the frames and register a
		// fresh runnable.
		_spinnerID = 0;
		_spinner.setVisible(false);
		_busyText.setVisible(false);
	}

	protected void constructWidget(int style) {
		_shell = new Shell(_ui.getDisplay(), style);
		ZumoUI.addShellIcon(_shell);
		// Child widgets show the shell's background image unless they set their own background.
		_shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		_shell.setLayout(new FormLayout());
		_shell.addListener(SWT.Resize, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Rectangle shellRect = _shell.getClientArea();
				
				// The image is 1 pixel wide, and SWT tiles a background image across the shell's
				// width. Math.max keeps its height positive, since SWT rejects a zero-sized image.
				Image backgroundImage = new Image(_ui.getDisplay(), 1, Math.max(1, shellRect.height));
				GC imageGC = new GC(backgroundImage);
				imageGC.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
				imageGC.fillRectangle(0, 0, 1, shellRect.height);
				imageGC.drawImage(getHeaderImage(), 0, 0);
				// The footer gradient is drawn so that its bottom meets the bottom of the client
				// area.
				imageGC.drawImage(getFooterImage(), 0, shellRect.height - getFooterHeight());
				imageGC.dispose();
				
				// The previous background image is disposed only after its replacement is built,
				// once on each resize.
				if ((_shell.getBackgroundImage() != null) && !_shell.getBackgroundImage().isDisposed()) {
					_shell.getBackgroundImage().dispose();
				}
				
				_shell.setBackgroundImage(backgroundImage);
			}
		});
		_shell.addListener(SWT.Dispose, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Image i = ((Image) _shell.getData());
				if ((i != null) && !i.isDisposed()) {
					i.dispose();
				}
			}
		});
		
		// The size of this label is set for each page in updateCurrentPage.
		_headerImage = new Label(_shell, SWT.NONE);
		
		FormData headerImageLayoutData = new FormData();
		headerImageLayoutData.left = new FormAttachment(0, HEADER_INDENT);
		headerImageLayoutData.top = new FormAttachment(0);
		_headerImage.setLayoutData(headerImageLayoutData);
		
		// Both this area and the header image label are attached to the top, so they overlap, and
		// the text indent keeps the text clear of the image.
		_headerArea = new Composite(_shell, SWT.NONE);
		GridLayout headerAreaLayout = new GridLayout();
		headerAreaLayout.numColumns = 1;
		headerAreaLayout.marginHeight = 0;
		headerAreaLayout.marginWidth = 0;
		_headerArea.setLayout(headerAreaLayout);
		FormData headerAreaLayoutData = new FormData();
		headerAreaLayoutData.height = getHeaderHeight();
		headerAreaLayoutData.left = new FormAttachment(0);
		headerAreaLayoutData.right = new FormAttachment(100);
		headerAreaLayoutData.top = new FormAttachment(0);
		_headerArea.setLayoutData(headerAreaLayoutData);
		
		_mainArea = new Composite(_shell, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 1;
		mainLayout.marginHeight = 0;
		_mainArea.setLayout(mainLayout);
		FormData mainLayoutData = new FormData();
		mainLayoutData.left = new FormAttachment(0);
		mainLayoutData.right = new FormAttachment(100);
		mainLayoutData.top = new FormAttachment(0, getHeaderHeight());
		// The main area fills the space between the fixed-height header and footer.
		mainLayoutData.bottom = new FormAttachment(100, -getFooterHeight());
		_mainArea.setLayoutData(mainLayoutData);
		_mainArea.setBackground(_ui.getColor(MAIN_AREA_BACKGROUND_COLOR));
		
		Composite bottomArea = new Composite(_shell, SWT.NONE);
		GridLayout bottomLayout = new GridLayout();
		// Six columns, one for each child: cancel, spacer, spinner, busy text, previous and next.
		bottomLayout.numColumns = 6;
		bottomArea.setLayout(bottomLayout);
		FormData bottomLayoutData = new FormData();
		bottomLayoutData.height = getFooterHeight();
		bottomLayoutData.left = new FormAttachment(0);
		bottomLayoutData.right = new FormAttachment(100);
		bottomLayoutData.bottom = new FormAttachment(100);
		bottomArea.setLayoutData(bottomLayoutData);
		
		_cancel = new Button(bottomArea, SWT.PUSH);
		GridData cancelData = new GridData();
		cancelData.widthHint = 90;
		cancelData.verticalAlignment = SWT.BEGINNING;
		_cancel.setLayoutData(cancelData);
		_cancel.setText(i18n.tr("Cancel"));
		_cancel.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				WizardPage current = _pages.get(_currentPageIndex);
				
				// Pages that override Cancel handle it themselves; otherwise the whole wizard is
				// cancelled.
				if(current.overrideCancel()){
					current.localCancel();
				}else{
					Wizard.this.cancel();
				}
			}});
		// Stays hidden until a page whose canCancel is true is shown.
		_cancel.setVisible(false);
		
		Composite spacer = new Composite(bottomArea, SWT.NONE);
		GridData spacerData = new GridData();
		// The spacer takes all spare width, pushing the spinner and navigation buttons to the
		// right edge.
		spacerData.grabExcessHorizontalSpace = true;
		spacerData.horizontalAlignment = SWT.FILL;
		spacer.setLayoutData(spacerData);
		
		_spinner = new Label(bottomArea, SWT.NONE);
		GridData spinnerLayoutData = new GridData();
		spinnerLayoutData.widthHint = 20;
    	spinnerLayoutData.verticalIndent = 5;
    	spinnerLayoutData.verticalAlignment = SWT.BEGINNING;
		_spinner.setLayoutData(spinnerLayoutData);
		_spinner.setVisible(false);

		_busyText = new Label(bottomArea, 0);
		GridData _busyTextlayoutData = new GridData();
		_busyTextlayoutData.verticalIndent = 5;
		_busyTextlayoutData.verticalAlignment = SWT.BEGINNING;
		_busyText.setLayoutData(_busyTextlayoutData);
		_busyText.setText(i18n.tr("Please wait.."));
    	_busyText.setVisible(false);
    	
		_previous = new Button(bottomArea, SWT.PUSH);
		GridData previousData = new GridData();
		previousData.widthHint = 110;
		previousData.verticalAlignment = SWT.BEGINNING;
		_previous.setLayoutData(previousData);		
		_previous.setText(i18n.tr("< Previous"));
		_previous.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				WizardPage current = _pages.get(_currentPageIndex);
				
				if(current.overridePrevious()){
					current.localPrevious();
				}else{
					Wizard.this.previous();
				}
			}
		});
				
		_next = new Button(bottomArea, SWT.PUSH);
		GridData nextData = new GridData();
		nextData.widthHint = 110;
		nextData.verticalAlignment = SWT.BEGINNING;
		_next.setLayoutData(nextData);		
		_next.setText(i18n.tr("Next >"));
		_next.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				WizardPage current = _pages.get(_currentPageIndex);
				
				if(current.overrideNext()){
					current.localNext();
				}else{
					Wizard.this.next();
				}
			}
		});
		
		// Pressing Enter triggers Next.
		_shell.setDefaultButton(_next);
	}
}
