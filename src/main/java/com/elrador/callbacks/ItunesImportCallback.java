/*
 * Notification callback that opens ITunesWizard on the main UI instance; it carries no parameters,
 * so its URL holds only callbackType 9 and its description is empty.
 */
package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.iTunes.ITunesWizard;

public class ItunesImportCallback extends NotificationCallback {
	private static final long serialVersionUID = 3389512290595929982L;

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.ItunesImport;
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
		ITunesWizard.openWizard(ZumoUI.getInstance(), false);
	}

}
