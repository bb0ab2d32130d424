/*
 * Writes media files under the test's home in a one-time setup, with the database started and a
 * TestApplication on /debug. It then asks MediaProgram.getInstance for each program type and
 * checks what each one counts. A second test saves a RemoteFile with remote id 501 and imports ids
 * 501 and 502 into a new iTunes playlist. It checks the library object from ClassFactory and then
 * deletes the playlist.
 */
package com.elrador.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.app.TestApplication;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;
import com.elrador.itunes.ClassFactory;
import com.elrador.media.itunes.ITunesTest;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.PlaylistImportProgressDispatcher;
import com.elrador.util.AppUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The media programs on this machine, with media made for the test in the test's home. */
public class MediaProgramsTest {
    static File home = new File(System.getProperty("user.home"));

    static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    @BeforeClass
    public static void makeMedia() throws Exception {
        TestApplication.create("/debug", "localhost:1");
        AppUtil.resetState();
        DBServer.getInstance().startup();
        // Of these three files, the Photo Gallery count expects 2: the image in the trip subfolder
        // counts, and notes.txt does not.
        write(new File(home, "Pictures/a.jpg"), "jpg");
        write(new File(home, "Pictures/trip/b.png"), "png");
        write(new File(home, "Pictures/notes.txt"), "text");
        File albums = new File(home, "albums");
        write(new File(albums, "c.jpg"), "jpg");
        // Picasa's watched-folder list names the albums folder by its absolute path, so its count
        // expects c.jpg alone.
        write(new File(home, "Local Settings/Application Data/Google/Picasa2Albums/watchedfolders.txt"),
            albums.getAbsolutePath() + "\n");
        write(new File(home, "Music/iTunes/iTunes Music Library.xml"), ITunesTest.library());
    }

    @Test
    public void photoAndMusicProgramsCountTheMediaMadeForThem() {
        assertEquals(2, ((PhotoProgram) MediaProgram.getInstance(MediaProgram.Type.WindowsPhotoGallery))
            .getPhotoCount());
        assertEquals(1, ((PhotoProgram) MediaProgram.getInstance(MediaProgram.Type.Picasa)).getPhotoCount());
        MusicProgram iTunes = (MusicProgram) MediaProgram.getInstance(MediaProgram.Type.iTunes);
        assertEquals(3, iTunes.getSongCount());
        assertEquals(3, iTunes.getPlaylistCount());
        // 0.15 hours is 9 minutes, or 540 seconds of play; the 0.001 delta allows for float
        // rounding.
        assertEquals(0.15f, iTunes.getHoursOfPlay(), 0.001f);
    }

    @Test
    public void importedTracksMakeANewPlaylistThatCanBeDeleted() {
        RemoteFile song = RemoteFile.getByPath("/song.mp3", true);
        song.setRemoteId(501);
        assertTrue(song.save());
        ITunes iTunes = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
        ClassFactory.Library library = (ClassFactory.Library) ClassFactory.createiTunesApp();

        List<Long> imported = iTunes.importTracksIntoPlaylist("Road trip", List.of(501L, 502L),
            new PlaylistImportProgressDispatcher(), new ImportHelper());

        // Only 501 has a saved RemoteFile, so 502 is left out of the imported list.
        assertEquals(List.of(501L), imported);
        assertEquals(List.of("Road trip"), library.playlistNames());
        // The playlist holds the song's physical path on disk, not its drive path.
        assertEquals(List.of(song.getPhysicalPath()), library.files("Road trip"));
        iTunes.safeDeletePlaylist("Road trip");
        assertFalse(library.playlistNames().contains("Road trip"));
    }
}
