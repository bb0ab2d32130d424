/*
 * Checks the running program's sync in both directions through StandInServer: files changed on the
 * server must show up in the program's local view, and files written through DriveExample must
 * reach the server with the expected digest. One program and one server are started for the whole
 * class, so files and the server's call counters build up from test to test. For that reason the
 * count checks use lower bounds or an equality between two counters, not exact totals. Each check
 * polls with a timeout, except the pause check, which needs a fixed wait to show that nothing
 * happened.
 */
package com.elrador.sync;

import static com.elrador.remote.StandInServer.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.DriveExample;
import com.elrador.configuration.SpeedSettings;
import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** The background sync of the started program, against the server stand-in. */
public class SyncTest {
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.startProgram(100000000);
    }

    @Test
    public void serverChangesReachTheProgram() throws Exception {
        byte[] first = "first version".getBytes("UTF-8");
        StandInServer.serverPut(server, "/inbox/report.txt", first);
        String firstDigest = StandInServer.md5(first);
        // The null check comes first because the entry does not exist locally until the first
        // sync. Matching the server digest, and not just the entry's presence, shows that this
        // exact content arrived.
        StandInServer.await("new file", () -> local("/inbox/report.txt") != null
            && firstDigest.equals(local("/inbox/report.txt").getServerDigest()), 30000);
        assertEquals(first.length, local("/inbox/report.txt").getServerSize());
        assertTrue(local("/inbox").getIsDir());

        byte[] second = "second, longer version".getBytes("UTF-8");
        StandInServer.serverPut(server, "/inbox/report.txt", second);
        String secondDigest = StandInServer.md5(second);
        // No null check is needed here because the entry exists from the previous step. Waiting on
        // the new digest shows that the replaced content was picked up.
        StandInServer.await("changed file", () -> secondDigest.equals(local("/inbox/report.txt").getServerDigest()),
            30000);
        assertEquals(second.length, local("/inbox/report.txt").getServerSize());

        StandInServer.serverCall(server, "delete", Map.of("path", "/inbox/report.txt"), null);
        // The wait ends only when the local lookup returns null, meaning the entry itself is gone.
        StandInServer.await("deleted file", () -> local("/inbox/report.txt") == null, 30000);
    }

    @Test
    public void smallFilesGoInOneBatchAndALargeOneInCompressedChunks() throws Exception {
        DriveExample.write("/a.bin", "small one".getBytes("UTF-8"));
        DriveExample.write("/b.bin", "small two".getBytes("UTF-8"));
        assertNotNull(StandInServer.awaitServerFile(server, "/a.bin", StandInServer.md5("small one".getBytes("UTF-8"))));
        assertNotNull(StandInServer.awaitServerFile(server, "/b.bin", StandInServer.md5("small two".getBytes("UTF-8"))));
        // getOrDefault avoids unboxing null if the counter was never set. One or more batched
        // calls show that the two small writes went through the multi-file update.
        assertTrue(server.calls.getOrDefault("update_multi", 0) >= 1);

        // At 256 KiB per chunk, the generated text of about 1,200,000 bytes needs ceil(1,200,000 /
        // 262,144) = 5 chunks, so several update_file calls are expected.
        SpeedSettings.setUploadChunkSize(256 * 1024);
        StringBuilder text = new StringBuilder();
        // The fixed seed gives the same hex-and-newline text on every run. The loop stops once the
        // length reaches 1,200,000, overshooting by at most one line.
        Random random = new Random(9);
        while (text.length() < 1200000) {
            text.append(Long.toHexString(random.nextLong())).append('\n');
        }
        byte[] large = text.toString().getBytes("UTF-8");
        DriveExample.write("/large.txt", large);
        assertNotNull(StandInServer.awaitServerFile(server, "/large.txt", StandInServer.md5(large)));
        assertTrue(server.calls.get("update_file") >= 2);
        // The counters add up across the class, so equality means every update_file call counted
        // so far was also counted as compressed.
        assertEquals(server.calls.get("update_file"), server.calls.get("update_file.compressed"));
    }

    @Test
    public void pausedTransfersWaitUntilResumed() throws Exception {
        SyncManager.getInstance().setPauseTransfer(true);
        byte[] content = "held back".getBytes("UTF-8");
        DriveExample.write("/paused.txt", content);
        // The fixed five-second sleep is the window in which an unpaused program would have
        // uploaded. The null check relies on that window being long enough.
        Thread.sleep(5000);
        assertEquals(null, StandInServer.serverFile(server, "/paused.txt"));

        // The pause flag lives on the SyncManager singleton and is shared with the other tests in
        // this class, so it must be cleared before the held write can go.
        SyncManager.getInstance().setPauseTransfer(false);
        assertNotNull(StandInServer.awaitServerFile(server, "/paused.txt", StandInServer.md5(content)));
    }
}
