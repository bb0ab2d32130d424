/*
 * Starts the database as the program does, then checks two things. MediaScanner must find music
 * and photo folders, with their sizes, among zero-filled files made under the home folder.
 * IPhotoXmlReader must read its photo and album counts from an AlbumData.xml written for the test.
 */
package com.elrador.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.app.TestApplication;
import com.elrador.db.DBServer;
import com.elrador.util.AppUtil;
import com.elrador.util.xml.iphoto.IPhotoXmlReader;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** Finding the user's music and photos in folders made for the test. */
public class MediaScannerTest {
    static File home = new File(System.getProperty("user.home"));

    /**
     * Writes count zero-filled files of size bytes, named file0 up to file(count-1) with the
     * extension.
     */
    static void files(File folder, String extension, int count, int size) throws Exception {
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            Files.write(new File(folder, "file" + i + "." + extension).toPath(), new byte[size]);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.create("/debug", "localhost:1");
        AppUtil.resetState();
        DBServer.getInstance().startup();
    }

    @Test
    public void scanFindsMusicAndPhotoFoldersWithTheirSizesAndSkipsTheBlacklisted() throws Exception {
        File scan = new File(home, "scan");
        // Six files each: 6 × 50000 = 300000 bytes of music and 6 × 40000 = 240000 bytes of
        // photos.
        files(new File(scan, "tunes"), "mp3", 6, 50000);
        files(new File(scan, "pictures"), "jpg", 6, 40000);
        File desktop = new File(home, "Desktop");
        // Desktop also holds mp3 files, but it must not become a music root.
        files(desktop, "mp3", 6, 50000);

        // The scanner fills this map; the test then reads it to see which folders were sized.
        Map<File, Long> sizes = new HashMap<File, Long>();
        MediaScanner scanner = new MediaScanner(sizes);
        scanner.findMediaFolders(Set.of(scan, desktop));

        assertEquals(Set.of(new File(scan, "tunes")), scanner.getMusicRoots());
        assertEquals(Set.of(new File(scan, "pictures")), scanner.getPhotoRoots());
        assertEquals(300000L, scanner.getSize(new File(scan, "tunes")));
        assertEquals(240000L, scanner.getSize(new File(scan, "pictures")));
        // Desktop never gets a size, so its files were skipped and not just left out of the roots.
        assertFalse(sizes.containsKey(desktop));
    }

    @Test
    public void iPhotoAlbumDataGivesItsPhotoAndAlbumCounts() throws Exception {
        File albumData = new File(home, "Pictures/iPhoto Library/AlbumData.xml");
        albumData.getParentFile().mkdirs();
        // The first album is the master "Library" with 42 photos; albums 2 to 4 follow with 5
        // photos each.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
            + "<key>List of Albums</key><array>"
            + "<dict><key>AlbumId</key><integer>1</integer><key>AlbumName</key><string>Library</string>"
            + "<key>Master</key><true/><key>PhotoCount</key><integer>42</integer></dict>");
        for (int i = 2; i <= 4; i++) {
            xml.append("<dict><key>AlbumId</key><integer>").append(i).append("</integer><key>PhotoCount</key>"
                + "<integer>5</integer></dict>");
        }
        Files.write(albumData.toPath(), xml.append("</array></dict></plist>").toString().getBytes("UTF-8"));

        // The photo count is the master's 42, not 42 plus the other albums' 15, and the album
        // count of 3 leaves the master out.
        assertEquals(42, IPhotoXmlReader.getInstance().getPhotoCount());
        assertEquals(3, IPhotoXmlReader.getInstance().getAlbumCount());
    }
}
