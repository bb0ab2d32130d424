package com.elrador.notification;

/**
 * This is the type of notifications
 */
public enum NotificationType {
	/**
	 * Each constant keys its own don't-bother setting in UISettings.
	 */
	Stream,
	IncomingShare,
	ShareOpened,
	NewShare,
	Notification,
	Inflate,
	FilesChanged,
	MediaChanged

}
