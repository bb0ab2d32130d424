/*
 * Names Windows update downloads and, for zip downloads, unpacks them and points the launcher
 * setting at the unpacked copy.
 */
package com.elrador.update;

import com.elrador.configuration.AppSettings;
import com.elrador.os.NativeHelper;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;

public class WindowsUpdater extends AutoUpdater {
	@Override
	protected String getUpdateFileName(boolean currentPlatformExtension) {
		String filename = "zumodrive-installer-" + updateVersion;
		if(currentPlatformExtension) {
			String ext = updateFromZip?".zip":".exe";
			filename += ext;
		}
		return filename;
	}
	
	@Override
	protected void postDownload() throws Exception {
		// Installer downloads need no processing; the downloaded file stays the update file.
		if (!updateFromZip) {
			return;
		}

		/* Unzip */
		File destDir = new File(AppSettings.getAppTempDir(), "app");
		destDir.mkdirs();

		File destFile = new File(destDir, getUpdateFileName(false));
		if(destFile.exists()) {
			FileUtility.delete(destFile);
		}
		
		// Extracts into a folder named with the bare file name under the app temp directory, after
		// removing any earlier copy.
		if (!FileUtility.unzip(updateFile, destFile)) {
			throw new IOException("Couldn't extract zipped file");
		}

		File launcherName = new File(destFile, NativeHelper.launcherNameWithExt());
		// A zip is accepted only if it contains the launcher: the launcher path is saved, the zip
		// is deleted and updateFile then names the folder. Otherwise the exception makes the base
		// class discard the update.
		if (launcherName.exists()) {
			AppSettings.setLauncherPath(launcherName.getAbsolutePath());
			AppSettings.save();
			FileUtility.delete(updateFile);
			updateFile = destFile;
		} else {
			throw new IOException("Zip did not contain bootstrapper. Time to revert");
		}
	}
}
