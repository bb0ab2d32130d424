/*
 * Lets pages store and read named values shared through their wizard.
 */
package com.elrador.ui.wizard;

public interface WizardContainer {
	public void setData(final String name, final Object data);
	public Object getData(String name);
}
