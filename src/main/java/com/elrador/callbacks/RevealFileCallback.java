/*
 * Notification callback that reveals one remote file, stored by its remote id so the URL can carry
 * it and the file is looked up again when the callback runs or is described.
 */
package com.elrador.callbacks;

import com.elrador.file.RemoteFile;
import com.elrador.util.FileUtility;

import java.util.Map;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class RevealFileCallback extends NotificationCallback {
	protected static I18n i18n = I18nFactory.getI18n(RevealFileCallback.class, "com.elrador.i18n.Messages");

	private static final long serialVersionUID = 1717842187850315783L;

	private long fileID;

	public RevealFileCallback(RemoteFile file) {
		if (file != null) {
			// A null file leaves fileID at 0.
			fileID = file.getRemoteId();
		}
	}

	protected RevealFileCallback(Map<String, String> parameters) {
		// A missing or non-numeric fileID parameter throws NumberFormatException.
		this(RemoteFile.getByRemoteId(Long.parseLong(parameters.get("fileID"))));
	}

	@Override
	public String getUrl() {
		return baseUrl() + urlParameter("fileID", fileID);
	}

	@Override
	public String getDescription() {
		final RemoteFile file = RemoteFile.getByRemoteId(fileID);
		// Falls back to a generic message when the id no longer resolves to a file.
		if (file == null) {
			return i18n.tr("A file was revealed.");
		}
		return i18n.tr("{0} was revealed.", file.getName());
	}

	@Override
	public void safeRun() {
		final RemoteFile file = RemoteFile.getByRemoteId(fileID);

		if (file != null) {
			FileUtility.reveal(file);
		}
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.RevealFile;
	}
}
