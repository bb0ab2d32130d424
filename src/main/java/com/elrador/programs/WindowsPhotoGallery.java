/*
 * Describes the Vista-or-later photo program as one whose photos live in the folders NativeHelper
 * reports as photo folders. The scan roots are those folders that exist as directories. The photo
 * count walks each root and counts the files whose extension is in the photo extension set. The
 * album count is always zero, and the exclusions and blacklist are always empty.
 */
package com.elrador.programs;

import com.elrador.media.Media;
import com.elrador.media.MediaType;
import com.elrador.os.NativeHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.TreeWalker;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Windows Photo Gallery, which comes with Windows Vista and later and shows the photos in the user's Pictures folder.
 */
public class WindowsPhotoGallery extends PhotoProgram {
    protected static I18n i18n = I18nFactory.getI18n(
        WindowsPhotoGallery.class,"com.elrador.i18n.Messages");

    @Override
    public boolean isInstalled() {
        return NativeHelper.isVistaOrBetter();
    }

    @Override
    public long getAlbumCount() {
        return 0;
    }

    @Override
    public long getPhotoCount() {
        // A one-element array, because the anonymous walker cannot assign to a captured local
        // variable.
        final long[] count = new long[1];
        for (File scanRoot : getScanRoots()) {
            new TreeWalker() {
                @Override
                public void processFile(File child) {
                    // Only files whose extension is in the photo set add to the count. A folder
                    // shared by two roots would be counted twice.
                    if (Media.getExtensions(MediaType.Photo).contains(FileUtility.getExtension(child))) {
                        count[0] += 1;
                    }
                }
            }.walk(scanRoot, true);
        }
        return count[0];
    }

    @Override
    public Set<File> getScanRoots() {
        Set<File> roots = new HashSet<File>();
        // Missing folders and plain files are skipped, and the HashSet drops duplicates.
        for (File folder : NativeHelper.getPhotoFolder()) {
            if (folder.isDirectory()) {
                roots.add(folder);
            }
        }
        return roots;
    }

    @Override
    public String getIconPath() {
        return "wizard/media/photo_gallery_icon_medium.png";
    }

    @Override
    public String getProgramName() {
        return i18n.tr("Windows Photo Gallery");
    }

    @Override
    public boolean doScan() {
        return true;
    }

    @Override
    public File getRoot() {
        // Relies on getPhotoFolder returning at least one folder. The first one is returned
        // whether or not it exists.
        return NativeHelper.getPhotoFolder()[0];
    }

    @Override
    public String getRootIconPath() {
        return "folders/photo.png";
    }

    @Override
    public Set<File> getExclusions() {
        // A new empty set on each call, so a caller may change it without affecting later calls.
        return new HashSet<File>();
    }

    @Override
    public Set<File> getBlacklist() {
        return new HashSet<File>();
    }
}
