/*
 * Notification callback that opens the console on its settings page and then switches to the
 * Advanced tab.
 */
package com.elrador.callbacks;

import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.console.SettingsConsolePage;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class OpenConsolePageCallback extends NotificationCallback {
	protected static I18n i18n = I18nFactory.getI18n(OpenConsolePageCallback.class, "com.elrador.i18n.Messages");

	private static final long serialVersionUID = 871779026362267068L;

	public OpenConsolePageCallback() {
	}

	protected OpenConsolePageCallback(Map<String, String> parameters) {
		// Parameters are ignored; this constructor only lets getCallback build the callback from a
		// request.
		this();
	}

	@Override
	public String getUrl() {
		return baseUrl();
	}

	@Override
	public String getDescription() {
		return i18n.tr("Console page was opened to settings page.");
	}

	@Override
	public void safeRun() {
		// The result of openTo is cast to SettingsConsolePage, and the settings page must be open
		// before openToTab can pick the Advanced tab.
		SettingsConsolePage settingsPage = (SettingsConsolePage) ZumoUI.getInstance().getConsole()
				.openTo(CentralConsole.Page.Settings);
		settingsPage.openToTab(SettingsConsolePage.Tab.Advanced);
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenConsolePage;
	}
}
