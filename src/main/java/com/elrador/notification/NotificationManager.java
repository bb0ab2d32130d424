package com.elrador.notification;

import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.NullCallback;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.os.NativeHelper;
import com.elrador.ui.DialogWithDontBother;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import org.eclipse.swt.SWT;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class NotificationManager {
	protected static I18n i18n = I18nFactory.getI18n(
			NotificationManager.class, "com.elrador.i18n.Messages");
	/**
	 * One hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
	 */
	public static final long SSL_NOTIFY_INTERVAL = 1 * 60 * 60 * 1000;

	static {
		// The translated results are discarded; these calls only place the literals as tr
		// arguments in this class.
		i18n.tr("Import new iTunes content");
		i18n.tr("You have new songs and playlists ready to be imported into iTunes.");
		i18n.tr("You have new songs ready to be imported into iTunes.");
		i18n.tr("You have new playlists ready to be imported into iTunes.");
	}

	public enum NotificationLevel {
		NONE, NOTIFY, ERROR
	};

	public static void notifyUserNetworkIssues(String message) {
		OpenWebPageCallback callback = new OpenWebPageCallback();
		callback.setLaunchUrl(URLHelper.getPageWithLogin("/support"));
		notifyUser(GeneralConfig.getBrandName(), message, callback);
	}

	/**
	 * Sends a notification to the system. Catches exceptions thrown by the
	 * native rendering mechanism, if present.
	 * 
	 * @param title
	 *            The title of the notification.
	 * @param message
	 *            The message of the notification.
	 * @param callback
	 *            The callback to use when the notification is clicked.
	 */
	public static void notifyUser(String title, String message,
			NotificationCallback callback) {
		// Failures from the native notifier are printed and swallowed, so callers never see an
		// exception.
		try {
			NativeHelper.notify(title, message, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void notifyUser(String title, String message) {
		notifyUser(title, message, new NullCallback());
	}

	public static void notifyUser(String message) {
		// The pattern is translated first, then the brand name fills {0}.
		String title = i18n.tr("{0} Notification", GeneralConfig.getBrandName());
		notifyUser(title, message, new NullCallback());
	}

	
	/**
	 * Shows either a Dialog or a Notification depending on the setting
	 * describing if the user doesn't wants to be bothered 
	 * 
	 * @param type type of the Notification (i.e. if the user doesn't want to be bothered)
	 * @param title
	 * @param message
	 */
	public static void infoDialogOrNotify(NotificationType type, final String title, final String message) {		
		infoDialogOrNotify(type, title, message, false);
	}
	
	public static void infoDialogOrNotify(NotificationType type, final String title, final String message, boolean itunesFullscreen) {
		// A stored don't-bother choice for this type or iTunes fullscreen both turn the dialog
		// into a notification.
		if (UISettings.getDontBother(type) || itunesFullscreen) {
			NotificationManager.notifyUser(title, message);				
		} else {
			// The dialog is built later on the UI thread, so this method returns before it opens.
			ZumoUI.asyncExec(new SafeRunnable() {
				public void safeRun() {
					DialogWithDontBother dialog = new DialogWithDontBother(ZumoUI.getInstance(), type, SWT.ICON_INFORMATION | SWT.OK);
					dialog.setTitle(title);
					dialog.setMessage(message);
					dialog.open();
				}
			});
		}
	}
}
