/*
 * Exercises ServerAPI and Authentication against an ApiServer started once with a 1,000,000-byte
 * limit. It covers sign-in with a wrong and a right password, and the offline flag as the server
 * stops and restarts. It also uploads a folder and two files, reads them back from the change feed
 * and deletes one. The quota checks follow the bytes stored: 11 and 16 bytes leave LIMIT - 27, and
 * deleting the 11-byte file leaves LIMIT - 16.
 */
package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;

import example.drive.ApiServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Signing in and storing files through ServerAPI, against the server stand-in. */
public class ServerAPITest {
    static final long LIMIT = 1000000;
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(LIMIT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signinKeepsTheTokenOnlyForTheRightPassword() {
        // Clears the token the one-time setup stored, so the failed sign-in below starts from no
        // authentication.
        UserSettings.clearAuthSettings();
        Authentication auth = Authentication.getInstance();
        assertFalse(auth.signin("me@example.com", "wrong"));
        assertFalse(auth.isAuthenticated());
        // A refused password leaves an empty stored token for the domain.
        assertEquals("", UserSettings.getAuthToken(auth.domain));

        assertTrue(auth.signin("me@example.com", "secret"));
        assertTrue(auth.isAuthenticated());
        assertEquals(server.getToken(), auth.getAuthToken());
        assertTrue(auth.verifyAuthentication());
    }

    @Test
    public void clientGoesOfflineWhenTheServerStopsAndBackWhenItRuns() throws Exception {
        Authentication.getInstance().signin("me@example.com", "secret");
        server.stop();
        try {
            // The failing call throws RemoteServerException and leaves ConnectionHandler offline.
            ServerAPI.getInstance().getQuota();
            fail("the server is stopped");
        } catch (RemoteServerException e) {
            assertTrue(ConnectionHandler.isOffline());
        }
        // Rebuilt on the same port and data directory, so the client's address and stored files
        // still apply; it is assigned to the static field so stopServer stops this one.
        server = new ApiServer(server.getPort(), server.getData(), "me@example.com", "secret", LIMIT, 0, null, null);
        server.start();
        ServerAPI.getInstance().getQuota();
        // One successful call is enough to clear the offline state.
        assertFalse(ConnectionHandler.isOffline());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void filesPutAreSeenInTheChangeFeedAndDeleted() throws Exception {
        assertTrue(Authentication.getInstance().signin("me@example.com", "secret"));
        RemoteFile folder = RemoteFile.getByPath("/docs", true);
        folder.setIsDir(true);
        folder.setIsLocalChanged(true);
        folder.save();
        ServerAPI.getInstance().putFolder(folder);
        RemoteFile a = StandInServer.localFile("/docs/a.txt", "hello world".getBytes("UTF-8"));
        RemoteFile b = StandInServer.localFile("/docs/b.bin", "0123456789abcdef".getBytes("UTF-8"));
        Map<String, Object> uploaded = ServerAPI.getInstance().updateMulti(List.of(a, b));
        assertEquals(2, ((List<Object>) uploaded.get("file_data")).size());

        // An mtime of -1 asks for the whole feed, and entries are indexed by name because their
        // ids are assigned by the server.
        Map<String, Object> changes = ServerAPI.getInstance().getChanged(-1, 0, null, 300);
        Map<String, Map<String, Object>> byName = new HashMap<String, Map<String, Object>>();
        for (Map<String, Object> fa : (List<Map<String, Object>>) changes.get("files")) {
            byName.put((String) fa.get("name"), fa);
        }
        assertEquals("folder", byName.get("docs").get("type"));
        assertEquals(11L, byName.get("a.txt").get("size"));
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", byName.get("a.txt").get("digest"));
        assertEquals(16L, byName.get("b.bin").get("size"));
        Map<String, Object> quota = ServerAPI.getInstance().getQuota();
        assertEquals(LIMIT - 27, quota.get("storage_left"));

        // Asking again from last_sync returns only what changed since then, so the first entry is
        // a.txt's deletion, which is marked deleted rather than dropped.
        long lastSync = (Long) changes.get("last_sync");
        a.setRemoteId((Long) byName.get("a.txt").get("id"));
        assertTrue(ServerAPI.getInstance().delete(a));
        Map<String, Object> later = ServerAPI.getInstance().getChanged(lastSync, 0, null, 300);
        Map<String, Object> tombstone = ((List<Map<String, Object>>) later.get("files")).get(0);
        assertEquals("a.txt", tombstone.get("name"));
        assertEquals(Boolean.TRUE, tombstone.get("deleted"));
        assertEquals(LIMIT - 16, ServerAPI.getInstance().getQuota().get("storage_left"));
    }
}
