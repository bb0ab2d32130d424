/*
 * Checks that the auto-updater downloads an offered client version, keeps it only when its MD5
 * matches the digest it was given, and runs it. The server is started offering version "1.5" with
 * a small shell script as the update file. The test offers that version twice: first with a fixed
 * digest that the assertions expect to be rejected, then with the script's real digest. Because
 * downloadIfNeeded works on a thread named "AutoUpdate", each offer is followed by awaitDownload.
 */
package com.elrador.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elrador.configuration.AppSettings;
import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** A client update the server offers. */
public class UpdateTest {
    static ApiServer server;
    /** An installer that records the arguments it ran with. */
    static byte[] installer = "#!/bin/sh\necho \"$@\" > \"$0.ran\"\n".getBytes();

    @BeforeClass
    public static void start() throws Exception {
        File update = File.createTempFile("installer", ".sh");
        Files.write(update.toPath(), installer);
        server = StandInServer.start(1000000, "1.5", update);
    }

    /** Waits for the updater's download thread to end. */
    static void awaitDownload(AutoUpdater updater) throws InterruptedException {
        // The loop sleeps once before its first check, giving the thread time to appear. At the
        // 20-second deadline it returns without failing, and the assertions that follow decide the
        // outcome.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(100);
        } while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AutoUpdate"))
            && System.currentTimeMillis() < deadline);
    }

    @Test
    public void updateIsKeptOnlyWhenItsDigestMatches() throws Exception {
        AutoUpdater updater = AutoUpdater.getForPlatform();
        updater.downloadIfNeeded(Map.of("update_version", "1.5", "update_exe_digest", "0123456789abcdef0123456789abcdef"));
        awaitDownload(updater);
        // A rejected download leaves the stored version at 0 and the update file path empty.
        assertEquals(0f, AppSettings.getDownloadedClientVersion(), 0f);
        assertEquals("", AppSettings.getUpdateFile());

        String digest = StandInServer.md5(installer);
        updater = AutoUpdater.getForPlatform();
        updater.downloadIfNeeded(Map.of("update_version", "1.5", "update_exe_digest", digest));
        awaitDownload(updater);
        // A tolerance of 0 makes this an exact float comparison.
        assertEquals(1.5f, AppSettings.getDownloadedClientVersion(), 0f);
        assertArrayEquals(installer, Files.readAllBytes(new File(AppSettings.getUpdateFile()).toPath()));
        assertEquals(AutoUpdater.UpdateType.UI, updater.getUpdateType());

        // Running the installer makes the script write its arguments to a file named after itself
        // plus ".ran". Reading that file shows the installer was started with the single argument
        // /S.
        updater.install();
        File ran = new File(AppSettings.getUpdateFile() + ".ran");
        StandInServer.await("the installer runs", ran::exists, 10000);
        assertEquals("/S", new String(Files.readAllBytes(ran.toPath())).trim());
    }
}
