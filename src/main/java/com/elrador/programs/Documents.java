/*
 * Describes the user's documents folder as a media source of type Documents. It is always
 * installed, never scanned and reports no media, with no scan roots or blacklist. Its root is the
 * documents path, fetched once through the native special-folder call and cached, and the download
 * subfolders under that root are excluded.
 */
package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.media.MediaType;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Documents extends MediaProgram {
  protected static I18n i18n = I18nFactory.getI18n(
      Documents.class,"com.elrador.i18n.Messages");

  private File cachedDocumentsFolder = null;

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
    return i18n.tr("Documents");
  }

  @Override
  public boolean doScan() {
    return false;
  }

  @Override
  public File getRoot() {
    return getCachedDocumentFolder();
  }

  @Override
  public String getRootIconPath() {
    return null;
  }

  @Override
  public Set<File> getExclusions() {
    // Downloads and My Downloads are resolved directly under the documents root. When no root was
    // found, the set comes back empty.
    Set<File> exclusions = new HashSet<File>();
    if (getCachedDocumentFolder() != null) {
      exclusions.add(new File(getCachedDocumentFolder(), "Downloads"));
      exclusions.add(new File(getCachedDocumentFolder(), "My Downloads"));
    }
    return exclusions;
  }


  @Override
  public Set<File> getBlacklist() {
    return new HashSet<File>();
  }

  @Override
  public MediaType getMediaType() {
    return MediaType.Documents;
  }

  @Override
  public String getIconPath() {
    return null;
  }

  /**
   * Only a non-null path is cached, so a failed lookup is retried on the next call.
   */
  protected File getCachedDocumentFolder() {
    if (cachedDocumentsFolder == null) {
      String documentPath = WindowsAPI.getSpecialFolderPaths(FolderType.Documents.ordinal());
      if (documentPath != null) {
        cachedDocumentsFolder = new File(documentPath);
      }
    }
    return cachedDocumentsFolder;
  }

  @Override
  public boolean hasMedia() {
    return false;
  }
}
