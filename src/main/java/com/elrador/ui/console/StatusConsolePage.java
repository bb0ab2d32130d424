/*
 * Builds and drives the Transfer Status console page: a summary box with the overall status text,
 * a pause/resume button, an estimated completion time, upload and download speeds, and a list of
 * rows for files currently moving. Progress events from a SpeedProgressDispatcher arrive through a
 * ProgressListener, are matched to or turned into TransferEntry rows by getTransferEntry, and
 * their widget updates are handed to the UI thread with ZumoUI.asyncExec or syncExec. The
 * transfers list is shared between listener callbacks, UI runnables and a periodic cleanup task,
 * so it is a synchronized list whose lookup and cleanup loops hold its lock. Three periodic tasks
 * are built in constructWidget, scheduled with RunnableManager only when onOpen runs, and removed
 * again by onClose or dispose.
 */
package com.elrador.ui.console;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.whitelabel.ConsoleStatusPageConfig;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.io.ProgressListener;
import com.elrador.io.SpeedManager;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.swt.CustomProgressBar;
import com.elrador.swt.GroupComposite;
import com.elrador.swt.OrderedComposite;
import com.elrador.swt.OrderedContainer;
import com.elrador.swt.SafeListener;
import com.elrador.sync.SyncManager;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FormatHelper;
import com.elrador.util.SafeRunnable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class StatusConsolePage extends CentralConsolePage implements EventListener {
	
	/**
	 * Translator for every user-visible string on this page; tr with {0} substitutes the given
	 * argument into the message.
	 */
	protected static I18n i18n = I18nFactory.getI18n(StatusConsolePage.class, "com.elrador.i18n.Messages");
	
	private static final int HEADER_TEXT_FONT_SIZE = 10;
	
	private static final int LARGE_FONT_SIZE = 10;
	
	private static final int SMALL_FONT_SIZE = 8;
	
	private static final int DEFAULT_FONT_SIZE = 8;
	
	/**
	 * Colour names from the white-label page config, resolved to SWT colours through ui.getColor
	 * when the header and list backgrounds are painted.
	 */
	private static final String CURRENT_TRANSFER_HEADER_BACKGROUND_COLOR = ConsoleStatusPageConfig
			.getTransferHeaderBackgroundColor();
	
	private static final String CURRENT_TRANSFER_BORDER_COLOR = ConsoleStatusPageConfig.getTransferBorderColor();
	
	private static final String CURRENT_TRANSFER_BACKGROUND_COLOR = ConsoleStatusPageConfig
			.getTransferBackgroundColor();
	
	/**
	 * Height in pixels of the column header row, applied both to the header composite and to each
	 * header cell.
	 */
	private static final int CURRENT_TRANSFER_HEADER_HEIGHT = 25;
	
	/**
	 * The action width is also one of the gaps between the separator lines painted into the header
	 * and list backgrounds.
	 */
	private static final int CURRENT_TRANSFER_ACTION_COLUMN_WIDTH = 85;
	
	private static final int CURRENT_TRANSFER_SIZE_COLUMN_WIDTH = 75;
	
	private static final int CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH = 180;
	
	private static final int CURRENT_TRANSFER_PROGRESS_BAR_WIDTH = 140;
	
	/**
	 * Left indent in pixels applied to every header cell and every row cell.
	 */
	private static final int CURRENT_TRANSFER_COLUMN_INDENT = 10;
	
	/**
	 * Height of one transfer row; the list height is a multiple of this plus the spacer height.
	 */
	private static final int CURRENT_TRANSFER_ENTRY_HEIGHT = 23;
	
	private static final int CURRENT_TRANSFER_SPACER_HEIGHT = 35;
	
	private static final int CURRENT_TRANSFER_PROGRESS_BAR_HEIGHT = 12;

	/**
	 * Entry count above which getTransferEntry evicts the least recently updated rows before
	 * adding a new one.
	 */
	private static final int MAX_SIZE = 6;
	
	/**
	 * Milliseconds without an update after which the cleanup task disposes and drops a row, i.e.
	 * ten seconds.
	 */
	private static final int TRANSFER_ENTRY_TIMEOUT = 10000;
	
	protected Font headerTextFont;
	
	protected Font allStatusLargeFont;
		
	protected Font allStatusNormalFont;
	
	protected Font currentTransferHeaderFont;
	
	protected Font currentTransferDefaultFont;
	
	/**
	 * Rows currently shown, one per file and direction; made a synchronized list in the
	 * constructor, and the lookup and cleanup loops hold its monitor while iterating, as
	 * synchronized lists require.
	 */
	protected List<TransferEntry> transfers;
	
	/**
	 * Periodic tasks built in constructWidget; they are scheduled only between onOpen and onClose.
	 */
	protected List<RunnableInfo> runnables = new ArrayList<RunnableInfo>();
	
	protected OrderedContainer currentTransferList;
	
	protected Composite statusContainer;
	
	private Label numTransferred; 
	
	/**
	 * Mirrors the pause button: true once the user has paused transfers through it.
	 */
	protected boolean isPaused;
	
	/**
	 * Set by setProgress and cleared by setCompleted; a progress update queued on the UI thread is
	 * dropped if setCompleted ran in between.
	 */
	protected boolean isRunning;
	
	protected String lastOperation = "I";

	protected Label downloadSpeed;
	
	protected Label uploadSpeed;
	
	protected Label timeRemaining;
	
	/**
	 * Pairs a periodic task with its RunnableManager registration so the same task can be
	 * scheduled and unscheduled repeatedly as the page opens and closes.
	 */
	private class RunnableInfo {
		
		private SafeRunnable runnable;
		
		private long wait;
		
		private boolean isUI;
				
		/**
		 * Id handed back by RunnableManager, or -1 while not registered; only ids above zero count
		 * as registered.
		 */
		private long runnableId;
		
		public RunnableInfo(SafeRunnable runnable, long wait, boolean isUI) {
			this.runnable = runnable;
			this.runnableId = -1;
			this.wait = wait;
			this.isUI = isUI;
		}
		
		public boolean isRunning() {
			return runnableId > 0;
		}
		
		/**
		 * A second call while registered does nothing, so opening the page twice does not schedule
		 * the task twice.
		 */
		public void register() {
			if (!isRunning()) {
				runnableId = RunnableManager.getInstance().registerRunnable(runnable, wait, isUI);
			}
		}
		
		/**
		 * Resets the id to -1 so a later register call schedules the task again.
		 */
		public void unregister() {
			if (isRunning()) {
				RunnableManager.getInstance().unregisterRunnable(runnableId);
				runnableId = -1;
			}
		}
		
	}
	
	@Override
	public Control getContainer() {
		return statusContainer;
	}
	
	/**
	 * Starts the periodic speed, status and cleanup tasks while the page is shown.
	 */
	@Override
	public void onOpen() {
		for (RunnableInfo runnableInfo : runnables) {
			runnableInfo.register();
		}		
	}
	
	/**
	 * Stops the periodic tasks; the widgets and rows stay, so reopening resumes updates on the
	 * same list.
	 */
	@Override
	public void onClose() {
		for (RunnableInfo runnableInfo : runnables) {
			runnableInfo.unregister();
		}				
	}
	
	/**
	 * Unregisters the tasks before disposing the container so scheduled tasks stop touching these
	 * widgets; the tasks also check for disposal themselves.
	 */
	@Override
	public void dispose() {
		super.dispose();
		for (RunnableInfo runnableInfo : runnables) {
			runnableInfo.unregister();
		}				
		if (statusContainer != null && !statusContainer.isDisposed()) {
			statusContainer.dispose();
		}
		
		// Clearing drops the rows without disposing them one by one; their widgets are descendants
		// of the container disposed above.
		transfers.clear();
		runnables.clear();
	}
	
	/**
	 * Creates the fonts first because constructWidget assigns them to labels, then builds the
	 * widgets, and only then subscribes to upload progress, so progress events arrive after the
	 * list exists.
	 */
	public StatusConsolePage(ZumoUI ui, Composite parent) {
		super(ui);

		transfers = Collections.synchronizedList(new ArrayList<TransferEntry>());
		
		// Each font is handed to ui.registerResource right after creation.
		headerTextFont = new Font(this.ui.getDisplay(), "Verdana", 10, SWT.NORMAL);
		if (headerTextFont != null) {
			this.ui.registerResource(headerTextFont);
		}
		allStatusLargeFont = new Font(this.ui.getDisplay(), "Verdana", 10, SWT.BOLD);
		if (allStatusLargeFont != null) {
			this.ui.registerResource(allStatusLargeFont);
		}
		allStatusNormalFont = new Font(this.ui.getDisplay(), "Verdana", 8, SWT.NORMAL);
		if (allStatusNormalFont != null) {
			this.ui.registerResource(allStatusNormalFont);
		}		
		currentTransferHeaderFont = new Font(this.ui.getDisplay(), "Verdana", 8, SWT.NORMAL);
		if (currentTransferHeaderFont != null) {
			this.ui.registerResource(currentTransferHeaderFont);
		}
		currentTransferDefaultFont = new Font(this.ui.getDisplay(), "Verdana", 8, SWT.NORMAL);
		if (currentTransferDefaultFont != null) {
			this.ui.registerResource(currentTransferDefaultFont);
		}
		
		this.constructWidget(parent);
		// Only the upload progress dispatcher is subscribed here; registerDispatcher reads the
		// direction from the dispatcher itself.
		this.registerDispatcher(ServerAPI.getInstance().getUploadProgress());
	}
	
	/**
	 * Maps connect and disconnect events to setOffline; any other event is ignored.
	 */
	public void onApplicationEvent(Application.Event event) {
		switch (event) {
		case CONNECTED:
			setOffline(false);
			break;
		case DISCONNECTED:
			setOffline(true);
			break;
		}
	}

	public void setOffline(boolean isOffline){
	}

	/**
	 * Builds the page top to bottom: header button, the Transfer Summary group with status, pause
	 * button and completion estimate, the column header, the transfer list, the speed row and the
	 * settings hint. It also creates the three periodic tasks and ends with setCompleted so the
	 * labels start in the Paused or Ready state.
	 */
	protected void constructWidget(Composite parent) {	
		
		statusContainer = new Composite(parent, SWT.NONE);		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		statusContainer.setLayout(layout);		
		statusContainer.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
		// INHERIT_DEFAULT lets child widgets show this background instead of their own default.
		statusContainer.setBackgroundMode(SWT.INHERIT_DEFAULT);	
		
		generateHeader(statusContainer, 0);			
		addHeaderButton(i18n.tr("Transfer Status"));	

		Composite contentComposite = new Composite(statusContainer, SWT.NONE);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 1;
		compositeLayout.marginLeft = 10;
		compositeLayout.marginRight = 15;
		compositeLayout.marginTop = 10;
		contentComposite.setLayout(compositeLayout);
		GridData compositeGridData = new GridData();
		compositeGridData.grabExcessHorizontalSpace = true;
		compositeGridData.horizontalAlignment = GridData.FILL;	
		contentComposite.setLayoutData(compositeGridData);	
	
		final GroupComposite allStatus = new GroupComposite(contentComposite, SWT.NONE);
		GridLayout allStatusLayout = new GridLayout();
		allStatusLayout.numColumns = 1;
		allStatusLayout.marginHeight = 10;
		allStatusLayout.marginWidth = 15;
		allStatusLayout.verticalSpacing = 10;
		allStatus.setLayout(allStatusLayout);
		GridData allStatusGridData = new GridData();
		allStatusGridData.grabExcessHorizontalSpace = true;
		allStatusGridData.horizontalAlignment = GridData.FILL;
		allStatus.setLayoutData(allStatusGridData);		
		allStatus.setText(i18n.tr("Transfer Summary"));
		allStatus.setFont(headerTextFont);	
		allStatus.setForeground(ui.getColor(HEADER_TEXT_FONT_COLOR));
				
		final Composite progressContainer = new Composite(allStatus, SWT.NONE);
		GridLayout progressContainerLayout = new GridLayout();
		progressContainerLayout.numColumns = 2;
		progressContainerLayout.horizontalSpacing = 10;
		progressContainerLayout.marginWidth = 0;
		progressContainerLayout.marginHeight = 0;
		progressContainer.setLayout(progressContainerLayout);
		GridData progressContainerGridData = new GridData();
		progressContainerGridData.grabExcessHorizontalSpace = true;
		progressContainerGridData.horizontalAlignment = GridData.FILL;
		progressContainer.setLayoutData(progressContainerGridData);
				
		// Holds the overall status text; setProgress and setCompleted rewrite it.
		numTransferred = new Label(progressContainer,  SWT.NONE);
		GridData numTransferredGridData = new GridData();
		numTransferredGridData.grabExcessHorizontalSpace = true;
		numTransferredGridData.horizontalAlignment = GridData.FILL;
		numTransferred.setLayoutData(numTransferredGridData);
		numTransferred.setFont(allStatusLargeFont);	
		
		final Button pauseButton = new Button(progressContainer, SWT.NONE);
		GridData buttonGridData = new GridData();
		buttonGridData.verticalAlignment = SWT.CENTER;
		buttonGridData.widthHint = 100;
		pauseButton.setLayoutData(buttonGridData);
		pauseButton.setText(i18n.tr("Pause"));
		// Asks SyncManager for the opposite of the current pause state, relabels the button to
		// offer the reverse action, then flips isPaused; e.g. while running (isPaused false) a
		// click pauses transfers and the button shows Resume.
		pauseButton.addListener(SWT.Selection, new SafeListener() {
			public void safeHandleEvent(Event event) {
				SyncManager.getInstance().setPauseTransfer(!isPaused);				
				if (isPaused) {
					pauseButton.setText(i18n.tr("Pause"));
				} else {
					pauseButton.setText(i18n.tr("Resume"));
				}
				isPaused = !isPaused;
				progressContainer.layout(true, true);
			}
		});
		
		timeRemaining = new Label(allStatus, SWT.NONE);
		timeRemaining.setText(i18n.tr("Estimated Completion: Done"));
		timeRemaining.setFont(allStatusNormalFont);		
			
		// Update RemoteFile upload/download status every 2s.
		final SafeRunnable updateSpeedTask = new SafeRunnable() {
			// Refreshes the speed labels; it returns early once the display or the summary group
			// is disposed, since the task can still fire after the page is torn down.
			public void safeRun() {
				if (ui.getDisplay() == null || ui.getDisplay().isDisposed() 
						|| allStatus == null || allStatus.isDisposed()) {
					return;
				}		
				updateSpeed();
			}
		};						
		// Only queued here; onOpen registers it with a 2000 ms period and the UI flag set.
		runnables.add(new RunnableInfo(updateSpeedTask, 2000l, true));			

		// Update sync status every 2s.
		final SafeRunnable updateStatusTask = new SafeRunnable() {
			// Asks SyncManager to update its status every 2 seconds, behind the same disposal
			// guard as the speed task.
			public void safeRun() {
				if (ui.getDisplay() == null || ui.getDisplay().isDisposed() 
						|| allStatus == null || allStatus.isDisposed()) {
					return;
				}		
				SyncManager.getInstance().updateStatus(true);
			}
		};						
		runnables.add(new RunnableInfo(updateStatusTask, 2000l, true));			
		
		Label spacer = new Label(contentComposite, SWT.NONE);
		GridData spacerGridData = new GridData();
		spacerGridData.heightHint = 20;
		spacer.setLayoutData(spacerGridData);		

		// Transfer list block: a four-column header row above the row container, stacked with no
		// spacing so they meet edge to edge.
		final Composite transferListContainer = new Composite(allStatus, SWT.NONE);
		GridLayout transferListContainerLayout = new GridLayout();
		transferListContainerLayout.numColumns = 1;
		transferListContainerLayout.marginHeight = 0;
		transferListContainerLayout.marginWidth = 0;
		transferListContainerLayout.horizontalSpacing = 0;
		transferListContainerLayout.verticalSpacing = 0;
		transferListContainer.setLayout(transferListContainerLayout);
		GridData transferListContainerData = new GridData();
		transferListContainerData.grabExcessHorizontalSpace = true;
		transferListContainerData.horizontalAlignment = GridData.FILL;
		transferListContainer.setLayoutData(transferListContainerData);
			
		// The Header		
		final Composite currentTransferHeader = new Composite(transferListContainer, SWT.NONE);
		// Four columns matching each row: file name (takes the spare width), action, size and
		// progress.
		GridLayout headerLayout = new GridLayout();
		headerLayout.numColumns = 4;
		headerLayout.marginHeight = 0;
		headerLayout.marginWidth = 0;
		headerLayout.horizontalSpacing = 0;	
		currentTransferHeader.setLayout(headerLayout);
		GridData headerGridData = new GridData();
		headerGridData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
		headerGridData.grabExcessHorizontalSpace = true;
		headerGridData.horizontalAlignment = GridData.FILL;
		currentTransferHeader.setLayoutData(headerGridData);		
		
		// Repaints the header background as an image on every resize so the rounded frame and
		// separator lines follow the new width.
		currentTransferHeader.addListener(SWT.Resize, new SafeListener(){

			@Override
			public void safeHandleEvent(Event event) {
				Rectangle clientArea = currentTransferHeader.getClientArea();
				
				// Math.max(1, ...) keeps the image at least 1x1, since an SWT image cannot be
				// created with a zero size while the widget is still unsized.
				Image backgroundImage = new Image(ui.getDisplay(), Math.max(1,
						clientArea.width), Math.max(1, clientArea.height));
				GC backgroundImageGC = new GC(backgroundImage);
				
				backgroundImageGC.setForeground(ui.getColor(CURRENT_TRANSFER_BORDER_COLOR));
				backgroundImageGC.setBackground(ui.getColor(CURRENT_TRANSFER_HEADER_BACKGROUND_COLOR));
				backgroundImageGC.fillRoundRectangle(clientArea.x, clientArea.y, 
						clientArea.width - 1, clientArea.height, 2, 2);			
				backgroundImageGC.drawRoundRectangle(clientArea.x, clientArea.y, 
						clientArea.width - 1, clientArea.height, 2, 2);
				// A line along the bottom edge separates the header from the list below it.
				backgroundImageGC.drawLine(clientArea.x, clientArea.height - 1, clientArea.width, clientArea.height - 1);
				// Column separators, from the right edge leftwards
				int startX = clientArea.width;
				// Separators are placed from the right edge leftwards: for a client width of 600
				// the lines land at x = 410, 325 and 230.
				startX = startX - 190;
				backgroundImageGC.drawLine(startX, clientArea.y, startX, clientArea.height);
				startX = startX - CURRENT_TRANSFER_ACTION_COLUMN_WIDTH;
				backgroundImageGC.drawLine(startX, clientArea.y, startX, clientArea.height);				
				startX = startX - 95;
				backgroundImageGC.drawLine(startX, clientArea.y, startX, clientArea.height);	
				backgroundImageGC.dispose();
			
				// The new image is set before the previous one, kept in the widget's data slot, is
				// disposed, so the widget never shows a disposed image; the data slot then records
				// the new image for the next resize or the dispose listener.
				currentTransferHeader.setBackgroundImage(backgroundImage);
				Image   old  =   (Image  )currentTransferHeader.getData();
		        if  (old  !=  null  &&  !old.isDisposed())  {
		        	old.dispose();
		        }
		    currentTransferHeader.setData(backgroundImage);

			}
			
		});

		// Frees the last background image when the header is disposed, since SWT images are not
		// released along with the widget that shows them.
		currentTransferHeader.addListener(SWT.Dispose, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Image   old  =   (Image  )currentTransferHeader.getData();
		        if  (old  !=  null  &&  !old.isDisposed())  {
		        	old.dispose();
		        }
			}
			
		});
		
		// The four header cells use the same widths and indent as the row cells in
		// TransferEntry.constructWidget, so both must change together.
		final Composite fileNameHeader = new Composite(currentTransferHeader, SWT.NONE);
		fileNameHeader.setLayout(new RowLayout());
		GridData fileNameHeaderGridData = new GridData();
		fileNameHeaderGridData.grabExcessHorizontalSpace = true;
		fileNameHeaderGridData.horizontalAlignment = GridData.FILL;		
		fileNameHeaderGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
		fileNameHeaderGridData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;	
		fileNameHeaderGridData.verticalAlignment = GridData.CENTER;
		fileNameHeader.setLayoutData(fileNameHeaderGridData);		
		Label fileNameLabel = new Label(fileNameHeader, SWT.NONE);
		fileNameLabel.setText(i18n.tr("File Name"));
		fileNameLabel.setFont(currentTransferHeaderFont);

		Composite actionHeader = new Composite(currentTransferHeader, SWT.NONE);
		actionHeader.setLayout(new RowLayout());
		GridData actionHeaderGridData = new GridData();
		actionHeaderGridData.widthHint = CURRENT_TRANSFER_ACTION_COLUMN_WIDTH;
		actionHeaderGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
		actionHeaderGridData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
		actionHeaderGridData.verticalAlignment = GridData.CENTER;
		actionHeader.setLayoutData(actionHeaderGridData);
		Label actionLabel = new Label(actionHeader, SWT.NONE);
		actionLabel.setText(i18n.tr("Action"));
		actionLabel.setFont(currentTransferHeaderFont);
		
		Composite sizeHeader = new Composite(currentTransferHeader, SWT.NONE);
		sizeHeader.setLayout(new RowLayout());
		GridData sizeHeaderGridData = new GridData();
		sizeHeaderGridData.widthHint = CURRENT_TRANSFER_SIZE_COLUMN_WIDTH;
		sizeHeaderGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
		sizeHeaderGridData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
		sizeHeaderGridData.verticalAlignment = GridData.CENTER;
		sizeHeader.setLayoutData(sizeHeaderGridData);
		Label sizeLabel = new Label(sizeHeader, SWT.NONE);
		sizeLabel.setText(i18n.tr("Size"));
		sizeLabel.setFont(currentTransferHeaderFont);

		Composite progressHeader = new Composite(currentTransferHeader, SWT.NONE);
		progressHeader.setLayout(new RowLayout());
		GridData progressHeaderGridData = new GridData();
		progressHeaderGridData.widthHint = CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH;
		progressHeaderGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
		progressHeaderGridData.heightHint = CURRENT_TRANSFER_HEADER_HEIGHT;
		progressHeaderGridData.verticalAlignment = GridData.CENTER;
		progressHeader.setLayoutData(progressHeaderGridData);
		Label progressLabel = new Label(progressHeader, SWT.NONE);
		progressLabel.setText(i18n.tr("Progress"));
		progressLabel.setFont(currentTransferHeaderFont);		
							
		// The list is sized to show this many entries.		
		int maxNumTransfers = StreamerManager.NUM_THREADS + 4;		
							
		currentTransferList = new OrderedContainer(transferListContainer,  SWT.NONE);
		GridLayout currentLayout = new GridLayout();
		currentLayout.marginHeight = 0;
		currentLayout.marginWidth = 0;
		currentLayout.verticalSpacing = 0;
		currentLayout.numColumns = 1;
		currentTransferList.setLayout(currentLayout);
		GridData currentGridData = new GridData();
		currentGridData.grabExcessHorizontalSpace = true;
		currentGridData.horizontalAlignment = GridData.FILL;
		// Tall enough for maxNumTransfers rows plus the spacer; e.g. with NUM_THREADS of 2 it is 6
		// * 23 + 35 = 173 pixels.
		currentGridData.heightHint = maxNumTransfers * CURRENT_TRANSFER_ENTRY_HEIGHT + CURRENT_TRANSFER_SPACER_HEIGHT;
		currentTransferList.setLayoutData(currentGridData);
		
		// Set the background color for the currentTransferList
		currentTransferList.setBackground(ui.getColor(CURRENT_TRANSFER_BACKGROUND_COLOR));
		
		// The Container		
		currentTransferList.setComparator(new Comparator<Object>() {
			// Compares the Calendar sort data in reverse, so a row created later sorts ahead of an
			// earlier one.
			public int compare(Object arg0, Object arg1) {
				Calendar thisDate = (Calendar)arg0;
				Calendar thatDate = (Calendar)arg1;
				return thatDate.compareTo(thisDate);			
			}
		});	
		
		// Same resize painting as the header, with the list background colour and the same
		// separator offsets so the column lines continue down the list.
		currentTransferList.addListener(SWT.Resize, new SafeListener(){

			@Override
			public void safeHandleEvent(Event event) {
				Rectangle clientArea = currentTransferList.getClientArea();
				
				Image backgroundImage = new Image(ui.getDisplay(), Math.max(1,
						clientArea.width), Math.max(1, clientArea.height));
				GC backgroundImageGC = new GC(backgroundImage);
				
				backgroundImageGC.setForeground(ui.getColor(CURRENT_TRANSFER_BORDER_COLOR));
				backgroundImageGC.setBackground(ui.getColor(CURRENT_TRANSFER_BACKGROUND_COLOR));
				backgroundImageGC.fillRoundRectangle(clientArea.x, clientArea.y, 
						clientArea.width, clientArea.height, 2, 2);	
					
				// The frame starts 4 pixels above the client area and is 3 pixels taller, so its
				// top edge falls outside the image and only its sides and bottom show.
				backgroundImageGC.drawRoundRectangle(clientArea.x, clientArea.y - 4, 
						clientArea.width - 1, clientArea.height + 3, 2, 2);
				// Column separators, from the right edge leftwards
				int startX = clientArea.width;
				startX = startX - 190;
				backgroundImageGC.drawLine(startX, clientArea.y, startX, clientArea.height);
				startX = startX - CURRENT_TRANSFER_ACTION_COLUMN_WIDTH;
				backgroundImageGC.drawLine(startX, clientArea.y, startX, clientArea.height);				
				startX = startX - 95;
				backgroundImageGC.drawLine(startX, clientArea.y, startX, clientArea.height);	
				backgroundImageGC.dispose();
				
				currentTransferList.setBackgroundImage(backgroundImage);
				Image   old  =   (Image  )currentTransferList.getData();
		        if  (old  !=  null  &&  !old.isDisposed())  {
		        	old.dispose();
		        }
		        currentTransferList.setData(backgroundImage);

			}
			
		});
		
		// Frees the last list background image on dispose, as for the header.
		currentTransferList.addListener(SWT.Dispose, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Image   old  =   (Image  )currentTransferList.getData();
		        if  (old  !=  null  &&  !old.isDisposed())  {
		        	old.dispose();
		        }
			}
			
		});
		
		// Disposes rows whose lastUpdated is more than TRANSFER_ENTRY_TIMEOUT old; e.g. a row last
		// updated at t = 5000 ms is dropped by the first run after t = 15000 ms.
		final SafeRunnable cleanupTask = new SafeRunnable() {
			public void safeRun() {
				if (ui.getDisplay() == null || ui.getDisplay().isDisposed() 
						|| allStatus == null || allStatus.isDisposed()) {
					return;
				}	
				
				synchronized (transfers) {
					// Rows are collected first and removed after the loop, because removing from
					// the list while iterating it would throw ConcurrentModificationException.
					ArrayList<TransferEntry> oldTransfers = new ArrayList<TransferEntry>();
					for (TransferEntry te : transfers) {
						if (te.getLastUpdated() + TRANSFER_ENTRY_TIMEOUT < System.currentTimeMillis()) {	
							oldTransfers.add(te);
							te.dispose();		
						}
					}
					for (TransferEntry te : oldTransfers) {
						transfers.remove(te);	
					}
				}
			}
		};								
		// Runs every 1000 ms with the UI flag set, since it disposes widgets.
		runnables.add(new RunnableInfo(cleanupTask, 1000l, true));		
				
		// speed stats		
		Composite speedContainer = new Composite(allStatus, SWT.NONE);
		GridLayout speedLayout = new GridLayout();
		speedLayout.numColumns = 4;
		speedLayout.marginWidth = 0;
		speedLayout.marginHeight = 0;
		speedContainer.setLayout(speedLayout);
		GridData speedGridData = new GridData();
		speedGridData.grabExcessHorizontalSpace = true;
		speedGridData.horizontalAlignment = GridData.FILL;	
		speedContainer.setLayoutData(speedGridData);
		
		Label uploadLabel = new Label(speedContainer, SWT.NONE);
		uploadLabel.setImage(ui.getImage("status/upload.png"));
		
		// uploadSpeed and downloadSpeed start as Idle and are rewritten by updateSpeed.
		uploadSpeed = new Label(speedContainer, SWT.NONE);
		GridData uploadSpeedGridData = new GridData();
		uploadSpeedGridData.widthHint = 145;
		uploadSpeed.setLayoutData(uploadSpeedGridData);
		uploadSpeed.setText(i18n.tr("Upload: Idle"));
		uploadSpeed.setFont(allStatusNormalFont);

		Label downloadLabel = new Label(speedContainer, SWT.NONE);
		GridData downloadLabelGridData = new GridData();
		downloadLabelGridData.verticalIndent = 2;
		downloadLabel.setLayoutData(downloadLabelGridData);
		downloadLabel.setImage(ui.getImage("status/download.png"));

		downloadSpeed = new Label(speedContainer, SWT.NONE);
		GridData downloadSpeedGridData = new GridData();
		downloadSpeedGridData.widthHint = 145;
		downloadSpeed.setLayoutData(downloadSpeedGridData);
		downloadSpeed.setText(i18n.tr("Download: Idle"));
		downloadSpeed.setFont(allStatusNormalFont);

		Label settingsLabel = new Label(contentComposite, SWT.NONE);		
		GridData settingsLabelGridData = new GridData();
		settingsLabelGridData.grabExcessHorizontalSpace = true;
		settingsLabelGridData.horizontalAlignment = GridData.FILL;
		settingsLabel.setLayoutData(settingsLabelGridData);
		settingsLabel.setFont(allStatusNormalFont);
		settingsLabel.setText(i18n.tr("To change transfer speed, please go to settings."));

		// Puts the status label into Paused or Ready and the estimate into Done before any
		// progress arrives.
		setCompleted();
	}
	
	/**
	 * Can be called from any thread: it sets isRunning at once and queues the label updates on the
	 * UI thread. time is in seconds: -1 shows Calculating..., 0 shows Done, and any other value is
	 * multiplied by 1000 and formatted by FormatHelper.timeString.
	 */
	public void setProgress(final String status, final long curBytes, final long totalBytes, final long time) {	  			
		this.isRunning = true;
		
		ZumoUI.asyncExec(new SafeRunnable() {
			public void safeRun() {		
				// Skips the update if setCompleted ran after this call was queued, so stale
				// progress text cannot overwrite the completed state.
				if (!isRunning || ui.getDisplay() == null || ui.getDisplay().isDisposed() 
						|| numTransferred == null || numTransferred.isDisposed()) {
					return;
				}
	    			    		    	
		    	numTransferred.setText(status);
		    	
		    	String timeText = "";
		    	if (time == -1) {
		    		timeText = i18n.tr("Calculating...");
		    	} else if (time == 0) {
		    		timeText = i18n.tr("Done");
		    	} else {
		    		timeText = FormatHelper.timeString(time*1000, 13, 1);
		    	}
		    	timeRemaining.setText(i18n.tr("Estimated Completion: ") + timeText);
		    	// Relayout because the estimate text changes length.
		    	timeRemaining.getParent().layout();					    			    	
			}
		});		
	}	
	
	/**
	 * Clears isRunning immediately, which also silences any setProgress update still queued, then
	 * on the UI thread shows Paused when SyncManager reports transfers paused or finished,
	 * otherwise Ready.
	 */
	public void setCompleted() {
	  this.isRunning = false;
	  
	  ZumoUI.asyncExec(new SafeRunnable() {
		  public void safeRun() {
			  if (ui.getDisplay() == null || ui.getDisplay().isDisposed() 
					  || numTransferred == null || numTransferred.isDisposed()) {
		       	return;
			  }
			   
			  String state = SyncManager.getInstance().isTransferPausedOrFinished() ? 
					  i18n.tr("Paused") : i18n.tr("Ready");
			  numTransferred.setText(state);
			  timeRemaining.setText(i18n.tr("Estimated Completion: ") +
			 										i18n.tr("Done"));
			  timeRemaining.getParent().layout();
		  }
	  });	
	}
			
	/**
	 * Reads the current speeds from SpeedManager and writes them into the labels; it touches
	 * widgets, and the speed task that calls it is registered with the UI flag set.
	 */
	public void updateSpeed() {
		long bytesDown = SpeedManager.currentDownloadSpeed();
		long bytesUp = SpeedManager.currentUploadSpeed();

		// Speeds under 1024 bytes per second show as Idle; e.g. 512 shows Download: Idle, while
		// 2048 shows the size from UIHelper.readableBytes followed by /sec.
		String downloadString = i18n.tr("Download: ") + ((bytesDown < 1024) ? i18n.tr("Idle")
				: i18n.tr("{0}/sec", UIHelper.readableBytes(bytesDown, 0, true)));
		String uploadString = i18n.tr("Upload: ") + ((bytesUp < 1024) ? i18n.tr("Idle")
				: i18n.tr("{0}/sec", UIHelper.readableBytes(bytesUp, 0, true)));

		// Labels are reset only when their text differs, avoiding a redraw every two seconds while
		// the speed is steady.
		if (!downloadSpeed.getText().equals(downloadString)) {
			downloadSpeed.setText(downloadString);
		}
		if (!uploadSpeed.getText().equals(uploadString)) {
			uploadSpeed.setText(uploadString);
		}
		uploadSpeed.getParent().layout();
		return;		
	}	
	
	/**
	 * Subscribes to one dispatcher; every event goes through getTransferEntry with the
	 * dispatcher's own direction, so each file gets one row per direction.
	 */
	public void registerDispatcher(final SpeedProgressDispatcher pd) {
			
		final boolean download = pd.getDownload();
				
		pd.addProgressListener(new ProgressListener() {		
			// A new current file gets its row if it has none; getTransferEntry also completes any
			// older row of this dispatcher.
			public void currentFileChanged(final RemoteFile file) {				
			  getTransferEntry(pd, file, download);
			}
			
			// Looks up without creating, so a completion for a file with no row, for instance one
			// already evicted or cleaned up, does nothing.
			public void progressComplete(RemoteFile file) {		
				final TransferEntry te = getTransferEntry(pd, file, download, false);
				
				// If transferEntry is null, the transfer might be no longer active.
				if (te == null) {
					return; 
				}
												
				// Completion disposes widgets, so it is queued on the UI thread.
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {						
						te.complete();
					}
				});
			}
			
			public void progressUpdate(RemoteFile file, final long complete, final long total) {		
				// Updates create the row when needed, so progress for a file whose change event
				// had no row still appears.
				final TransferEntry te = getTransferEntry(pd, file, download);
				
				// If transferEntry is null, the transfer might be no longer active.
				if (te == null) {
					return; 
				}
						
				// The captured values are applied on the UI thread; update stamps lastUpdated and
				// completes the row once complete reaches total.
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						te.update(complete, total);
					}
				});
			}
		});		
	}

	/**
	 * Shorthand for the lookup that creates a row when none exists.
	 */
	protected synchronized TransferEntry getTransferEntry(final SpeedProgressDispatcher pd, final RemoteFile file, boolean download) {
		return getTransferEntry(pd, file, download, true);
	}
	
	/**
	 * Returns the row for this file and direction, or null when none exists and createNew is false
	 * or an exception is thrown. Matching uses RemoteFile.equals plus the download flag, under the
	 * list's lock. A new row is built inside ZumoUI.syncExec because it creates widgets; the
	 * method is synchronized so two callbacks cannot both miss and both create a row for the same
	 * file.
	 */
	protected synchronized TransferEntry getTransferEntry(final SpeedProgressDispatcher pd, final RemoteFile file, final boolean download, boolean createNew) {
		// Single-element array lets the anonymous runnable hand back the new entry, since locals
		// captured by inner classes must be final.
		final TransferEntry[] result = new TransferEntry[1];
		
		try {
			synchronized (transfers) {
				// If the file and download type matches, just return that.
				for (Iterator<TransferEntry> te = transfers.iterator(); te.hasNext();) {
					TransferEntry t = te.next();
					if (t.getFile().equals(file) && t.getDownload() == download) {					
						result[0] = t;
						break;				
					}
				}
			}
					
			// If null, create a new one.
			if (createNew && result[0] == null) {			
								
				// syncExec waits for the runnable to finish, so result[0] is filled before the
				// method returns.
				ZumoUI.syncExec(new SafeRunnable() {
					public void safeRun() {
						
						// If this pd already has an entry, complete it.
						List<TransferEntry> deleteList = new ArrayList<TransferEntry>();
						// Rows still owned by this dispatcher are completed first, so each
						// dispatcher keeps at most one row; completing removes from transfers, so
						// they are gathered in a separate list before completing.
						for (TransferEntry te : transfers) {
							if (te.getDispatcher().equals(pd)) {
								deleteList.add(te);							
							}		
						}
						
						for (TransferEntry te : deleteList) {
							te.complete();
						}
						
						// While the list is too big, remove the least recently updated entry.
						while (transfers.size() > MAX_SIZE) {
							// Evicts the row with the smallest lastUpdated, one per pass; complete
							// removes it from transfers, which is what ends the loop. The loop
							// stops at MAX_SIZE rows or fewer, so after the add the list holds at
							// most MAX_SIZE + 1, e.g. 7 rows.
							TransferEntry oldest = null;
							for (TransferEntry te : transfers) {
								if (oldest == null || oldest.getLastUpdated() > te.getLastUpdated()) {
									oldest = te;
								} 
							}
							oldest.complete();
						}
									
						result[0] = new TransferEntry(pd, file, download);											
						transfers.add(result[0]);
					}
				});					
			}		
		} catch (Exception e) {				
			// The failure is logged and the method returns whatever result[0] holds at that point,
			// possibly null.
			log.error("Failed to get transfer entry for RemoteFile: " + file + ", download: " + download,e);
		}
		
		return result[0];
	}
	
	/**
	 * One row of the transfer list for a file and direction, owning its widgets and the time of
	 * its last progress update.
	 */
	private class TransferEntry {
		private OrderedComposite currentTransferEntry;
		private RemoteFile file;
		private boolean download;	
		private Label progressText;
		private CustomProgressBar progressBar;
		private Composite progress;	
		private long lastUpdated;
		/**
		 * Dispatcher that created the row, used to complete this row when the same dispatcher
		 * moves on to another file.
		 */
		private SpeedProgressDispatcher pd;
		
		/**
		 * 
		 * @param pd
		 * @param file
		 * @param download
		 */
		public TransferEntry(SpeedProgressDispatcher pd, RemoteFile file, boolean download) {
			this.pd = pd;
			this.file = file;
			this.download = download;
			constructWidget();
			
			// Stamped after the widgets are built, so a new row counts as fresh for cleanup and
			// eviction.
			lastUpdated = System.currentTimeMillis();
		}
		
		public SpeedProgressDispatcher getDispatcher() {
			return pd;
		}
		
		public RemoteFile getFile() {
			return file;
		}
		
		public boolean getDownload() {
			return download;
		}	
		
		public long getLastUpdated() {
			return lastUpdated;
		}
		
		/**
		 * Disposes the row's widgets and relayouts the list so the remaining rows close the gap;
		 * it does not remove the row from transfers, which callers do separately.
		 */
		public void dispose() {
			if (!currentTransferEntry.isDisposed()) {
				currentTransferEntry.dispose();
			}
			currentTransferList.layout(true, true);
		}
		
		/**
		 * Builds four cells matching the header columns and widths; it creates widgets, so it runs
		 * on the UI thread.
		 */
		public void constructWidget() {
			currentTransferEntry = new OrderedComposite(currentTransferList, SWT.NONE);
					
			GridLayout entryLayout = new GridLayout();
			entryLayout.numColumns = 4;
			entryLayout.marginHeight = 0;
			entryLayout.marginWidth = 0;
			entryLayout.horizontalSpacing = 0;
			currentTransferEntry.setLayout(entryLayout);
			GridData entryGridData = new GridData();
			entryGridData.grabExcessHorizontalSpace = true;
			entryGridData.horizontalAlignment = GridData.FILL;
			
			currentTransferEntry.setLayoutData(entryGridData);
			
			currentTransferEntry.setRedraw(true);
						
			// Creation time is the sort key the list comparator orders by.
			currentTransferEntry.setSortData(Calendar.getInstance());
						
			Composite fileNameEntry = new Composite(currentTransferEntry, SWT.NONE);
			RowLayout fileNameEntryLayout = new RowLayout();
			fileNameEntryLayout.wrap = false;
			fileNameEntry.setLayout(fileNameEntryLayout);
			GridData fileNameEntryGridData = new GridData();
			fileNameEntryGridData.grabExcessHorizontalSpace = true;
			fileNameEntryGridData.horizontalAlignment = GridData.FILL;
			fileNameEntryGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
			fileNameEntryGridData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
			fileNameEntryGridData.verticalAlignment = GridData.CENTER;
			fileNameEntry.setLayoutData(fileNameEntryGridData);
					
			Label fileIconLabel = new Label(fileNameEntry, SWT.NONE);
			Link fileNameLabel = new Link(fileNameEntry, SWT.NONE);
			fileNameLabel.setFont(currentTransferDefaultFont);
			
			String fileName = file.getName();
			
			fileIconLabel.setImage(ui.getFileIcon(fileName));
			// The name is wrapped in an anchor so the Link shows it as clickable; selecting it
			// reveals the file through NativeHelper.
			fileNameLabel.setText("<a>" + fileName + "</a>");
			fileNameLabel.addListener(SWT.Selection, new SafeListener() {
				public void safeHandleEvent(Event event) {
					NativeHelper.revealFile(file);
				}			
			});								
			
			Composite actionEntry = new Composite(currentTransferEntry, SWT.NONE);	
			actionEntry.setLayout(new RowLayout());
			GridData actionEntryGridData = new GridData();
			actionEntryGridData.widthHint = CURRENT_TRANSFER_ACTION_COLUMN_WIDTH;
			actionEntryGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
			actionEntryGridData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
			actionEntryGridData.verticalAlignment = GridData.CENTER;
			actionEntry.setLayoutData(actionEntryGridData);				
				
			Label actionEntryLabel = new Label(actionEntry, SWT.NONE);	
			actionEntryLabel.setFont(currentTransferDefaultFont);
			actionEntryLabel.setText(download ? i18n.tr("Receiving") : i18n.tr("Uploading"));			
					
			Composite sizeEntry = new Composite(currentTransferEntry, SWT.NONE);
			sizeEntry.setLayout(new RowLayout());
			GridData sizeEntryGridData = new GridData();
			sizeEntryGridData.widthHint = CURRENT_TRANSFER_SIZE_COLUMN_WIDTH;
			sizeEntryGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
			sizeEntryGridData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
			sizeEntryGridData.verticalAlignment = GridData.CENTER;
			sizeEntry.setLayoutData(sizeEntryGridData);			
					
			Label sizeEntryLabel = new Label(sizeEntry, SWT.NONE);
			sizeEntryLabel.setFont(currentTransferDefaultFont);
			// Shows the size from getLatestSize once, at creation; later updates do not change it.
			sizeEntryLabel.setText(UIHelper.readableBytes(file.getLatestSize(), 1, true));			
									
			progress = new Composite(currentTransferEntry, SWT.NONE);
			GridLayout progressLayout = new GridLayout();
			progressLayout.numColumns = 2;
			progressLayout.marginHeight = 5;
			progressLayout.marginWidth = 0;
			progress.setLayout(progressLayout);
			GridData progressGridData = new GridData();
			progressGridData.widthHint = CURRENT_TRANSFER_PROGRESS_COLUMN_WIDTH;	
			progressGridData.horizontalIndent = CURRENT_TRANSFER_COLUMN_INDENT;
			progressGridData.heightHint = CURRENT_TRANSFER_ENTRY_HEIGHT;
			progressGridData.verticalAlignment = GridData.CENTER;
			progress.setLayoutData(progressGridData);
					
			progressBar = new CustomProgressBar(progress, SWT.NONE);
			GridData progressBarGridData = new GridData();
			progressBarGridData.widthHint = CURRENT_TRANSFER_PROGRESS_BAR_WIDTH;	
			progressBarGridData.heightHint = CURRENT_TRANSFER_PROGRESS_BAR_HEIGHT; 	
			progressBar.setLayoutData(progressBarGridData);
				
			// The bar runs from 0 to 100, one step per percent, and the text starts at 0 formatted
			// as a percent in the default locale.
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
			progressBar.setSelection(0);
					
			progressText = new Label(progress, SWT.NONE);
			progressText.setFont(currentTransferDefaultFont);
			String completed = NumberFormat.getPercentInstance().format(0l); 
			progressText.setText(completed);
			
			currentTransferList.layout(true, true);
		}
		
		/**
		 * Disposes the widgets and then removes the row from transfers; used by completion,
		 * eviction and replacement, and a repeated call finds the widgets already disposed.
		 */
		public void complete() {
			dispose();	
			transfers.remove(this);	
		}
		  
		/**
		 * Updates the progress for this transfer entry
		 * @param finished
		 * @param total
		 */
		public void update(long finished, long total) {
			// lastUpdated is stamped before the disposal check, so even an update for a disposed
			// row refreshes its timestamp.
			this.lastUpdated = System.currentTimeMillis();
					
			if (ui.getDisplay() == null || ui.getDisplay().isDisposed()
		    		  || currentTransferEntry == null || currentTransferEntry.isDisposed()) {
		      return;
		    }		    		  
		 			  
		     // Fraction clamped to 0..1, with a total of 0 treated as fully done; e.g. 512 of 2048
		     // gives 0.25, shown as 25% in a typical locale and as bar position 25.
		     double percent = Math.min(1.0, Math.max(0, total == 0 ? 1.0 : ((double)finished) / (double)total));
		     String completed = NumberFormat.getPercentInstance().format(percent); 
		    			     	
		     if (!progressText.getText().equals(completed)) {
		      progressText.setText(completed);
		      progress.layout(true, true); 
		     }
		     	
		     // The actual value is between 0 and 100 inclusive
		     int doublePosition = (int)(percent*100);
		     if (progressBar.getSelection() != doublePosition) {
		    	 progressBar.setSelection(doublePosition);
		     }
		     
		     currentTransferList.layout(true, true);
		     // Reaching total ends the row right away, including when total is 0, instead of
		     // waiting for the cleanup timeout.
		     if (finished >= total) {
		    	 complete();
		     }
		}
	}	
}
