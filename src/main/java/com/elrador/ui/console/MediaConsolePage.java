/*
 * Builds the console page for choosing linked media folders. It has a header with one title
 * button, the folder selector filling the middle, a separator, and a bottom bar with Add Folder,
 * Scan For Content, a busy spinner and Apply. The constructor sets mediaSelector before
 * constructWidget, which reads it. Scan and Apply both disable buttons while they run and
 * re-enable them from callbacks passed to ZumoUI. Apply does its work on a separate thread and
 * animates the spinner until it ends; it starts disabled and is enabled by the selector's change
 * callback.
 */
package com.elrador.ui.console;

import com.elrador.app.RunnableManager;
import com.elrador.exceptions.MediaException;
import com.elrador.media.MediaScannerInfo;
import com.elrador.media.ui.MediaSelector;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.programs.MediaProgram;
import com.elrador.swt.SafeListener;
import com.elrador.ui.UpgradeDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MediaConsolePage extends CentralConsolePage {
	protected static I18n i18n = I18nFactory.getI18n(MediaConsolePage.class, "com.elrador.i18n.Messages");

	protected Composite mediaContainer;
	protected Label spinner;
	/**
	 * Zero means no spinner animation is registered; otherwise this holds the ID RunnableManager
	 * returned for it.
	 */
	protected long currentSpinnerID;
	
	protected Button add;
	protected Button scan;
	protected Button update;
	
	protected Shell shell;
	protected MediaSelector mediaSelector;

	public MediaConsolePage(ZumoUI ui, Composite parent, Shell shell) {
		super(ui);
		
		mediaSelector = new MediaSelector(ui, shell);
		this.shell = shell;
		
		currentSpinnerID = 0;
		constructWidget(parent);
	}
	
	@Override
	public Control getContainer() {
		return mediaContainer;
	}
	
	/**
	 * Cancels any running scan before disposing the selector, then disposes the page's widget tree
	 * unless it is already gone.
	 */
	@Override
	public void dispose() {
		super.dispose();
		mediaSelector.cancelScan();
		mediaSelector.dispose();
		if (mediaContainer != null && !mediaContainer.isDisposed()) mediaContainer.dispose();
	}
	
	@Override
	public void onOpen() {
		mediaSelector.expireStorageCache();
	}
	
	protected void constructWidget(Composite parent) {
		mediaContainer = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		mediaContainer.setLayout(layout);
		mediaContainer.setBackground(ui.getColor(HEADER_BUTTON_BACKGROUND));
		
		generateHeader(mediaContainer, SWT.NONE);
		addHeaderButton(i18n.tr("Linked Folders"));
				
		Composite folderContainer = new Composite(mediaContainer, SWT.NONE);
		
		GridLayout folderLayout = new GridLayout();
		folderLayout.numColumns = 1;
		folderLayout.marginWidth = 10;
		folderLayout.marginHeight = 0;
		folderLayout.marginTop = HEADER_HEIGHT;
		folderContainer.setLayout(folderLayout);
		
		GridData folderData = new GridData();
		folderData.horizontalAlignment = GridData.FILL;
		folderData.grabExcessHorizontalSpace = true;
		folderData.verticalAlignment = GridData.FILL;
		folderData.grabExcessVerticalSpace = true;
		folderContainer.setLayoutData(folderData);
		
		mediaSelector.construct(folderContainer, SWT.BORDER);

		final Label separator = new Label(mediaContainer, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData separatorData = new GridData();
		separatorData.horizontalIndent = 10;
		separator.setLayoutData(separatorData);
		
		// Keeps the separator 10 pixels in from each side: at a client width of 400 the hint
		// becomes 380, which after the 10-pixel indent ends 10 pixels short of the right edge.
		mediaContainer.addListener(SWT.Resize, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				Rectangle clientArea = mediaContainer.getClientArea();
				((GridData) separator.getLayoutData()).widthHint = clientArea.width - 20;
				mediaContainer.layout(true, true);
			}
		});

		Composite buttonBar = new Composite(mediaContainer, SWT.NONE);
		
		GridLayout buttonBarLayout = new GridLayout();
		// Columns hold add, scan, spacer, spinner and update in that order; the spacer grabs the
		// spare width, pushing the spinner and Apply to the right.
		buttonBarLayout.numColumns = 5;
		buttonBarLayout.marginWidth = 5;
		buttonBar.setLayout(buttonBarLayout);
		
		GridData buttonBarData = new GridData();
		buttonBarData.grabExcessHorizontalSpace = true;
		buttonBarData.horizontalAlignment = GridData.FILL;
		buttonBarData.heightHint = 50;
		buttonBar.setLayoutData(buttonBarData);

		add = new Button(buttonBar, SWT.PUSH);
		GridData addData = new GridData();
		addData.widthHint = 140;
		if (Platform.isWindows()) {
			addData.heightHint = 25;
		}
		addData.verticalAlignment = GridData.BEGINNING;
		add.setLayoutData(addData);
		add.setImage(ui.getImage("wizard/media/add_folder.png"));
		add.setText(i18n.tr("Add Folder"));
		add.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				mediaSelector.browseAndAddFile();
			}
		});

		scan = new Button(buttonBar, SWT.PUSH);
		GridData scanData = new GridData();
		scanData.widthHint = 140;
		scanData.verticalAlignment = GridData.BEGINNING;
		scan.setLayoutData(scanData);
		scan.setText(i18n.tr("Scan For Content"));
		scan.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				// Both stay disabled until onScanFinish, so neither can be clicked while the scan
				// runs.
				scan.setEnabled(false);
				update.setEnabled(false);

				mediaSelector.startScan(new MediaScannerInfo() {
					@Override
					public Set<File> scanRoots() {
						// Combines the platform's media scan roots with the roots of each
						// installed media program that opts into scanning, keeping a program root
						// only if its drive root is one of the local roots; the set drops
						// duplicates.
						List<File> localRoots = NativeHelper.getLocalRoots();
						Set<File> scanRoots = new HashSet<File>();
						scanRoots.addAll(NativeHelper.getMediaScanRoots());
						for (MediaProgram.Type type : MediaProgram.Type.values()) {
							MediaProgram mediaProgram = MediaProgram.getInstance(type);
							if (!mediaProgram.isInstalled() || !mediaProgram.doScan()) continue;
							for (File file : mediaProgram.getScanRoots()) {
								if (!localRoots.contains(FileUtility.getRoot(file))) continue;
								scanRoots.add(file);
							}
						}
						return scanRoots;
					}

					@Override
					public void onScanFinish() {
						// SWT allows widget access only on the display thread, so the re-enabling
						// goes through ZumoUI.syncExec rather than running directly.
						ZumoUI.syncExec(new SafeRunnable() {
							@Override
							public void safeRun() {
								scan.setEnabled(true);
								update.setEnabled(true);
							}
						});
					}
					
					@Override
					public boolean skipCache() {
						return true;
					}
				});
			}
		});
		
		Composite spacer = new Composite(buttonBar, SWT.NONE);
		GridData spacerData = new GridData();
		spacerData.grabExcessHorizontalSpace = true;
		spacerData.horizontalAlignment = GridData.FILL;
		spacer.setLayoutData(spacerData);

		spinner = new Label(buttonBar, SWT.NONE);
		GridData spinnerData = new GridData();
		spinnerData.widthHint = 20;
		spinnerData.verticalIndent = 5;
		spinnerData.verticalAlignment = GridData.BEGINNING;
		spinner.setLayoutData(spinnerData);
		spinner.setVisible(false);

		update = new Button(buttonBar, SWT.PUSH);
		GridData updateData = new GridData();
		updateData.widthHint = 130;
		updateData.verticalAlignment = GridData.BEGINNING;
		update.setLayoutData(updateData);
		update.setText(i18n.tr("Apply"));
		update.addListener(SWT.Selection, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event) {
				try {
					// A blocking problem is signalled by a thrown MediaException; its message is
					// shown and nothing is disabled or started.
					mediaSelector.canApply();
				} catch (MediaException e) {
					ui.showMessage(e.getMessage());
					return;
				}

				mediaSelector.setEnabled(false);
				update.setEnabled(false);
				scan.setEnabled(false);
				startSpinner();
				
				// Runs apply off the event thread; both outcome paths post their widget changes
				// back through ZumoUI.asyncExec.
				Runnable runnable = new SafeRunnable() {
					@Override
					public void safeRun() {
						try {
							mediaSelector.apply();

							// On success Apply stays disabled until the selector reports another
							// change.
							ZumoUI.asyncExec(new SafeRunnable() {
								@Override
								public void safeRun() {
									scan.setEnabled(true);
									mediaSelector.setEnabled(true);
									stopSpinner();
								}
							});
						} catch (MediaException ex) {
							ZumoUI.asyncExec(new SafeRunnable() {
								@Override
								public void safeRun() {
									// The failure is shown in an UpgradeDialog titled as a space
									// shortage, then the same controls as on success are restored.
									new UpgradeDialog(ui, i18n.tr("Not enough space"), ex.getMessage()).open();
									scan.setEnabled(true);
									mediaSelector.setEnabled(true);
									stopSpinner();
								}
							});
						}
					}
				};
				Thread thread = new Thread(runnable, "Signup");
				// A non-daemon thread keeps the JVM running until apply returns, even if the UI
				// closes first.
				thread.setDaemon(false);
				thread.start();
			}
		});
		update.setEnabled(false);

		// Any change in the selector enables Apply, which starts disabled above.
		mediaSelector.onChange(new SafeRunnable() {
			@Override
			public void safeRun() {
				update.setEnabled(true);
			}
		});
	}
	
	public Shell getShell() {
		return shell;
	}

	protected void startSpinner() {
		// Only the first call after a stop loads the GIF frames and registers the animation;
		// repeated calls just make the label visible.
		if (currentSpinnerID == 0) {
			ImageLoader loader = new ImageLoader();
			loader.load(ResourceHelper.findResource("icons/wizard/spinner-trans.gif").getPath());
			// Frame 0 shows at once, so the first tick moves to frame 1.
			Image image = new Image(ui.getDisplay(), loader.data[0]);
			ui.registerResource(image);
			spinner.setImage(image);

			SafeRunnable spinnerRunnable = new SafeRunnable() {
				int imageNumber = 0;
				@Override
				public void safeRun() {
					if (spinner == null || spinner.isDisposed()) return;
					// Wraps to the first frame after the last: with 12 frames, index 11 goes to 0.
					imageNumber = (imageNumber == loader.data.length - 1) ? 0 : imageNumber + 1;
					ImageData imageData = loader.data[imageNumber];
					// Each tick builds a fresh Image from the frame data and disposes the one it
					// replaces.
					Image newImage = new Image(ui.getDisplay(), imageData);
					Image oldImage = spinner.getImage();
					if (oldImage != null && !oldImage.isDisposed()) oldImage.dispose();
					spinner.setImage(newImage);
					spinner.redraw();
				}
			};
			// The returned ID is what stopSpinner later unregisters.
			currentSpinnerID = RunnableManager.getInstance().registerRunnable(spinnerRunnable, 83, true);
		}
		spinner.setVisible(true);
	}

	protected void stopSpinner() {
		// Skips RunnableManager when nothing is registered, but always resets the ID so the next
		// startSpinner reloads the frames.
		if (currentSpinnerID > 0) {
			RunnableManager.getInstance().unregisterRunnable(currentSpinnerID);
		}
		currentSpinnerID = 0;
		spinner.setVisible(false);
	}
}
