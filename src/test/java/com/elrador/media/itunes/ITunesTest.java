package com.elrador.media.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.file.RemoteFile;
import com.elrador.remote.StandInServer;
import com.elrador.util.GenericContants;
import com.elrador.util.ITunesSettingsReader;
import com.elrador.util.xml.itunes.Playlist;
import com.elrador.util.xml.itunes.PlaylistPassesTest;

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
        server = StandInServer.startProgram(100000000);
    }

    @Test
    public void copySettingOfTheITunesThatDoesNotCopy() {
        assertEquals(GenericContants.ITunesCopySettings.NOT_COPY, new ITunesSettingsReader().doesCopy());
    }

    @Test
    public void libraryPlaylistIsUploadedAndKeepsItsServerId() throws Exception {
        StandInServer.serverPut(server, "/Music/100.mp3", new byte[4000]);
        StandInServer.serverPut(server, "/Music/102.mp3", new byte[6000]);
        long deadline = System.currentTimeMillis() + 30000;
        while (RemoteFile.getByPath("/Music/102.mp3") == null || RemoteFile.getByPath("/Music/100.mp3") == null) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(250);
            RemoteFile.resetCache();
        }
        File library = new File(System.getProperty("user.home"), "Music/iTunes/iTunes Music Library.xml");
        library.getParentFile().mkdirs();
        Files.write(library.toPath(), PlaylistPassesTest.LIBRARY.getBytes("UTF-8"));

        PlaylistManager.getInstance().exportAndDiff();

        Map<String, Object> uploaded = server.playlists.get("Road trip");
        assertEquals(List.of(RemoteFile.getByPath("/Music/102.mp3").getRemoteId(),
            RemoteFile.getByPath("/Music/100.mp3").getRemoteId()), uploaded.get("tracks"));
        List<Playlist> synced = Playlist.getPlaylists(Playlist.State.SYNCHRONIZED);
        assertEquals(1, synced.size());
        assertEquals(uploaded.get("server_id"), synced.get(0).getServerID());
    }
}
