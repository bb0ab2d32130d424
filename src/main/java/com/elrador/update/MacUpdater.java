/*
 * Names macOS update downloads as a zip or a disk image depending on updateFromZip; postDownload
 * does nothing, so the base class records the downloaded file itself as the update.
 */
package com.elrador.update;

import com.elrador.configuration.AppSettings;
import com.elrador.os.NativeHelper;
import com.elrador.util.FileUtility;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacUpdater extends AutoUpdater {
	@Override
	protected String getUpdateFileName(boolean currentPlatformExtension) {
		String filename = "zumodrive-" + updateVersion;
		if(currentPlatformExtension) {
			String ext = updateFromZip?".zip":".dmg";
			filename += ext;
		}
		return filename;
	}
	
	private void doDmg() throws Exception {
		String mountPath = NativeHelper.runCommand(new String[] {"hdiutil", "mount", updateFile.getAbsolutePath()}, true);
		File mountDir = new File("/Volumes/ZumoDrive Install");
		File pkg = null;
		
		try {
		    Matcher m = Pattern.compile(".*(\\/Volumes\\/ZumoDrive\\s*Install(.*\\S)?)\\s*\\Z",
		    		Pattern.DOTALL | Pattern.MULTILINE).matcher(mountPath);
	    	
	    	if(!m.matches()) {
	    		log.error("Update mount path not found: " + mountPath);
	    		throw new Exception("Could find mount path");
	    	}
	    	
	    	mountDir = new File(m.group(1));
	    	
			File installerDir = mountDir;
			File src = new File(installerDir, "Install ZumoDrive.pkg");
	
			if(!src.exists()) {
				throw new Exception("Source package doesn't exist");
			} 
	
			File dest = new File(AppSettings.getUpdateDirectory(), "Install ZumoDrive.pkg");
			if(dest.exists()) {
				FileUtility.delete(dest);
			}
			
			FileUtility.copy(src, dest);
			pkg = dest;
		} finally {
			NativeHelper.runCommand(new String[] {"umount", mountDir.getAbsolutePath()});
			if(updateFile.exists()) {
				updateFile.delete();
			}
		}
		
		if(pkg != null) {
			updateFile = pkg;
		}
	}
	
	@Override
	protected void postDownload() throws Exception {
	}
	
}
