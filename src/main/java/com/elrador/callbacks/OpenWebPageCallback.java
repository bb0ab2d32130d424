/*
 * Notification callback that opens a web address in the system's default program, taking the
 * address from the url request parameter or from setLaunchUrl.
 */
package com.elrador.callbacks;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.eclipse.swt.program.Program;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class OpenWebPageCallback extends NotificationCallback {
	protected static I18n i18n = I18nFactory.getI18n(OpenWebPageCallback.class, "com.elrador.i18n.Messages");

	private static final long serialVersionUID = -4812243605196254791L;

	protected String url;

	public OpenWebPageCallback() {
	}

	protected OpenWebPageCallback(Map<String, String> parameters) {
		this();
		// Without a url parameter the field stays null, and safeRun then does nothing.
		url = null;

		if (parameters.containsKey("url")) {
			url = parameters.get("url");
		}
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.OpenWebPage;
	}

	@Override
	public String getDescription() {
		return i18n.tr("Opening {0}", url);
	}

	public void setLaunchUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		// A null url adds nothing, so the URL then holds only callbackType 7.
		return baseUrl() + urlParameter("url", url);
	}

	@Override
	public void safeRun() {
		if (url != null && isWebUrl(url)) {
			Program.launch(url);
		}
	}

	/**
	 * Accepts only the http and https protocols; e.g. a file: address, or text that URL cannot
	 * parse, returns false.
	 */
	private static boolean isWebUrl(String url) {
		try {
			String protocol = new URL(url).getProtocol();
			return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
