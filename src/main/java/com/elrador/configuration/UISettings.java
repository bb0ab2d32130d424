package com.elrador.configuration;

import com.elrador.notification.NotificationType;
import com.elrador.util.AppUtil;

import java.util.HashSet;

/**
 * User interface related settings.
 * 
 */
public class UISettings extends Settings {
	/**
	 * Whether the startup wizard should be shown, still outstanding.
	 */
	public static boolean getShowWizardOnStartup() {
		return prefs.getBoolean("ui.showWizardOnStartup", true);
	}

	public static void setShowWizardOnStartup(boolean choice) {
		prefs.putBoolean("ui.showWizardOnStartup", choice);
	}

	/**
	 * Whether the wizard should be shown when zeke access is requested by the
	 * user. Default is false.
	 * 
	 * @see #getShowWizardOnStartup
	 * @see #setShowWizardOnStartup
	 */
	public static boolean getShowWizardOnOpen() {
		// The key starts with a capital S, unlike the other ui keys. Changing it would lose stored
		// values.
		return prefs.getBoolean("ui.ShowWizardOnOpen", false);
	}

	public static void setShowWizardOnOpen(boolean choice) {
		prefs.putBoolean("ui.ShowWizardOnOpen", choice);
	}

	/**
	 * Whether the user should be prompted about running the startup wizard when
	 * running the first time.
	 */
	public static boolean getShowTrayWizard() {
		return prefs.getBoolean("ui.showTrayWizard", false);
	}

	public static void setShowTrayWizard(boolean choice) {
		prefs.putBoolean("ui.showTrayWizard", choice);
	}
	
	/**
	 * The next (predetermined) time at which a notification should be displayed.
	 */
	public static long getNextNotification() {
		// Returns -1 when no notification time is stored.
		return prefs.getLong("ui.nextNotification", -1);
	}
	

	/**
	 * Update the next time at which a notification should be displayed.
	 * 
	 * @param time
	 */
	public static void setNextNotification(long time) {
		prefs.putLong("ui.nextNotification", time);
	}
	
	/**
	 * The frequency between notifications to be displayed.
	 */
	public static long getFrequencyNotification() {
		// Returns -1 when no frequency is stored.
		return prefs.getLong("ui.frequencyNotification", -1);
	}
	

	/**
	 * Set the frequency between notifications to be displayed.
	 * 
	 * @param frequency
	 */
	public static void setFrequencyNotification(long frequency) {
		prefs.putLong("ui.frequencyNotification", frequency);
	}

	/**
	 * The title of the next notification to display.
	 */
	public static String getNotificationTitle() {
		// Returns null when no title is stored. Preferences.put throws NullPointerException for a
		// null title.
		return prefs.get("ui.notificationTitle", null);
	}


	/**
	 * Add a new title to display in the next notification.
	 * 
	 * @param title
	 */
	public static void setNotificationTitle(String title) {
		prefs.put("ui.notificationTitle", title);
	}
	
	/**
	 * The message of the next notification to display.
	 */
	public static String getNotifcationMessage() {
		return prefs.get("ui.notificationMessage", null);
	}


	/**
	 * Add a new message to display in the next notification.
	 * 
	 * @param message
	 */
	public static void setNotifcationMessage(String message) {
		prefs.put("ui.notificationMessage", message);
	}
	
	

	/**
	 * If a particular Tutorial item has been viewed, return the dont ask again
	 * value.
	 * 
	 * @param tutorial
	 *            tutorial constants or a String key to the tutorial item
	 */
	public static boolean getTutorialViewed(String tutorial) {
		return getTutorialViewedInternal().contains(tutorial);
	}

	/**
	 * The whole set is read, extended and written back each time, even when the tutorial is
	 * already present.
	 */
	public static void setTutorialViewed(String tutorial) {
		HashSet<String> tutorialViewed = getTutorialViewedInternal();
		tutorialViewed.add(tutorial);
		setTutorialViewedInternal(tutorialViewed);
	}

	private static HashSet<String> getTutorialViewedInternal() {
		// The byte array is null when the key is absent. A new empty set is passed alongside it.
		return AppUtil.deserialize(prefs.getByteArray("ui.tutorialViewed",
				null), new HashSet<String>());
	}

	private static void setTutorialViewedInternal(HashSet<String> tutorialViewed) {
		byte[] data = AppUtil.serialize(tutorialViewed);
		// If serialization returns null, the previously stored set stays unchanged.
		if (data != null) {
			prefs.putByteArray("ui.tutorialViewed", data);
		}
	}

	/**
	 * If a particular wizard has been run at once.
	 * 
	 * @param wizard
	 *            tutorial constants or a String key to the wizard item
	 */
	public static boolean getWizardRun(String wizard) {
		return getWizardRunInternal().contains(wizard);
	}

	/**
	 * The wizard key is also used as the alias in the MiscSettings has-audio key.
	 */
	public static void setWizardRun(String wizard) {
		HashSet<String> wizardRun = getWizardRunInternal();
		wizardRun.add(wizard);
		setWizardRunInternal(wizardRun);
		
		// When a new wizard runs, remove has audio details, we want to rescan
		// the directories
		MiscSettings.removeHasAudio(wizard);
	}

	private static HashSet<String> getWizardRunInternal() {
		return AppUtil.deserialize(
				prefs.getByteArray("ui.wizardRun", null),
				new HashSet<String>());
	}

	private static void setWizardRunInternal(HashSet<String> wizardsRun) {
		byte[] data = AppUtil.serialize(wizardsRun);
		if (data != null) {
			prefs.putByteArray("ui.wizardRun", data);
		}
	}

	/**
	 * If a particular media mover has been run at once.
	 * 
	 * @param mover
	 *            a String key to the media mover item
	 */
	public static boolean getMediaMoverRun(String mover) {
		return getMediaMoverRunInternal().contains(mover);
	}

	public static void setMediaMoverRun(String mover) {
		HashSet<String> moverRun = getMediaMoverRunInternal();
		moverRun.add(mover);
		setMediaMoverRunInternal(moverRun);
	}

	private static HashSet<String> getMediaMoverRunInternal() {
		return AppUtil.deserialize(
				prefs.getByteArray("ui.mediaMoverRun", null),
				new HashSet<String>());
	}

	private static void setMediaMoverRunInternal(HashSet<String> wizardsRun) {
		byte[] data = AppUtil.serialize(wizardsRun);
		if (data != null) {
			prefs.putByteArray("ui.mediaMoverRun", data);
		}
	}

	/**
	 * If a particular Notification type has been marked as don't bother again.
	 * 
	 * @param type
	 *            NotificationType.
	 * @return Whether that notification should no longer be shown.
	 */
	public static boolean getDontBother(NotificationType type) {
		// The key is built from the enum constant name, so renaming a NotificationType constant
		// loses its stored choice.
		return prefs.getBoolean("ui." + type.name() + ".dontBother", false);
	}

	public static void setDontBother(NotificationType type, boolean choice) {
		prefs.putBoolean("ui." + type.name() + ".dontBother", choice);
	}

	/**
	 * Whether to show first close notification
	 */
	public static boolean getFirstPopupClose() {
		// Reading consumes the flag: the first call returns true and stores false, and every later
		// call returns false.
		boolean firstClose = prefs.getBoolean("ui.firstPopupClose", true);
		if (firstClose)
			prefs.putBoolean("ui.firstPopupClose", false);

		return firstClose;
	}

	/**
	 * Use this function to determine if a desktop alias should be created on the
	 * desktop.
	 * 
	 * @return whether the user has chosen to create the desktop alias
	 */
	public static boolean getCreateDesktopAlias() {
		return prefs.getBoolean("ui.createDesktopAlias", true);
	}

	/**
	 * Sets whether a desktop alias should be created on the desktop.
	 * 
	 * @param create
	 *            whether the desktop alias should be created
	 */
	public static void setCreateDesktopAlias(boolean create) {
		prefs.putBoolean("ui.createDesktopAlias", create);
	}

	/**
	 * @return {@code true} if the first upload balloon has been shown,
	 *         otherwise {@code false}.
	 */
	public static boolean getFirstUploadNotificationShown() {
		return prefs.getBoolean("ui.firstUploadNotificationShown", false);
	}

	/**
	 * Sets to {@code true} that the first upload balloon has been shown.
	 */
	public static void setFirstUploadNotificationShown() {
		// Only ever sets true. No method here clears it; only clearPrefs does.
		prefs.putBoolean("ui.firstUploadNotificationShown", true);
	}

	/**
	 * @return {@code true} if the first upload finished balloon has been shown,
	 *         otherwise {@code false}.
	 */
	public static boolean getFirstUploadFinishedNotificationShown() {
		return prefs.getBoolean("ui.firstUploadFinishedNotificationShown",
				false);
	}

	/**
	 * Sets to {@code true} that the first upload finished balloon has been
	 * shown.
	 */
	public static void setFirstUploadFinishedNotificationShown() {
		prefs.putBoolean("ui.firstUploadFinishedNotificationShown", true);
	}

	/**
	 * Sets language of the application.
	 * 
	 * @param lang
	 *            the language id of the application
	 */
	public static void setLanguage(String lang) {
		prefs.put("ui.language", lang);
	}

	/**
	 * Returns language of the application.
	 * 
	 * @return the language id of the application
	 */
	public static String getLanguage() {
		// Returns null when no language has been chosen.
		return prefs.get("ui.language", null);
	}

	public static boolean shouldUseBlackIcon() {
		return prefs.getBoolean("ui.mac.blackIcon", false);
	}

	/**
	 * Sets whether black tray icon mode is active.
	 * 
	 * @param useBlackIcon
	 *            whether to use black icon mode or not
	 */
	public static void setUseBlackIcon(boolean useBlackIcon) {
		prefs.putBoolean("ui.mac.blackIcon", useBlackIcon);
	}

	public static boolean shouldShowInDock() {
		return prefs.getBoolean("ui.mac.showInDock", false);
	}

	/**
	 * Sets whether an application icon should be shown in the dock.
	 * 
	 * @param showInDock
	 *            whether an application icon should be shown in the dock
	 */
	public static void setShowInDock(boolean showInDock) {
		prefs.putBoolean("ui.mac.showInDock", showInDock);
	}
}
