/*
 * Base type for actions a notification can trigger: each subclass supplies a type, a description,
 * a run action and a local URL that encodes its type and parameters. A request to that URL can be
 * turned back into a callback through getCallback, which picks the subclass from the type and
 * hands it the parsed parameter map.
 */
package com.elrador.callbacks;

import com.elrador.configuration.AppSettings;
import com.elrador.util.SafeRunnable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public abstract class NotificationCallback extends SafeRunnable implements Serializable {
	private static final long serialVersionUID = 2L;

	/**
	 * getValue is the ordinal, so URLs depend on declaration order: RevealFile is 0 and
	 * ItunesImport is 9, and inserting or moving a constant changes the numbers of those after it.
	 */
	public enum CallbackType {
		RevealFile, OpenZDrive, NewShare, Activity, OpenConsolePage, OpenStatusPage, StartUpdate, OpenWebPage, OpenWizard, ItunesImport, ;

		public int getValue() {
			return this.ordinal();
		}

		public static CallbackType getCallback(int value) {
			for (CallbackType cb : CallbackType.values()) {
				if (cb.getValue() == value) {
					return cb;
				}
			}

			return null;
		}
	}

	public static NotificationCallback getCallback(CallbackType type, Map<String, String> parameters) {
		switch (type) {
		case RevealFile:
			return new RevealFileCallback(parameters);
		case OpenZDrive:
			return new OpenZDriveCallback(parameters);
		case OpenConsolePage:
			return new OpenConsolePageCallback(parameters);
		case OpenStatusPage:
			return new OpenStatusPageCallback(parameters);
		case OpenWebPage:
			return new OpenWebPageCallback(parameters);
		case StartUpdate:
			return new StartUpdateCallback();
		case OpenWizard:
			return new OpenWizardCallback();
		case ItunesImport:
			return new ItunesImportCallback();
		}

		// Types with no case here, such as NewShare and Activity, get a NullCallback that does
		// nothing.
		return new NullCallback();
	}

	/**
	 * The code to run when this callback is triggered.
	 */
	abstract public void safeRun();

	/**
	 * The URL a client should use to invoke this callback.
	 * 
	 * @return The URL format:
	 *         http://127.0.0.1:&lt;port&gt;/actions?action=notificationCallback
	 *         &callbackType=%d&parameterName=parameterValue
	 */
	abstract public String getUrl();

	abstract public String getDescription();

	abstract public CallbackType getCallbackType();

	protected String baseUrl() {
		return "http://127.0.0.1:" + AppSettings.getServerPort("http")
				+ "/actions?action=notificationCallback"
				+ urlParameter("callbackType", String.valueOf(getCallbackType().getValue()));
	}

	protected String urlParameter(String name, Object value) {
		try {
			if (value == null)
				return "";

			// URLEncoder uses form encoding, so a value "a b" becomes "&name=a+b".
			return "&" + name + "=" + URLEncoder.encode(value.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
