/*
 * Notification callback that shows the setup wizard; it takes no parameters, so its URL holds only
 * callbackType 8 and its description is empty.
 */
package com.elrador.callbacks;

import com.elrador.ui.wizard.setup.SetupWizard;

public class OpenWizardCallback extends NotificationCallback {
	private static final long serialVersionUID = 1309784946235125631L;

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenWizard;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getUrl() {
		return baseUrl();
	}

	@Override
	public void safeRun() {
		SetupWizard.getWizard().show();
	}
}
