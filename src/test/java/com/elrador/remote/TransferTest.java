/*
 * Uploads a 600,000-byte file in 100,000-byte chunks, then flips one bit and uploads it again. The
 * server's per-method call counts show the second upload costs exactly one update_file call. A
 * second test checks that URLHelper builds page links on the server's /debug address with a token.
 */
package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.SpeedSettings;
import com.elrador.file.RemoteFile;
import com.elrador.util.URLHelper;

import example.drive.ApiServer;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Uploads by delta, and the web pages on the /debug domain. */
public class TransferTest {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(10000000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void fileChangedInPlaceUploadsAsADelta() throws Exception {
        byte[] content = new byte[600000];
        // Seed 3 gives the same bytes on every run.
        new Random(3).nextBytes(content);
        SpeedSettings.setUploadChunkSize(100000);
        RemoteFile file = StandInServer.localFile("/big.bin", content);
        Map<String, Object> first = ServerAPI.getInstance().putFile(file);
        int chunks = server.calls.get("update_file");
        assertTrue(chunks > 1); // a whole upload goes in chunks
        long id = (Long) ((Map<String, Object>) first.get("file_info")).get("id");
        // Recording the server id and clearing the local-changed flag makes the file look synced,
        // so the next putFile updates that server file.
        file.setRemoteId(id);
        file.setIsLocalChanged(false);
        file.save();

        // Flips the lowest bit of the middle byte; the size stays 600,000.
        content[300000] ^= 1;
        file = StandInServer.localFile("/big.bin", content);
        file.computeDigest();
        SpeedSettings.setUploadChunkSize(100000); // the program grows its chunks after fast ones
        Map<String, Object> second = ServerAPI.getInstance().putFile(file);
        assertEquals(chunks + 1, (int) server.calls.get("update_file")); // the change goes up as one delta

        Map<String, Object> info = (Map<String, Object>) second.get("file_info");
        assertEquals(file.getLocalDigest(), info.get("digest"));
        List<Object> changes = (List<Object>) ServerAPI.getInstance().getChanged(-1, 0, null, 300).get("files");
        // Expecting 2 also shows that the second upload replaced the file rather than adding one.
        assertEquals(2, changes.size()); // the root and the one file
    }

    @Test
    public void webPagesAreOnTheDebugDomain() {
        String page = URLHelper.getPageWithLogin("/files");
        assertTrue(page, page.startsWith("http://localhost:" + server.getPort() + "/files?token="));
    }
}
