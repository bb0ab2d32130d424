/*
 * Reports iPhoto as a photo program that is never installed and has zero photos and albums. It has
 * no root, scan roots, exclusions or blacklist, and scanning is off.
 */
package com.elrador.programs;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class IPhoto extends PhotoProgram {
    protected static I18n i18n = I18nFactory.getI18n(
        IPhoto.class,"com.elrador.i18n.Messages");

    @Override
    public boolean isInstalled() {
        return false;
    }

    /**
     * With both counts fixed at zero, the inherited hasMedia check always returns false for this
     * program.
     */
    @Override
    public long getAlbumCount() {
        return 0;
    }

    @Override
    public long getPhotoCount() {
      return 0;
    }

    @Override
    public Set<File> getScanRoots() {
        return new HashSet<File>();
    }

    @Override
    public String getIconPath() {
        return "";
    }

    @Override
    public String getProgramName() {
        return i18n.tr("iPhoto");
    }

    @Override
    public boolean doScan() {
        return false;
    }

    @Override
    public File getRoot() {
        return null;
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

}
