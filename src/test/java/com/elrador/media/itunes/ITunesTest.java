/*
 * Starts the program once for the class, after making PlaylistManager's scan interval one second.
 * It covers four things: the copy setting read from the library and preferences files, and
 * playlists in the library file uploaded with the server's track ids. It also covers the server's
 * songs imported into iTunes through ClassFactory's library, and a server playlist that becomes an
 * iTunes playlist. serverSong puts a file on the ApiServer and waits until the program's record of
 * it is on the server. Each test then finds that record by path.
 */
package com.elrador.media.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Chunk;
import com.elrador.itunes.ClassFactory;
import com.elrador.remote.StandInServer;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.ui.iTunes.PlaylistImportProgressDispatcher;
import com.elrador.util.GenericContants;
import com.elrador.util.ITunesSettingsReader;
import com.elrador.util.xml.itunes.Playlist;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** iTunes with the started program: its copy setting, and its playlists uploaded to the server. */
public class ITunesTest {
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        // the hourly playlist upload, every second here
        java.lang.reflect.Field interval = PlaylistManager.class.getDeclaredField("SCAN_INTERVAL");
        // Set before startProgram, so the started program uses 1000 ms.
        interval.setAccessible(true);
        interval.set(null, 1000L);
        server = StandInServer.startProgram(100000000);
    }

    @Test
    public void copySettingFollowsITunesPreferences() throws Exception {
        File iTunesFolder = new File(System.getProperty("user.home"), "Music/iTunes");
        iTunesFolder.mkdirs();
        // The Music Folder value is the file URI of the iTunes Media folder.
        String musicFolder = new File(iTunesFolder, "iTunes Media").toURI().toString();
        // The entry goes in front of "\t<key>Tracks", so it relies on the resource's exact tab
        // indentation.
        Files.write(new File(iTunesFolder, "iTunes Music Library.xml").toPath(), library().replace("\t<key>Tracks",
            "\t<key>Music Folder</key><string>" + musicFolder + "</string>\n\t<key>Tracks").getBytes("UTF-8"));
        // With no preferences file, the reader reports NOT_COPY.
        assertEquals(GenericContants.ITunesCopySettings.NOT_COPY, new ITunesSettingsReader().doesCopy());

        File prefs = new File(iTunesFolder, "iTunesPrefs.xml");
        Files.write(prefs.toPath(), ("<plist><dict><key>Copy files to iTunes Media folder when adding to library</key>"
            + "<true/></dict></plist>").getBytes("UTF-8"));
        try {
            assertEquals(GenericContants.ITunesCopySettings.COPY, new ITunesSettingsReader().doesCopy());
        } finally {
            prefs.delete();
        }
    }

    /** The test's iTunes library file, as iTunes writes it (with its DOCTYPE and indentation): two playlists. */
    public static String library() throws Exception {
        return new String(ITunesTest.class.getResourceAsStream("/itunes/iTunes Music Library.xml").readAllBytes(),
            "UTF-8");
    }

    @Test
    public void libraryPlaylistsAreUploadedHourlyAndKeepTheirServerIds() throws Exception {
        // Zero-filled songs with the sizes 4000, 5000 and 6000, which the library's tracks also
        // list.
        long a = serverSong("/Music/100.mp3", 4000).getRemoteId();
        long b = serverSong("/Music/101.mp3", 5000).getRemoteId();
        long c = serverSong("/Music/102.mp3", 6000).getRemoteId();
        File library = new File(System.getProperty("user.home"), "Music/iTunes/iTunes Music Library.xml");
        library.getParentFile().mkdirs();
        Files.write(library.toPath(), library().getBytes("UTF-8"));

        StandInServer.await("the started program uploads the playlists", () -> synced("Road trip") != null
            && synced("Evening") != null, 30000);
        // Track lists hold the songs' remote ids in playlist order: c, then a.
        assertEquals(List.of(c, a), server.playlists.get("Road trip").get("tracks"));
        assertEquals(List.of(b, c, a), server.playlists.get("Evening").get("tracks"));
        // The local playlist keeps the server_id the server gave it.
        assertEquals(server.playlists.get("Road trip").get("server_id"), synced("Road trip").getServerID());
    }

    @Test
    public void playlistKeepsASongWithAnAmpersandAfterATrackWithoutSize() throws Exception {
        long song = serverSong("/Cartoons/Tom & Jerry.mp3", 5500).getRemoteId();
        File library = new File(System.getProperty("user.home"), "Music/iTunes/iTunes Music Library.xml");
        library.getParentFile().mkdirs();
        // the first track has no Size (as a radio stream has none); the parser gets the location in three pieces
        Files.write(library.toPath(), library().replace("\t\t\t<key>Size</key><integer>4000</integer>\n", "")
            .replace("101.mp3", "Tom%20&#38;%20Jerry.mp3").replace("<integer>5000</integer>", "<integer>5500</integer>")
            .replace("Evening", "Cartoons").getBytes("UTF-8"));

        // Waits until the server's Cartoons playlist holds the renamed song's remote id.
        StandInServer.await("the playlist is uploaded with the song", () -> server.playlists.containsKey("Cartoons")
            && ((List<?>) server.playlists.get("Cartoons").get("tracks")).contains(song), 30000);
    }

    /**
     * Returns null until a playlist with that name is synchronized; the awaits treat null as "not
     * yet".
     */
    static Playlist synced(String name) {
        return Playlist.getPlaylists(Playlist.State.SYNCHRONIZED).stream().filter(p -> p.getName().equals(name))
            .findFirst().orElse(null);
    }

    static RemoteFile serverSong(String path, int size) throws Exception {
        return serverSong(path, new byte[size]);
    }

    static RemoteFile serverSong(String path, byte[] content) throws Exception {
        StandInServer.serverPut(server, path, content);
        StandInServer.await(path + " is on the server",
            () -> StandInServer.local(path) != null && StandInServer.local(path).isOnServer(), 30000);
        // Read again by path after the wait, so the record returned is the one on the server.
        return RemoteFile.getByPath(path);
    }

    /** A song of that size whose ID3v1 tag carries the title. */
    static byte[] song(String title, int size) {
        // The rest stays zero. A 1000-byte song gets its tag at offset 872, so size must be at
        // least 128.
        byte[] song = new byte[size];
        // ISO-8859-1 writes one byte for each character of "TAG" and the title.
        byte[] tag = ("TAG" + title).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        System.arraycopy(tag, 0, song, size - 128, tag.length);
        return song;
    }

    static void awaitImportQueue(int size) throws Exception {
        // Waits until at least size import operations are queued.
        StandInServer.await("the songs' tags are fetched", () -> ItunesImportFileOp.getOps().size() >= size, 30000);
    }

    @Test
    public void importPutsTheServersSongsIntoITunesAndLaterOnlyTheNewOnes() throws Exception {
        RemoteFile first = serverSong("/Import/one.mp3", song("One", 1000));
        RemoteFile second = serverSong("/Import/two.mp3", song("Two", 2000));
        // One unfetched metadata chunk is expected for each of the two songs.
        StandInServer.await("the songs' tag ranges come with the change feed",
            () -> Chunk.getUnacquiredMetadataChunksCount() >= 2, 30000);
        // the import turns on the fetching of the songs' tags (download_multi) and waits for them
        ImportProgressDispatcher progress = new ImportProgressDispatcher();
        new ImportHelper().importNewSongs(progress);
        assertTrue(server.calls.containsKey("download_multi"));
        ClassFactory.Library iTunes = (ClassFactory.Library) ClassFactory.createiTunesApp();
        // files(null) is expected to list the whole library, while files with a name lists one
        // playlist.
        assertTrue(iTunes.files(null).containsAll(List.of(first.getPhysicalPath(), second.getPhysicalPath())));
        assertEquals(2, progress.getCompleted());

        // now the program fetches the tags of a new song by itself
        RemoteFile third = serverSong("/Import/three.mp3", song("Three", 3000));
        // One queued operation, for the new song only.
        awaitImportQueue(1);
        progress = new ImportProgressDispatcher();
        new ImportHelper().importNewSongs(progress);
        // The second import adds only the new song, so one is completed.
        assertEquals(1, progress.getCompleted());
        assertTrue(iTunes.files(null).contains(third.getPhysicalPath()));
    }

    @Test
    public void serverPlaylistBecomesAnITunesPlaylist() throws Exception {
        RemoteFile a = serverSong("/Party/a.mp3", 1500);
        RemoteFile b = serverSong("/Party/b.mp3", 2500);
        // The server gets a playlist with server_id -1 and the tracks a then b, in that order.
        StandInServer.serverCall(server, "upload_playlist_changes", Map.of("playlist_changes",
            "[{\"operation_type\":\"update\",\"name\":\"Party\",\"server_id\":-1,\"tracks\":["
                + a.getRemoteId() + "," + b.getRemoteId() + "]}]"), null);
        // contains compares with a new Playlist of the same name, id and state, so it depends on
        // Playlist's equals.
        StandInServer.await("the server's playlist comes with the change feed", () -> Playlist.getPlaylists(
            Playlist.State.SERVER_CHANGED).contains(new Playlist("Party", -1, Playlist.State.SERVER_CHANGED)), 30000);

        new ImportHelper().importChangedPlaylists(new PlaylistImportProgressDispatcher());

        ClassFactory.Library iTunes = (ClassFactory.Library) ClassFactory.createiTunesApp();
        // The iTunes playlist keeps the server's track order, a then b.
        assertEquals(List.of(a.getPhysicalPath(), b.getPhysicalPath()), iTunes.files("Party"));
    }
}
