/*
 * Wraps an SWT ProgressBar in a margin-free, one-column grid composite so the bar fills the whole
 * composite. The minimum, maximum and selection accessors forward directly to the inner bar.
 */
package com.elrador.swt;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ProgressBar;

public class CustomProgressBar extends Composite {
	protected ProgressBar _progressBar;
	
	public CustomProgressBar(Composite parent, int style) {
		// The composite itself gets style 0, and the caller's style is applied only to the inner
		// bar.
		super(parent, 0);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;		
		this.setLayout(layout);
		
		// Grabbing spare space and FILL in both directions makes the bar track the composite's
		// full size.
		_progressBar = new ProgressBar(this, style);
		GridData gd = new GridData();		
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		_progressBar.setLayoutData(gd);
	}
	
	public int getMinimum() {		
		return _progressBar.getMinimum();
	}
	public void setMinimum(int i) {
		_progressBar.setMinimum(i);		
	}
	public int getMaximum() {
		return _progressBar.getMaximum();
	}
	public void setMaximum(int i) {
		_progressBar.setMaximum(i);		
	}
	public int getSelection() {
		return _progressBar.getSelection();		
	}
	public void setSelection(int i) {
		_progressBar.setSelection(i);
	}
}
