package com.elrador.configuration;

/**
 * Settings related to sharing.
 */
public class ShareSettings extends Settings {
	/**
	 * 
	 * @param permission
	 *            including one of Share.FULL_PERMISSION,
	 *            Share.CONTRIBUTE_PERMISSION, Share.VIEW_PERMISSION
	 */
	public static void setDefaultPermission(int permission) {
		prefs.putInt("share.defaultPermission", permission);
	}

	public static int getDefaultPermission() {
		// Returns 2 when no default permission has been stored.
		return prefs.getInt("share.defaultPermission", 2);
	}
}
