/*
 * Shows an always-on-top window while the brand's update runs, with a logo, a fixed message, a
 * progress bar and a small status label. The constructor builds the widgets through
 * constructWidget. Callers then open the window, feed it progress through the ProgressListener
 * callbacks or through setSelection and setText, and finally call close. Every update is posted to
 * the display with asyncExec, so worker threads may call these methods and the change is applied
 * later on the UI thread.
 */
package com.elrador.ui;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.UpgradeConfig;
import com.elrador.file.RemoteFile;
import com.elrador.io.ProgressListener;
import com.elrador.swt.CustomProgressBar;
import com.elrador.swt.SafeListener;
import com.elrador.util.SafeRunnable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class MigrationDialog implements ProgressListener
{
	protected static I18n i18n = I18nFactory.getI18n(MigrationDialog.class, "com.elrador.i18n.Messages");
	
	private Shell _shell;
	/**
	 * Uses the application's shared display; the constructor creates a new Display when this
	 * initializer leaves it null.
	 */
	private Display _display = ZumoUI.getInstance().getDisplay();
	private Label _text;
	private CustomProgressBar _progress;

	public static int MAX_PROGRESS = 100;

	public MigrationDialog()
	{
		if (_display == null)
			_display = new Display();

		_shell = new Shell(_display, SWT.ON_TOP | SWT.BORDER | SWT.MIN);
		
		// One listener handles both display events below, so the shell is disposed when the
		// display closes or is disposed; the isDisposed check avoids a second dispose when both
		// events fire.
		SafeListener disposeListener = new SafeListener() {			
			@Override
			public void safeHandleEvent(Event event)
			{
				if (_shell != null && !_shell.isDisposed())
					_shell.dispose();
			}
		};
		
		_display.addListener(SWT.Dispose, disposeListener);
		_display.addListener(SWT.Close, disposeListener);
		
		_shell.addListener(SWT.Close, new SafeListener() {
			@Override
			public void safeHandleEvent(Event event)
			{
				// Vetoes every close request on the shell itself, so the window stays until
				// close() is called or the display goes away.
				event.doit = false;
			}
		});
		
		constructWidget();
	}

	protected void constructWidget()
	{
		_shell.setSize(400, 250);
		
		_shell.setText(
			i18n.tr("Updating {0}...", GeneralConfig.getBrandName()));

		ZumoUI.centerShell(_shell);
		ZumoUI.addShellIcon(_shell);
		
		// The outer layout has no margins, so the inner composite's 15/25 pixel margins alone set
		// the padding.
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		_shell.setLayout(layout);
		
		Composite composite = new Composite(_shell, SWT.NONE);
		
		GridLayout cLayout = new GridLayout();
		cLayout.marginHeight = 15;
		cLayout.marginWidth = 25;
		cLayout.verticalSpacing = 15;
		composite.setLayout(cLayout);
		
		GridData cGridData = new GridData();
		cGridData.grabExcessHorizontalSpace = true;
		cGridData.grabExcessVerticalSpace = true;
		cGridData.horizontalAlignment = GridData.FILL;
		cGridData.verticalAlignment = GridData.FILL;
		composite.setLayoutData(cGridData);
		
		Label label = new Label(composite, SWT.CENTER);
		
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		label.setLayoutData(gridData);
		label.setImage(ZumoUI.getInstance().getImage(UpgradeConfig.getUpgradeLogoImage()));
		
		label = new Label(composite, SWT.WRAP);
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		label.setLayoutData(gridData);
		label.setText(
			i18n.tr("We're making a few tweaks to make {0} run faster. Meanwhile, please enjoy our {0} Trivia!",
				GeneralConfig.getBrandName()));
		
		// The bar and the status label share a margin-less nested composite, so GridLayout's
		// default 5-pixel spacing separates them rather than the outer 15 pixels.
		composite = new Composite(composite, SWT.NONE);
		
		layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		composite.setLayoutData(gridData);
		
		_progress = new CustomProgressBar(composite, SWT.NONE);
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.heightHint = 16;
		_progress.setLayoutData(gridData);
		_progress.setMinimum(0);
		_progress.setMaximum(MAX_PROGRESS);
		_progress.setSelection(0);
		
		_text = new Label(composite, SWT.WRAP);
		
		gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		_text.setLayoutData(gridData);
		_text.setFont(ZumoUI.getInstance().getSystemFontOfSize(8));
		_text.setText("");
	}
	
	public void open()
	{
		_shell.open();
		_shell.forceActive();
	}
	
	public void close()
	{
		// Disposes the shell directly, so unlike the asyncExec-based updaters it must run on the
		// UI thread.
		_shell.dispose();
	}
	
	public void currentFileChanged(RemoteFile file)
	{
	}

	public void progressComplete(RemoteFile file)
	{
		_display.asyncExec(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				// Fills the bar, since 100 equals MAX_PROGRESS as declared.
				_progress.setSelection(100);
			}
		});		
	}

	public void progressUpdate(RemoteFile file, final long current, final long max)
	{
		_display.asyncExec(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				// Converts to a percentage in float arithmetic: current 512 of max 2048 gives
				// 51200/2048 = 25. A max of 0 makes the quotient infinite, or NaN when current is
				// also 0, and the int cast turns these into Integer.MAX_VALUE or 0.
				_progress.setSelection((int)((100.0f * current) / max));
			}
		});		
	}
	
	/**
	 * The selection should lie in 0..MAX_PROGRESS; it is applied later on the UI thread.
	 */
	public void setSelection(final int selection)
	{
		_display.asyncExec(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				_progress.setSelection(selection);
			}
		});
	}
	
	public void setText(final String text)
	{
		_display.asyncExec(new SafeRunnable() {
			@Override
			public void safeRun()
			{
				_text.setText(text);
			}
		});
	}
}
