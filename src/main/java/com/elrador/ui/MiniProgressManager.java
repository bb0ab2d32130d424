/*
 * Shows small stacked progress popups near the platform's notification corner for streamed file
 * transfers and for other titled tasks. openFileProgress drops transfers that should not get a
 * popup. On the UI thread it then reuses or creates a popup per RemoteFile and adds a
 * ProgressListener to the given ProgressDispatcher that moves the bar, reopens the popup and
 * closes it when done. openProgress does the same for a titled task without per-file tracking. The
 * shared popup list caps the count and drives layout, while the file map, pruned by the task from
 * the static initializer, lets repeated calls for one file share a popup.
 */
package com.elrador.ui;

import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.ProgressListener;
import com.elrador.notification.NotificationType;
import com.elrador.os.NativeHelper;
import com.elrador.swt.SafeListener;
import com.elrador.sync.SyncManager;
import com.elrador.util.SafeRunnable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MiniProgressManager
{
	protected static I18n i18n = I18nFactory.getI18n(MiniProgressManager.class, "com.elrador.i18n.Messages");

	/**
	 * 3 * 1,048,576 = 3,145,728 bytes; files whose server size is below this get no popup.
	 */
	protected static final int MIN_SIZE = 3 * (1024 * 1024);
	protected static final List<Integer> EXCLUDE_CATEGORIES = Arrays.asList(new Integer[] { FileCategory.Music.getValue() });
	
	protected static final int MAX_POPUPS = 3;

	protected static final int POPUP_SPACING = 10;

	protected static ZumoUI _ui = ZumoUI.getInstance();
	/**
	 * Popups in opening order. Layout stacks them in this order, and each popup's Close listener
	 * removes its own entry.
	 */
	protected static ArrayList<MiniProgressPopup> _progressPopups = new ArrayList<MiniProgressPopup>();
	/**
	 * Entries outlive a popup the user closed, so later calls for that file find the old popup
	 * again; the task below forgets entries idle for three minutes.
	 */
	protected static HashMap<RemoteFile, MiniProgressPopup> _currentFileProgress = new HashMap<RemoteFile, MiniProgressPopup>();

	protected static Log log = LogFactory.getLog(MiniProgressManager.class);

	static
	{
		// Registered with the arguments 5000 and true. Under the map's lock the task closes popups
		// idle for over 15 seconds and forgets files idle for over 3 minutes, so a forgotten
		// entry's popup is closed as well.
		RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				synchronized(_currentFileProgress)
				{
					// Removals are gathered and applied after the loop, because removing from the
					// map while iterating its keySet would throw ConcurrentModificationException.
					ArrayList<RemoteFile> toRemove = null;
					
					for (RemoteFile file : _currentFileProgress.keySet())
					{
						final MiniProgressPopup mpp = _currentFileProgress.get(file);
						
						// If the popup hasn't been touched in 3 minutes
						if (mpp.getLastModified() + 180000 < System.currentTimeMillis())
						{
							if (toRemove == null)
								toRemove = new ArrayList<RemoteFile>();
							
							toRemove.add(file);
						}
						
						// If the popup hasn't been touched in 15 seconds
						if (mpp.getLastModified() + 15000 < System.currentTimeMillis())
						{						
							// Force-hide the idle popup
							mpp.close();
						}
					}
					
					if (toRemove != null)
					{
						for (RemoteFile file : toRemove)
							_currentFileProgress.remove(file);
					}
				}
			}
		}, 5000, true);
	}
	
	/**
	 * May be called repeatedly for the same file. Each accepted call adds another listener to pd
	 * but shares the one popup stored for that file.
	 */
	public static void openFileProgress(final ProgressDispatcher pd, final RemoteFile file)
	{
		// Ignore excluded file categories
		if (EXCLUDE_CATEGORIES.contains(file.getCategory()))
			return;
	
		// Ignore files below a certain size
		if (file.getServerSize() < MIN_SIZE)
			return;
		
		// No popups for watched files
		if (file.isWatchedChild())
			return;
		
		// Only show pop-up if we prioritize the download
		if ((file.getSyncPriority() != SyncManager.SyncPriority.AUTOMATIC.getPriority()) &&
			(file.getSyncPriority() != SyncManager.SyncPriority.INFLATE.getPriority()))
			return;
		
		// No popups if deflating is not allowed
		if (!CacheSettings.getAllowDeflate())
			return;
		
		// Respect the user's prefs
		if (UISettings.getDontBother(NotificationType.Stream))
			return;
		
		// If we're already at max popups, don't open another
		if (_progressPopups.size() >= MAX_POPUPS)
			return;
		
		ZumoUI.syncExec(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				boolean isNewPopup = false;
				final MiniProgressPopup mpp;
				
				// Reuse refreshes the idle timestamp so the task keeps the entry. A popup the user
				// closed is no longer in _progressPopups, so the listener below ignores every
				// update and the popup stays hidden.
				if (_currentFileProgress.containsKey(file))
				{
					mpp = _currentFileProgress.get(file);
					
					mpp.setLastModified(System.currentTimeMillis());
				}
				else
				{
					mpp = new MiniProgressPopup(_ui);
					isNewPopup = true;
				}

				final ProgressListener pl = new ProgressListener()
				{
					public void currentFileChanged(RemoteFile file)
					{
					}

					public void progressComplete(RemoteFile file)
					{
					}

					public void progressUpdate(RemoteFile file, final long complete, final long total)
					{
						if (!_progressPopups.contains(mpp))
							return;
						
						// If the popup isn't open and the transfer is already complete, ignore it
						if (!mpp.isOpen() && (complete >= total))
							return;
						
						ZumoUI.syncExec(new SafeRunnable() {
							@Override
							public void safeRun()
							{
								// Percentage in double arithmetic: 3 MiB complete of 12 MiB total
								// gives 314572800.0/12582912 = 25.
								mpp.setSelection((int)((100.0 * complete) / total));
								mpp.setLastModified(System.currentTimeMillis());
								
								// Reopen the popup unless the user closed it
								if (!mpp.isOpen() && !mpp.getUserClosed())
									mpp.open();
								
								// If the transfer is complete, close the popup
								if (complete >= total)
									mpp.close();
							}
						});
					}
				};
				
				pd.addProgressListener(pl);
				
				if (isNewPopup)
				{
					_progressPopups.add(mpp);
					_currentFileProgress.put(file, mpp);
					
					mpp.setText(i18n.tr("Streaming {0}", file.getName()));
					mpp.setTitle(i18n.tr("Loading file..."));
					mpp.setMinimum(0);
					mpp.setMaximum(100);
					mpp.setSelection(0);
					
					mpp.addListener(SWT.Close, new SafeListener() {
						@Override
						public void safeHandleEvent(Event event)
						{
							pd.removeProgressListener(pl);
							_progressPopups.remove(mpp);
							
							// Only remove the file if the popup ended naturally
							if (!mpp.getUserClosed())
								_currentFileProgress.remove(file);
							else if (UISettings.getFirstPopupClose())
							{
								// Show user dialog asking if they'd like to keep showing these notifications / pop-ups
								
								MessageBox mb = new MessageBox(
									ZumoUI.getInstance().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);

								// Asked only when UISettings reports a first close. Answering No
								// sets the don't-bother flag for streams, which the guard at the
								// top of openFileProgress checks.
								mb.setText(i18n.tr("Streaming pop-ups"));
								mb.setMessage(
									i18n.tr("Would you like to continue showing these pop-ups when you stream files in the future?\n\n" +
										"To change your preference in the future, please right click the {0} tray icon and go to Settings...",
										GeneralConfig.getBrandName()));
								
								if (mb.open() == SWT.NO)
									UISettings.setDontBother(NotificationType.Stream, true);
							}
							
							// Reposition the remaining popups
							layout();
						}
					});
					
					mpp.open();

					// Position the popups
					layout();
				}
			}
		});
	}

	/**
	 * The popup is not put in the file map, so the timed task never closes it; it closes itself
	 * when pd reports progressComplete.
	 */
	public static void openProgress(final ProgressDispatcher pd, final String title, final String text)
	{
		// If we're already at max popups, don't open another
		if (_progressPopups.size() >= MAX_POPUPS)
			return;
		
		ZumoUI.syncExec(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				final MiniProgressPopup mpp = new MiniProgressPopup(_ui);
				_progressPopups.add(mpp);
				
				mpp.setText(text);
				mpp.setTitle(title);
				mpp.setMinimum(0);
				mpp.setMaximum(100);
				mpp.setSelection(0);

				final ProgressListener pl = new ProgressListener()
				{
					public void currentFileChanged(RemoteFile file)
					{
					}

					public void progressComplete(RemoteFile file)
					{
						ZumoUI.syncExec(new SafeRunnable() {
							@Override
							public void safeRun()
							{
								mpp.close();								
							}
						});
					}

					public void progressUpdate(RemoteFile file, final long complete, final long total)
					{
						if (!_progressPopups.contains(mpp))
							return;
						
						ZumoUI.syncExec(new SafeRunnable() {
							@Override
							public void safeRun()
							{
								// Percentage in long arithmetic: 50 of 200 gives 5000/200 = 25.
								// Total must be nonzero, since long division by zero throws
								// ArithmeticException.
								mpp.setSelection((int)((complete * 100L) / total));
								mpp.setLastModified(System.currentTimeMillis());
							}
						});
					}
				};
				
				pd.addProgressListener(pl);

				mpp.addListener(SWT.Close, new SafeListener() {
					@Override
					public void safeHandleEvent(Event event)
					{
						pd.removeProgressListener(pl);
						_progressPopups.remove(mpp);
						
						// Reposition the remaining popups
						layout();
					}
				});
				
				mpp.open();
				
				// Position the popups
				layout();
			}
		});
	}

	/**
	 * Stacks popups from the notification corner in list order. Each is right-aligned to the
	 * corner's x and placed POPUP_SPACING pixels past the previous one, downward when stacks
	 * increase and upward otherwise. Example: with the corner at y 1040, upward stacking and
	 * 80-pixel popups, the first popup gets y 960; the next starts from 1040 - 90 = 950 and gets y
	 * 870.
	 */
	protected static void layout()
	{
		Point notificationStartingCorner = NativeHelper.getNotificationStartingCorner(_ui.getDisplay());
		final boolean notificationStacksIncreasing = NativeHelper.getNotificationStacksIncreasing();

		int x = notificationStartingCorner.x;
		int y = notificationStartingCorner.y;
		
		for (MiniProgressPopup progressPopup : _progressPopups)
		{
			final Rectangle bounds = progressPopup.getBounds();
			bounds.x = (x - bounds.width);
			bounds.y = notificationStacksIncreasing ? y : (y - bounds.height);
			progressPopup.setBounds(bounds);
			int modY = POPUP_SPACING + bounds.height;
			
			if (notificationStacksIncreasing)
				y += modY;
			else
				y -= modY;
		}
	}
}
