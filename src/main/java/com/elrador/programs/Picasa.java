/*
 * Describes Picasa as a photo source whose folders to scan come from Picasa's own watched-folders
 * list under the user's profile. The location of that list depends on the Windows version. The
 * list is read once and cached. The photo count walks every cached root and counts files whose
 * extension belongs to the Photo media type, so it is recomputed on every call. Install state
 * comes from the native check, and there is no root, exclusion or blacklist.
 */
package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.media.Media;
import com.elrador.media.MediaType;
import com.elrador.os.Platform;
import com.elrador.util.FileUtility;
import com.elrador.util.TreeWalker;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class Picasa extends PhotoProgram {
    protected static I18n i18n = I18nFactory.getI18n(
        Picasa.class,"com.elrador.i18n.Messages");

    protected Set<File> _cachedScanRoots = null;

    @Override
    public boolean isInstalled() {
        return WindowsAPI.isPicasaInstalled();
    }

    @Override
    public long getAlbumCount() {
        return 0;
    }

    @Override
    public long getPhotoCount() {
        // A one-element array lets the anonymous walker add to the count, since locals captured by
        // the inner class can't be reassigned.
        final long[] count = new long[1];
        count[0] = 0;
        for (File scanRoot : getScanRoots()) {
            new TreeWalker() {
                @Override
                public void processFile(File child) {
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

        if (_cachedScanRoots == null) {
            // Picasa lists its watched folders one per line in watchedfolders.txt
            String userHome = System.getProperty("user.home");
            File watchedFoldersFile;
            // Vista and later keep the file under AppData/Local; older Windows keeps it under
            // Local Settings/Application Data. Both paths then continue through
            // Google/Picasa2Albums.
            if (Platform.isWindowsVistaOrHigher()) {
                watchedFoldersFile = new File(new File(new File(new File(new File(userHome, "AppData"), "Local"), "Google"), "Picasa2Albums"), "watchedfolders.txt");
            }
            else {
                watchedFoldersFile = new File(new File(new File(new File(new File(userHome, "Local Settings"), "Application Data"), "Google"), "Picasa2Albums"), "watchedfolders.txt");
            }
            // The set is created before reading, so a missing or unreadable file leaves an empty
            // cached set that is never read again.
            _cachedScanRoots = new HashSet<File>();
            try {
                Scanner scanner = new Scanner(watchedFoldersFile);
                try {
                    while (scanner.hasNextLine()) {
                        _cachedScanRoots.add(new File(scanner.nextLine()));
                    }
                }
                finally {
                    scanner.close();
                }
            }
            catch (IOException e) {
            }
        }
        return _cachedScanRoots;
    }

    @Override
    public String getIconPath() {
        return "wizard/media/picasa_icon_medium.png";
    }

    @Override
    public String getProgramName() {
        return i18n.tr("Picasa");
    }

    @Override
    public boolean doScan() {
        return true;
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
