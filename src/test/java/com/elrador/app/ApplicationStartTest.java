package com.elrador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.AppSettings;
import com.elrador.remote.Authentication;
import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Application.main with /debug and /u /p: the components start as the program joins them. */
public class ApplicationStartTest {
    @Test
    public void startSignsInMountsAndServes() throws Exception {
        File data = Files.createTempDirectory("drive").toFile();
        ApiServer server = new ApiServer(0, data, StandInServer.EMAIL, StandInServer.PASSWORD, 1000000, 0, null, null);
        server.start();
        Thread main = new Thread(() -> Application.main(new String[] { "/debug", "localhost:" + server.getPort(),
            "/u", StandInServer.EMAIL, "/p", StandInServer.PASSWORD }), "main");
        main.setDaemon(true);
        main.start();

        long deadline = System.currentTimeMillis() + 60000;
        while (server.getSubscriberCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(Authentication.getInstance().isAuthenticated());
        assertTrue(DriveMounter.getInstance().isMounted());
        assertEquals("Z:", AppSettings.getMountedDrive());
        for (String helperFile : new String[] { "port", "socket", "icon" }) {
            assertTrue(helperFile, new File(AppSettings.getConfigDirectory(), helperFile).exists());
        }
        assertEquals(1, server.getSubscriberCount());
    }
}
