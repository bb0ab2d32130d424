/*
 * Gives every settings subclass one shared user Preferences node. save flushes it to the backing
 * store, clearPrefs removes every key in it, and failures from the backing store are ignored. Also
 * turns a string into a hex MD5 digest.
 */
package com.elrador.configuration;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Base class for settings stored in the user preferences.
 * 
 */
public abstract class Settings {

	/**
	 * The node is chosen by the package of Settings, so all subclasses share it and their keys
	 * must not collide.
	 */
	protected static Preferences prefs = Preferences
			.userNodeForPackage(Settings.class);

	/**
	 * Force the preferences to be stored.
	 */
	public static void save() {
		try {
			prefs.sync();
		} catch (BackingStoreException e) {
		}
	}

	/**
	 * Completely clears all Settings.
	 */
	public static void clearPrefs() {
		try {
			prefs.clear();
		} catch (BackingStoreException e) {
		}
	}
	
	protected static String getMD5(String password) {
		MessageDigest md;
		String digest = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(password.getBytes());
			// Signum 1 keeps the value positive; toString(16) drops leading zeros, so the hex text
			// can be shorter than 32 characters.
			BigInteger bigInt = new BigInteger(1, md.digest());
			digest = bigInt.toString(16);

		} catch (NoSuchAlgorithmException e) {
		}
		
		// Stays null if the MD5 algorithm is not available.
		return digest;

	}

}
