/*
 * Keeps miscellaneous flags, sizes and identifiers as "misc." keys in the Preferences node
 * inherited from Settings. Each getter reads its key and returns a fixed default when the key is
 * absent. The per-alias audio flag builds its key from a format template. Saving the playlist
 * choice also calls into PlaylistManager. The machine UUID is created on first read and stored.
 */
package com.elrador.configuration;

import com.elrador.media.itunes.PlaylistManager;

import java.util.UUID;

/**
 * Settings related to tracking stuff.
 * 
 */
public class MiscSettings extends Settings {
	private final static String NULL_MODE = "misc.inNullMode";
	/**
	 * The %s is filled with the alias, so alias "music" gives "misc.music.hasAudio"; the get, set
	 * and remove methods must all format it the same way to reach the same key.
	 */
	private final static String HAS_AUDIO = "misc.%s.hasAudio";
	private final static String HAS_CRITICAL_ERRORS = "misc.hasCriticalErrors";
	private final static String CRITICAL_ERRORS_LAST_REPORTED = "misc.criticalErrorsLastReported";
	private final static String HAS_DESKTOP = "misc.hasDesktop";
	private final static String ALWAYS_CHUNK = "misc.alwaysChunk";
	private final static String DB_MIGRATED = "misc.DBMigrated";
	private final static String NO_UI = "misc.noUI";
	private final static String DRIVE_TO_MOUNT = "misc.driveToMount";
	private final static String SYNC_PLAYLISTS = "misc.syncPlaylists";
	private final static String SKIP_UPDATE_VERSION = "misc.skipUpdateVersion";
	private final static String MACHINE_UUID = "misc.machineUUID";
	private final static String DOWNLOAD_METADATA_CHUNKS = "misc.downloadMetadataChunks";

	/**
	 * Whether we're currently in null mode.
	 */
	public static boolean getInNullMode() {
		return prefs.getBoolean(NULL_MODE, false);
	}

	public static void setInNullMode(boolean inNullMode) {
		prefs.putBoolean(NULL_MODE, inNullMode);
	}

	/**
	 * Whether audio files were found on the disk for the alias.
	 */
	public static boolean getHasAudio(String alias) {
		// A null alias is formatted as the text "null", so it still maps to one shared key.
		return prefs.getBoolean(String.format(HAS_AUDIO, alias), false);
	}

	public static void setHasAudio(String alias, boolean hasAudio) {
		prefs.putBoolean(String.format(HAS_AUDIO, alias), hasAudio);
	}

	/**
	 * Remove the associated has audio details for alias.
	 */
	public static void removeHasAudio(String alias) {
		// After removal, getHasAudio falls back to its default of false for this alias.
		prefs.remove(String.format(HAS_AUDIO, alias));
	}

	/**
	 * Whether another desktop is known for the account.
	 */
	public static boolean hasOtherDesktop() {
		return prefs.getBoolean(HAS_DESKTOP, false);
	}

	public static void setHasOtherDesktop(boolean hasOtherDesktop) {
		prefs.putBoolean(HAS_DESKTOP, hasOtherDesktop);
	}

	/**
	 * Reports how much space is being used on the server.
	 */
	public static long getTempServerSize() {
		// This key is written as a literal in both getter and setter, so both spellings must
		// change together.
		return prefs.getLong("misc.tempServerSize", 0);
	}

	public static void setTempServerSize(long size) {
		prefs.putLong("misc.tempServerSize", size);
	}

	/**
	 * Set the total disk quota.
	 */
	public static void setDiskQuota(long quota) {
		prefs.putLong("misc.diskQuota", quota);
	}

	/**
	 * Disk quota of account.
	 */
	public static long getDiskQuota() {
		// The long 100L makes the product long: 100 * 1073741824 = 107374182400 bytes when no
		// quota was stored.
		return prefs.getLong("misc.diskQuota", 100L * (1 << 30));
	}

	/**
	 * Report how much space is left.
	 */
	public static long getTempSpaceLeft() {
		return prefs.getLong("misc.tempSpaceLeft", 0);
	}

	public static void setTempSpaceLeft(long space) {
		prefs.putLong("misc.tempSpaceLeft", space);
	}

	public static boolean getHasCriticalErrors() {
		return prefs.getBoolean(HAS_CRITICAL_ERRORS, false);
	}

	public static void setHasCriticalErrors(boolean hasCriticalErrors) {
		prefs.putBoolean(HAS_CRITICAL_ERRORS, hasCriticalErrors);
	}

	/**
	 * Last Error Report Time in Seconds
	 */
	public static long getLastErrorReportTimeInSec() {
		// Returns 0 when no report time has been stored.
		return prefs.getLong(CRITICAL_ERRORS_LAST_REPORTED, 0);
	}

	/**
	 * Set Last Error Report Time in Seconds
	 */
	public static void setLastErrorReportTimeInSec(long time) {
		prefs.putLong(CRITICAL_ERRORS_LAST_REPORTED, time);
	}

	public static boolean getAlwaysChunk() {
		return prefs.getBoolean(ALWAYS_CHUNK, false);
	}

	public static void setAlwaysChunk(boolean alwaysChunk) {
		prefs.putBoolean(ALWAYS_CHUNK, alwaysChunk);
	}

	public static boolean getDBMigrated() {
		return prefs.getBoolean(DB_MIGRATED, false);
	}

	public static void setDBMigrated(boolean migrated) {
		prefs.putBoolean(DB_MIGRATED, migrated);
	}

	public static boolean getNoUI() {
		return prefs.getBoolean(NO_UI, false);
	}

	public static void setNoUI(boolean noUI) {
		prefs.putBoolean(NO_UI, noUI);
	}
	
	public static String getDriveToMount() {
		// Falls back to "Z" when no drive letter has been stored.
		return prefs.get(DRIVE_TO_MOUNT, "Z");
	}
	
	public static void setDriveToMount(String drive) {
		prefs.put(DRIVE_TO_MOUNT, drive);
	}
	
	public static void setSyncPlaylists(boolean syncPlaylists) {
		// The new value is stored before PlaylistManager is asked to redo its importer
		// registration.
		prefs.putBoolean(SYNC_PLAYLISTS, syncPlaylists);
		PlaylistManager.getInstance().handleImporterRegistration();
	}
	
	public static boolean getSyncPlaylists() {
		// Unlike most flags here, this one defaults to true.
		return prefs.getBoolean(SYNC_PLAYLISTS, true);
	}
	
	public static void setSkipUpdateVersion(float skipVersion) {
		prefs.putFloat(SKIP_UPDATE_VERSION, skipVersion);
	}
	
	public static float getSkipUpdateVersion() {
		// Returns 0 when no version to skip has been stored.
		return prefs.getFloat(SKIP_UPDATE_VERSION, 0);
	}
	
	public static String getMachineUUID() {
		String uuid = prefs.get(MACHINE_UUID, null);
		// Only the first call finds no stored value; it generates a random UUID and stores it, so
		// later calls return the same string until the key is cleared.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs.put(MACHINE_UUID, uuid);
		}
		return uuid;
	}
	
	public static void setDownloadMetadataChunks(boolean downloadMetadataChunks) {
		prefs.putBoolean(DOWNLOAD_METADATA_CHUNKS, downloadMetadataChunks);
	}
	
	public static boolean getDownloadMetadataChunks() {
		return prefs.getBoolean(DOWNLOAD_METADATA_CHUNKS, false);
	}
}
