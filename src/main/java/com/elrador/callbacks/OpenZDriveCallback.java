/*
 * Notification callback that reveals the drive through FileUtility.revealDrive; it takes no
 * parameters, so the URL holds only callbackType 1.
 */
package com.elrador.callbacks;

import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.util.FileUtility;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class OpenZDriveCallback extends NotificationCallback {
	protected static I18n i18n = I18nFactory.getI18n(OpenZDriveCallback.class,"com.elrador.i18n.Messages");

	private static final long serialVersionUID = -871779026362267067L;

	public OpenZDriveCallback() {
	}

	protected OpenZDriveCallback(Map<String, String> parameters) {
		this();
	}

	@Override
	public String getUrl() {
		return baseUrl();
	}

	@Override
	public String getDescription() {
		// The description names the brand from GeneralConfig, read each time it is requested.
		return i18n.tr("{0} was opened.", GeneralConfig.getBrandName());
	}

	@Override
	public void safeRun() {
		FileUtility.revealDrive();
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenZDrive;
	}
}
