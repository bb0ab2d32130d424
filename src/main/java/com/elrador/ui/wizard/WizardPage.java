package com.elrador.ui.wizard;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public abstract class WizardPage {
	/**
	 * Null until setParent is called.
	 */
	protected WizardContainer parent;

	public WizardPage(){}
	
	public void onOpen(){}
	
	public abstract Composite getPageContent(Composite parent, int style);
	
	public void setParent(WizardContainer parent){
		this.parent = parent;
	}
	
	public abstract String getHeaderText();
	
	public abstract Image getHeaderImage();
	
	public boolean hasNextIndexOverride(){
		return false;
	}
	
	/**
	 * Default throws, so override it whenever hasNextIndexOverride returns true.
	 */
	public int getNextIndex(){
		throw new UnsupportedOperationException();
	}
	
	public boolean useDefaultMargins(){
		return true;
	}
	
	public boolean canCancel(){
		return false;
	}
	
	public void cancel(){}
	
	/**
	 * Override next if overrideNext returns true;
	 * @return true if the caller should override next.
	 */
	public boolean overrideNext(){
		return false;
	}
	
	/**
	 * Default throws; a subclass returning true from overrideNext must override this too. The same
	 * pairing holds for previous and cancel below.
	 */
	public void localNext(){
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Override previous if overridePrevious returns true;
	 * @return true if the caller should override Previous.
	 */
	public boolean overridePrevious(){
		return false;
	}
	
	public void localPrevious(){
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Override Cancel if overrideCancel returns true;
	 * @return true if the caller should override Cancel.
	 */
	public boolean overrideCancel(){
		return false;
	}
	
	public void localCancel(){
		throw new UnsupportedOperationException();
	}

	public boolean shouldSkipPage(){
		return false;
	}
}
