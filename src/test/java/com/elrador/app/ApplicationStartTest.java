package com.elrador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.AppSettings;
import com.elrador.remote.Authentication;
import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.io.File;

import org.junit.Test;

/** Application.main with /debug and /u /p: the components start as the program joins them. */
public class ApplicationStartTest {
    @Test
    public void startSignsInMountsAndServes() throws Exception {
        ApiServer server = StandInServer.startProgram(1000000);
        assertTrue(Authentication.getInstance().isAuthenticated());
        assertTrue(DriveMounter.getInstance().isMounted());
        assertEquals("Z:", AppSettings.getMountedDrive());
        for (String helperFile : new String[] { "port", "socket", "icon" }) {
            assertTrue(helperFile, new File(AppSettings.getConfigDirectory(), helperFile).exists());
        }
        // Exactly one, so a start that opened a second push link fails here.
        assertEquals(1, server.getSubscriberCount());
    }
}
