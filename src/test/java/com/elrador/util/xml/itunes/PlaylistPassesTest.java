package com.elrador.util.xml.itunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.util.xml.FinishedProcessingException;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

/** Reads the playlists of an iTunes library XML in the two passes ITunesPlaylistReader makes. */
public class PlaylistPassesTest {
    public static final String LIBRARY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
        + "<key>Tracks</key><dict>"
        + track(100, "Song A", 4000) + track(101, "Song B", 5000) + track(102, "Song C", 6000)
        + "</dict><key>Playlists</key><array>"
        + playlist("Library", 1, 100, 101, 102) + playlist("Road trip", 2, 102, 100)
        + "</array></dict></plist>";

    static String track(int id, String name, int size) {
        return "<key>" + id + "</key><dict><key>Track ID</key><integer>" + id + "</integer><key>Name</key><string>"
            + name + "</string><key>Kind</key><string>MPEG audio file</string><key>Size</key><integer>" + size + "</integer><key>Total Time</key><integer>180000"
            + "</integer><key>Date Added</key><date>2009-06-01T10:00:00Z</date><key>Location</key><string>file://localhost/tmp/" + id + ".mp3</string>"
            + "<key>File Folder Count</key><integer>4</integer></dict>";
    }

    static String playlist(String name, int id, int... tracks) {
        StringBuilder items = new StringBuilder();
        for (int t : tracks) {
            items.append("<dict><key>Track ID</key><integer>").append(t).append("</integer></dict>");
        }
        return "<dict><key>Name</key><string>" + name + "</string><key>Playlist ID</key><integer>" + id
            + "</integer><key>Playlist Items</key><array>" + items + "</array></dict>";
    }

    @SuppressWarnings("unchecked")
    @Test
    public void readsUserPlaylistsWithTheirTracksInOrder() throws Exception {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        PlaylistFirstPass first = new PlaylistFirstPass();
        parser.parse(new ByteArrayInputStream(LIBRARY.getBytes("UTF-8")), first);
        PlaylistSecondPass second = new PlaylistSecondPass(first);
        try {
            parser.parse(new ByteArrayInputStream(LIBRARY.getBytes("UTF-8")), second);
        } catch (FinishedProcessingException e) {
            // the second pass stops once it has every track it needs
        }

        HashMap<String, Object> playlists = first.getPlaylistsWithOrderedTracks();
        assertEquals(1, playlists.size());
        Map<String, Object> road = (Map<String, Object>) playlists.get("2");
        assertEquals("Road trip", road.get("name"));
        assertEquals(List.of("102", "100"), road.get("orderedTracks"));

        Map<String, Object> tracks = second.getTracksInAPlaylist();
        assertFalse(tracks.containsKey("101"));
        Map<String, Object> songC = (Map<String, Object>) tracks.get("102");
        assertEquals("102.mp3", songC.get("name"));
        assertEquals("6000", songC.get("size"));
        assertTrue(tracks.containsKey("100"));
    }
}
