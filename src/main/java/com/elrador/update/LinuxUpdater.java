/*
 * Names Linux update downloads, taking the extension from a bundled package_format resource; it
 * does no post-download work.
 */
package com.elrador.update;

import com.elrador.util.ResourceHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LinuxUpdater extends AutoUpdater {
	@Override
	protected String getUpdateFileName(boolean currentPlatformExtension) {
		String ext = "";
		File formatFile = ResourceHelper.findResource("package_format");
		if(formatFile != null) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(formatFile));
				String line = reader.readLine();
				// The extension is the text after the first colon of the first line, e.g.
				// format:deb gives deb; any error leaves it empty.
				ext = line.split(":")[1];
			} catch(Exception e) {
			}
		}
		String filename = "zumodrive-" + updateVersion;
		if(currentPlatformExtension) {
			filename += "." + ext;
		}
		return filename;
	}
	
	@Override
	protected void postDownload() throws Exception {
	}
	
}
