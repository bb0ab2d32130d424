/*
 * Declares static native calls that mount and unmount a drive, release unused files, read a
 * creation time, report external changes and check for or install a driver. All of them depend on
 * one native library that the static block loads when the class initializes, so a load failure
 * makes the class unusable.
 */
package com.elrador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WindowsZFSJNI{
	
	static{
		loadLibrary("WindowsZFSJNI");
	}
			
	public static native boolean mountDrive(String repoPath, String osxServerURL, char driveLetter, String volumeName);
	
	public static native boolean unMountDrive();
	
	public static native boolean releaseUnusedFiles();
	
	public static native long getCreationTime(String callerPath);
	
	public static native boolean reportExternalChanges(String callerPath, int reason);

	public static native boolean isDriverInstalled();
	
	public static native void installDriver(String callerPath);
	
	// Copies the native library from the classpath into a temp file and loads it from there.
	protected static void loadLibrary(String libname) {
        File tmp = null;
        try {
                // Gives the platform file name, for example "WindowsZFSJNI.dll" on Windows, which
                // serves as both the classpath resource name and the temp file prefix.
                String path = System.mapLibraryName(libname);
                tmp = File.createTempFile(path, ".lib");
                InputStream in = WindowsZFSJNI.class.getResourceAsStream("/" + path);
                // If the resource is absent, the temp file stays empty and System.load throws its
                // own UnsatisfiedLinkError, which this catch does not intercept.
                if (in != null) {
                        byte[] buf = new byte[4096];
                        OutputStream out = new FileOutputStream(tmp);
                        int read;
                        while ((read = in.read(buf)) >= 0) { 
                                out.write(buf, 0, read);
                        }
                        in.close();
                        out.close();
                }
                System.load(tmp.getAbsolutePath());
        } catch (Exception ex) {
                ex.printStackTrace();
                // Turns checked failures such as an IOException into the error type the JVM uses
                // for library load failures.
                throw new UnsatisfiedLinkError("Cannot find required library: " + libname);
        } finally {
                if (tmp != null) {
                        // Runs whether loading succeeded or not; the boolean result of delete is
                        // not checked.
                        tmp.delete();
                }
        }
	}
}
