package com.elrador.configuration;

import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamerManager;
import com.elrador.util.LRUCache;

/**
 * Settings related to managing the speed at which we load and check for remote
 * changes.
 * 
 */
public class SpeedSettings extends Settings {

	/**
	 * Default chunk size.
	 */
	protected static final long DEFAULT_DOWNLOAD_CHUNK_SIZE = 4l * (1l << 20);
	/**
	 * Default download chunk is 4 MiB and default upload chunk is 8 MiB. Both maxima are 32 MiB;
	 * the minima are 512 KiB for download and 4 MiB for upload.
	 */
	protected static final long DEFAULT_UPLOAD_CHUNK_SIZE = 8l * (1l << 20);

	/**
	 * Maximum allowed chunk size.
	 */
	protected static final long MAX_DOWNLOAD_CHUNK_SIZE = 32l * (1l << 20);
	protected static final long MAX_UPLOAD_CHUNK_SIZE = 32l * (1l << 20);

	/**
	 * Min allowed chunk size for a download.
	 */
	protected static final long MIN_DOWNLOAD_CHUNK_SIZE = (1l << 20) / 2l;
	
	protected static final long MIN_UPLOAD_CHUNK_SIZE = 4l * (1l << 20);

	/**
	 * Customize how long it should take to finish a chunk.
	 */
	protected static final int SECONDS_PER_DOWNLOAD_CHUNK = 10;
	protected static final int SECONDS_PER_UPLOAD_CHUNK = 60;

	/**
	 * Default percentage at which we will use the computer.
	 */
	protected static final int DEFAULT_SCALE_FACTOR = 100;

	/**
	 * When we are in dynamic disk mode, this is the lowest we're allowed to go.
	 */
	protected static final int MINIMUM_SCALE_FACTOR = 0;

	/**
	 * Maximum disk usage for dynamic disk mode.
	 */
	protected static final int MAXIMUM_SCALE_FACTOR = 100;

	/**
	 * Per-file ramp: successive calls for the same file scale the size by 0.125, 0.25, 0.5 and
	 * 0.75, then stay at 1.0.
	 */
	protected static final double[] CHUNK_MULTIPLIER = { 0.125, 0.25, 0.5,
		0.75, 1.0 };

	/**
	 * Keep information about the chunk factor indices that were used for the
	 * last set of chunk downloads for each file.
	 */
	protected static LRUCache<RemoteFile, Integer> chunkFactorIndex =
		new LRUCache<RemoteFile, Integer>(StreamerManager.NUM_THREADS);
	
	/**
	 * The maximum amount of download bandwidth which can be used.
	 * 
	 * @return The maximum number of bytes per second, 0 if no limit is set.
	 */
	public static long getMaxDownloadBandwidth() {
		// Unthrottled automatic mode reports no limit, whatever value is stored.
		if (getAutomaticUnthrottled()) {
			return 0;
		}
		return prefs.getLong("speed.maxDownloadBandwidth", 0);
	}

	/**
	 * Set the maximum number of bytes per second to use for downloads.
	 * 
	 * @param max
	 *            the maximum desired, 0 if no limit should be set.
	 */
	public static void setMaxDownloadBandwidth(long max) {
		setMaxDownloadBandwidth(max, true);
	}

	/**
	 * Set the maximum number of bytes per second to use for downloads.
	 * 
	 * @param max
	 *            the maximum desired, 0 if no limit should be set.
	 * @param automatic
	 *            determine whether the automatic param is enabled before
	 *            setting.
	 */
	public static synchronized void setMaxDownloadBandwidth(long max,
			boolean automatic) {
		// When automatic is true, the call is ignored unless automatic mode is on.
		// setAutomaticMode relies on storing true first.
		if (automatic && !getAutomaticMode()) {
			return;
		}
		prefs.putLong("speed.maxDownloadBandwidth", max);

		// Example: 1 MiB/s times 10 s is 10 MiB. Doubling from 512 KiB stops at 16 MiB.
		long downloadChunkSize =
			getChunkSize(max * SECONDS_PER_DOWNLOAD_CHUNK, true);
		setDownloadChunkSize(downloadChunkSize);
	}
	
	/**
	 * Set how long it took to download the last full chunk. 
	 * 
	 * @param waitTime duration (in seconds)
	 */
	public static synchronized void setLastFullChunkDownloadTime(long waitTime) {
		long dcsize = 0;
		
		// Adaptive sizing runs only when no download limit is in force.
		if (getMaxDownloadBandwidth() > 0)
			return;
		
		dcsize = getDownloadChunkSize();
		
		// Doubles, up to 32 MiB, when the last chunk took under 5 seconds (half the 10-second
		// target). Halves, down to 512 KiB, when it took over 20 seconds.
		if (dcsize < MAX_DOWNLOAD_CHUNK_SIZE &&
			SECONDS_PER_DOWNLOAD_CHUNK > (2*waitTime)){
			
			dcsize = Math.min(MAX_DOWNLOAD_CHUNK_SIZE, getDownloadChunkSize()*2);
			setDownloadChunkSize(dcsize);
		}
		// The two branches never both fire in one call, because waitTime cannot be both under 5
		// and over 20.
		if (dcsize > MIN_DOWNLOAD_CHUNK_SIZE &&
			waitTime > (2 * SECONDS_PER_DOWNLOAD_CHUNK)) {
			
			dcsize = Math.max(getDownloadChunkSize() / 2,
					MIN_DOWNLOAD_CHUNK_SIZE);
			setDownloadChunkSize(dcsize);
		}
	}

	/**
	 * The maximum amount of upload bandwidth which can be used.
	 * 
	 * @return The maximum number of bytes per second, 0 if no limit is set.
	 */
	public static long getMaxUploadBandwidth() {
		if (getAutomaticUnthrottled()) {
			return 0;
		}
		return prefs.getLong("speed.maxUploadBandwidth", 0);
	}

	/**
	 * Set the maximum number of bytes per second to use for uploads.
	 * 
	 * @param max
	 *            the maximum desired, 0 if no limit should be set.
	 */
	public static void setMaxUploadBandwidth(long max) {
		setMaxUploadBandwidth(max, true);
	}

	/**
	 * Set the maximum number of bytes per second to use for uploads.
	 * 
	 * @param max
	 *            the maximum desired, 0 if no limit should be set.
	 * @param automatic
	 *            determine whether the automatic param is enabled before
	 *            setting.
	 */
	public static synchronized void setMaxUploadBandwidth(long max,
			boolean automatic) {
		if (automatic && !getAutomaticMode()) {
			return;
		}
		prefs.putLong("speed.maxUploadBandwidth", max);

		long uploadChunkSize =
			getChunkSize(max * SECONDS_PER_UPLOAD_CHUNK, false);
		setUploadChunkSize(uploadChunkSize);
	}
	
	/**
	 * Set how long it took to upload the last full chunk. 
	 * 
	 * @param waitTime duration (in seconds)
	 */
	public static synchronized void setLastFullChunkUploadTime(long waitTime) {
		long ucsize = 0;
		
		if (getMaxUploadBandwidth() > 0)
			return;
		
		ucsize = getUploadChunkSize();
		
		// Upload doubles when a chunk took under 30 seconds and halves when it took over 120
		// seconds. At most one branch runs.
		if (ucsize < MAX_UPLOAD_CHUNK_SIZE && 
			SECONDS_PER_UPLOAD_CHUNK > (2 * waitTime)){
			
			ucsize = getUploadChunkSize()*2;
			setUploadChunkSize(ucsize);
		}else if (ucsize > MIN_UPLOAD_CHUNK_SIZE && waitTime > (2 * SECONDS_PER_UPLOAD_CHUNK)){
			ucsize = getUploadChunkSize()/2;
			setUploadChunkSize(ucsize);
		}
	}

	/**
	 * Controls the size of chunks for downloading.
	 * 
	 * @return Download chunk size, default is 4MB
	 */
	public static long getDownloadChunkSize() {
		return getDownloadChunkSize(null);
	}

	/**
	 * Controls the size of chunks for downloading the given file. Because the
	 * whole file may not downloaded at once this uses a non-deterministic
	 * adjusting chunk size to estimate the files appropriate size to hand off
	 * to the server in subsequent chunks.
	 * 
	 * @param file
	 *            File to return the chunk size for
	 * @return Download chunk size, default is 4MB
	 */
	public static long getDownloadChunkSize(RemoteFile file) {
		long dcSize = prefs.getLong("speed.downloadChunkSize",
				DEFAULT_DOWNLOAD_CHUNK_SIZE);
		if (file != null) {
			Integer index = chunkFactorIndex.get(file);
			if (index == null) {
				// A file with no cache entry starts at the first multiplier.
				index = new Integer(0);
			}
			// Example: a stored 4 MiB at index 0 gives 512 KiB. The index advances once per call
			// and stops at the last entry.
			dcSize = (long) (((double) dcSize) * CHUNK_MULTIPLIER[index]);
			if (index < (CHUNK_MULTIPLIER.length - 1)) {
				chunkFactorIndex.put(file, index + 1);
			}
		}
		// The clamp applies after the multiplier, so early ramp steps never go below 512 KiB or
		// above 32 MiB.
		if (dcSize < MIN_DOWNLOAD_CHUNK_SIZE) {
			return MIN_DOWNLOAD_CHUNK_SIZE;
		}
		if (dcSize > MAX_DOWNLOAD_CHUNK_SIZE) {
			return MAX_DOWNLOAD_CHUNK_SIZE;
		}
		return dcSize;
	}

	/**
	 * Put in bytes.
	 * 
	 * @param size
	 */
	public static void setDownloadChunkSize(long size) {
		prefs.putLong("speed.downloadChunkSize", size);
	}

	/**
	 * Unlike the download getter, the stored value is returned without clamping.
	 */
	public static long getUploadChunkSize() {
		return prefs.getLong("speed.uploadChunkSize", DEFAULT_UPLOAD_CHUNK_SIZE);
	}

	public static void setUploadChunkSize(long size) {
		prefs.putLong("speed.uploadChunkSize", size);
	}

	/**
	 * The chunk size doesn't directly depend upon the bandwidth limit, but it
	 * should not be smaller than the bandwidth limit or there will be a delay
	 * between chunks. This function sets up how the chunk size relates to the
	 * bandwidth.
	 * 
	 * @param max
	 *            Maximum desired bandwidth
	 * @param download
	 *            Whether we are finding an upload or download size
	 * @return The chunk size in bytes.
	 */
	private static long getChunkSize(long max, boolean download) {
		// 0 means no limit, so the default size is returned instead of doubling.
		if (max == 0) {
			return download ? DEFAULT_DOWNLOAD_CHUNK_SIZE
					: DEFAULT_UPLOAD_CHUNK_SIZE;
		}
		long size = download ? MIN_DOWNLOAD_CHUNK_SIZE : MIN_UPLOAD_CHUNK_SIZE;
		long maxSize = download ? MAX_DOWNLOAD_CHUNK_SIZE
				: MAX_UPLOAD_CHUNK_SIZE;
		// Size stays a power-of-two multiple of the minimum. Both minima double exactly to 32 MiB,
		// so the result never exceeds the cap.
		while (size < max && size < maxSize) {
			size *= (long) 2;
		}
		return size;
	}

	/**
	 * Whether we're using the automatic disk usage mode.
	 */
	public static boolean getAutomaticMode() {
		return prefs.getBoolean("speed.automaticMode", true);
	}

	/**
	 * When setting the automatic mode, reset maximum download bandwidth.
	 * 
	 * @param choice
	 *            Default should be true.
	 */
	public static void setAutomaticMode(boolean choice) {
		prefs.putBoolean("speed.automaticMode", choice);
		if (choice) {
			// The one-argument setter now sees automatic mode on, so the limit is cleared. Turning
			// automatic mode off keeps the stored limit.
			setMaxDownloadBandwidth(0);
		}
	}

	/**
	 * Automation is sometimes too greedy with bandwidth. This is a simple scale
	 * from 0 to 100.
	 * 
	 * @return The automatic scale factor.
	 */
	public static int getAutomaticScaleFactor() {
		return prefs.getInt("speed.automaticScaleFactor", DEFAULT_SCALE_FACTOR);
	}

	public static void setAutomaticScaleFactor(int scale) {
		prefs.putInt("speed.automaticScaleFactor", scale);
	}

	/**
	 * @return {@link #MINIMUM_SCALE_FACTOR}
	 */
	public static int getMinimumAutomaticScaleFactor() {
		return MINIMUM_SCALE_FACTOR;
	}

	/**
	 * @return {@link #MAXIMUM_SCALE_FACTOR}
	 */
	public static int getMaximumAutomaticScaleFactor() {
		return MAXIMUM_SCALE_FACTOR;
	}

	/**
	 * User may be using automatic mode that is unthrottled, treats this as the
	 * same as manual unthrottled.
	 * 
	 * @return True if not restricting bandwidth.
	 */
	public static boolean getAutomaticUnthrottled() {
		// True only when automatic mode is on and the scale factor is exactly 100.
		return getAutomaticMode()
				&& getAutomaticScaleFactor() == SpeedSettings
						.getMaximumAutomaticScaleFactor();
	}
}
