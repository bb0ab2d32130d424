/*
 * Notification callback that records an activity about a file and, when run, reveals that file if
 * it can still be found by its real id; its URL carries all four fields so the callback can be
 * rebuilt from request parameters.
 */
package com.elrador.callbacks;

import com.elrador.file.RemoteFile;
import com.elrador.util.FileUtility;

import java.util.Map;

public class ActivityCallback extends NotificationCallback implements HistoryCallback {
	private static final long serialVersionUID = 629310284872955804L;

	private String type;
	private int fileID;
	private String description;
	private String icon;

	public ActivityCallback(String type, int fileID, String description, String icon) {
		this.type = type;
		this.fileID = fileID;
		this.description = description;
		this.icon = icon;
	}
	
	protected ActivityCallback(Map<String, String> parameters) {
		// file_id must be present and numeric, otherwise Integer.parseInt throws
		// NumberFormatException.
		this(parameters.get("type"), Integer.parseInt(parameters.get("file_id")), 
				parameters.get("description"), parameters.get("icon"));
	}

	@Override
	public CallbackType getCallbackType() {
		return CallbackType.Activity;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	@Override
	public boolean canRun() {
		if (fileID <= 0) {
			return false;
		}
		
		return RemoteFile.getByRealId(fileID) != null;
	}

	@Override
	public String getUrl() {
		if (fileID == 0) {
			return null;
		}
		
		// Null fields are left out of the URL, since urlParameter returns an empty string for
		// them.
		return baseUrl() + 
				urlParameter("type", type) +
				urlParameter("file_id", fileID) +
				urlParameter("description", description) + 
				urlParameter("icon", icon);
	}

	@Override
	public void safeRun() {
		if (canRun()) {
			FileUtility.reveal(RemoteFile.getByRealId(fileID));
		}
	}
}
