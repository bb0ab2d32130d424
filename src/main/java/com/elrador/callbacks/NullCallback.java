/*
 * Do-nothing callback used as the fallback of getCallback; it has no URL, no type and an empty
 * description.
 */
package com.elrador.callbacks;

public class NullCallback extends NotificationCallback {
	private static final long serialVersionUID = -6609892283326564363L;

	@Override
	public void safeRun() {
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public CallbackType getCallbackType() {
		return null;
	}

	@Override
	public String getDescription() {
		return "";
	}
}
