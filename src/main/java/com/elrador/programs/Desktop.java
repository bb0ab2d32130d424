/*
 * Describes the user's desktop folder as a media source of type Other. It is always reported as
 * installed, never scanned and holding no media, with no scan roots, exclusions or blacklist. Its
 * root is the desktop path, looked up once through the native special-folder call and then cached.
 */
package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.media.MediaType;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Desktop extends MediaProgram {
  protected static I18n i18n = I18nFactory.getI18n(
      Desktop.class,"com.elrador.i18n.Messages");

  private File cachedDesktopFolder = null;

  @Override
  public boolean isInstalled() {
    return true;
  }

  @Override
  public Set<File> getScanRoots() {
    return new HashSet<File>();
  }

  @Override
  public String getProgramName() {
    return i18n.tr("Desktop");
  }

  @Override
  public boolean doScan() {
    return false;
  }

  @Override
  public File getRoot() {
    return getCachedDesktopFolder();
  }

  @Override
  public String getRootIconPath() {
    return null;
  }

  @Override
  public Set<File> getExclusions() {
    return new HashSet<File>();
  }

  @Override
  public Set<File> getBlacklist() {
    return new HashSet<File>();
  }

  @Override
  public boolean hasMedia() {
    return false;
  }

  @Override
  public MediaType getMediaType() {
    return MediaType.Other;
  }

  @Override
  public String getIconPath() {
    return null;
  }

  /**
   * Asks the native call for the Desktop constant's ordinal and keeps the result. A null path is
   * not stored, so the next call asks again, and until a path is found this method returns null.
   */
  protected File getCachedDesktopFolder() {
    if (cachedDesktopFolder == null) {
      String desktopPath = WindowsAPI.getSpecialFolderPaths(FolderType.Desktop.ordinal());
      if (desktopPath != null) {
        cachedDesktopFolder = new File(desktopPath);
      }
    }
    return cachedDesktopFolder;
  }
}
