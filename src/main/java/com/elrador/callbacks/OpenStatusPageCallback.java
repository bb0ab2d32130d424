/*
 * Notification callback that opens the console on its status page; it carries no parameters, so
 * the Map constructor ignores its argument and the URL holds only callbackType 5.
 */
package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class OpenStatusPageCallback extends NotificationCallback {
	protected static I18n i18n = I18nFactory.getI18n(OpenStatusPageCallback.class, "com.elrador.i18n.Messages");

	private static final long serialVersionUID = -4956175406573021864L;

	public OpenStatusPageCallback() {
	}

	protected OpenStatusPageCallback(Map<String, String> parameters) {
		this();
	}

	@Override
	public String getUrl() {
		return baseUrl();
	}

	@Override
	public String getDescription() {
		// The description is fixed and translated through this class's i18n bundle.
		return i18n.tr("Status page was opened.");
	}

	@Override
	public void safeRun() {
		ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Status);
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenStatusPage;
	}
}
