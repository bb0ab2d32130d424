/*
 * Notification callback that starts the update installation through the updater for the current
 * platform; it takes no parameters, so its URL holds only callbackType 6.
 */
package com.elrador.callbacks;

import com.elrador.update.AutoUpdater;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class StartUpdateCallback extends NotificationCallback {
	protected static I18n i18n = I18nFactory.getI18n(StartUpdateCallback.class, "com.elrador.i18n.Messages");

	private static final long serialVersionUID = 2269841669503344422L;

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.StartUpdate;
	}

	@Override
	public String getUrl() {
		return baseUrl();
	}

	@Override
	public String getDescription() {
		return i18n.tr("Started to install update.");
	}

	@Override
	public void safeRun() {
		AutoUpdater.getForPlatform().askInstallUpdate();
	}

}
