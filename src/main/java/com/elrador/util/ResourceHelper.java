/*
 * Builds, once at class load, an ordered list of directories around a located anchor, and resolves
 * resource names against them. The anchor comes from the environment variable named by
 * RESOURCE_PATH or, failing that, from the classpath entry icon_status.png. Fixed subfolders of
 * its parent, grandparent and, when deep enough, great-great-grandparent are then added.
 * findResource walks the list in order, so earlier entries win.
 */
package com.elrador.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

public class ResourceHelper {
	
	public static final String RESOURCE_PATH = "ZUMODRIVE_RESOURCES";
	
	/**
	 * Filled once by the static block and never changed; its order is the lookup priority.
	 */
	private static File[] searchPaths;
	
	static {
		URL marker = ClassLoader.getSystemResource("icon_status.png");
		File iconDir;
		
		// The environment variable beats the classpath marker; a hint of /opt/app gives the anchor
		// /opt/app/icons, so /opt/app is searched first.
		String hint = System.getenv(RESOURCE_PATH);
		if (hint != null){
			iconDir = new File(new File(hint), "icons");
		}
		else if (marker != null) {
			try {
				// Here the anchor is the marker file itself, so its parent is the folder holding
				// icon_status.png.
				iconDir = new File(marker.toURI());
			} catch (URISyntaxException e) {
				// When the URL cannot become a URI, its raw path string is used instead.
				iconDir = new File(marker.getFile());
			}
		}
		else {
			iconDir = null;
		}
		
		if (iconDir == null || !iconDir.exists()) {
			// Thrown from a static initializer, this makes the class fail to load.
			throw new RuntimeException("Cannot load resource directory");
		}
		
		ArrayList<File> paths = new ArrayList<File>();
		paths.add(iconDir.getParentFile());
		// Nothing below the parent is added when the anchor has no grandparent.
		if (iconDir.getParentFile().getParentFile() != null){
			if (iconDir.getParentFile().getParentFile().getParentFile() != null){
			    paths.add(new File(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "flavor"), "HP"), "icons"));
			}
			paths.add(new File(iconDir.getParentFile(), "icons"));
			paths.add(new File(iconDir.getParentFile(), "music"));
			paths.add(new File(new File(iconDir.getParentFile().getParentFile(), "icons"), System.getProperty("os.name")));
			paths.add(new File(new File(iconDir.getParentFile().getParentFile(), "icons"), "windows"));		  
			paths.add(new File(iconDir.getParentFile().getParentFile(), "icons"));		
 			paths.add(new File(iconDir.getParentFile().getParentFile(), "music"));					
			paths.add(new File(new File(iconDir.getParentFile().getParentFile(), "icons"), "tutorial"));
			paths.add(iconDir.getParentFile().getParentFile());
			paths.add(new File(iconDir.getParentFile().getParentFile(), "db"));
			paths.add(new File(new File(iconDir.getParentFile().getParentFile(), "installer"), "Windows"));		  
			paths.add(new File(new File(iconDir.getParentFile().getParentFile(), "collateral"), "Windows"));
			paths.add(new File(new File(iconDir.getParentFile().getParentFile(), "collateral"), "music"));
			// This block needs four levels of ancestors above the anchor; a shallow path skips it.
			if (iconDir.getParentFile().getParentFile().getParentFile() != null && iconDir.getParentFile().getParentFile().getParentFile().getParentFile() != null){
				paths.add(iconDir.getParentFile().getParentFile().getParentFile().getParentFile());
				paths.add(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "icons"), System.getProperty("os.name")));
				paths.add(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "icons"), "windows"));
				paths.add(new File(iconDir.getParentFile().getParentFile(), "dist/app/ZumoDrive.app/Contents/Resources"));
				paths.add(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "dist/app/ZumoDrive.app/Contents/Resources"));
				paths.add(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "icons"));
				paths.add(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "music"));
				paths.add(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "icons"), "tutorial"));
				paths.add(new File(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "flavor"), "ZumoDrive"), "icons"));
				paths.add(new File(new File(new File(iconDir.getParentFile().getParentFile(), "flavor"), "ZumoDrive"), "icons"));
				paths.add(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "db"));
				paths.add(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "installer"), "Windows"));
				paths.add(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "collateral"), "Windows"));
				paths.add(new File(new File(iconDir.getParentFile().getParentFile().getParentFile().getParentFile(), "collateral"), "music"));
			}
		}
		searchPaths = paths.toArray(new File[0]);
	}
	
	/**
	 * Returns the first existing file or directory at name under the search paths, or null; name
	 * may contain subfolders.
	 */
	public static File findResource(String name) {
		for (File path: searchPaths) {
			File candidate = new File(path, name);
			if (candidate.exists()) {
				return candidate;
			}
		}
		return null;
	}


}
