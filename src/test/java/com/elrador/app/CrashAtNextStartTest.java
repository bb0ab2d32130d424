package com.elrador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.Settings;
import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Copies of the program started from Application.main, each a process of its own in this test's home: a run that
 * ends properly (by TERM, /uninstall or a refusal by the copy that runs) is not reported as a crash at the next
 * start; a killed run is.
 */
public class CrashAtNextStartTest {
    static ApiServer server;
    /**
     * Every process launched so far; it is never emptied.
     */
    static List<Process> started = new ArrayList<Process>();

    @BeforeClass
    public static void start() throws Exception {
        server = new ApiServer(0, Files.createTempDirectory("drive").toFile(), StandInServer.EMAIL,
            StandInServer.PASSWORD, 1000000, 0, null, null);
        server.start();
        TestApplication.create("/debug", "localhost:" + server.getPort());
    }

    static Process program(String... args) throws Exception {
        // The same Java runtime, classpath and user.home as this JVM, so the child reads and
        // writes the same settings and log that AppSettings shows the test.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
            "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
            Application.class.getName(), "/debug", "localhost:" + server.getPort()));
        command.addAll(List.of(args));
        Process program = new ProcessBuilder(command).inheritIO().start();
        started.add(program);
        return program;
    }

    @After
    public void endAll() {
        started.forEach(Process::destroyForcibly);
    }

    static String log() throws Exception {
        File log = AppSettings.getLogFile();
        // A missing log reads as empty, so contains checks fail instead of throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    static void end(Process program, boolean kill) throws Exception {
        if (kill) {
            program.destroyForcibly();
        } else {
            program.destroy();
        }
        // destroy asks the process to terminate while destroyForcibly kills it; waitFor returns
        // false after 60 seconds, failing the test.
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        // Waiting for the subscriber count to reach zero lets the next start's count > 0 check see
        // only that new copy.
        StandInServer.await("its push link closes", () -> server.getSubscriberCount() == 0, 30000);
    }

    @Test
    public void uninstallReportsItStopsRunningAtStartupAndEnds() throws Exception {
        AppSettings.setRunOnStartup(true);
        Settings.save();
        File startupShortcut = new File(System.getProperty("user.home"), ".config/autostart/ZumoLauncher.desktop");
        assertTrue(startupShortcut.exists());

        assertTrue(program("/uninstall").waitFor(60, TimeUnit.SECONDS));

        assertEquals(Integer.valueOf(1), server.calls.get("report_uninstall"));
        assertFalse(startupShortcut.exists());
        // this process sees the preferences another one wrote only once it reads them all again
        StandInServer.await("run at startup is off", () -> {
            Settings.save();
            return !AppSettings.getRunOnStartup();
        }, 10000);
        assertTrue(AppSettings.isProperShutdown());
    }

    @Test
    public void aRefusedSecondCopyLeavesTheRunningCopyAloneAndOnlyAKilledRunIsReported() throws Exception {
        Process running = program("/u", StandInServer.EMAIL, "/p", StandInServer.PASSWORD);
        StandInServer.await("the first copy signs in", () -> server.getSubscriberCount() > 0, 60000);
        // A second copy with no sign-in arguments is refused and exits; the checks that follow
        // show it neither wrote over the running copy's log nor moved it to the last log file.
        assertTrue(program().waitFor(60, TimeUnit.SECONDS));
        assertTrue(log().contains("Signed in as"));
        assertFalse(AppSettings.getLastLogFile().exists());
        end(running, false);
        assertTrue(log().contains("Successfully shut down"));
        server.logs.clear(); // what that first start reported of the earlier tests' runs

        running = program();
        StandInServer.await("the next start signs in", () -> server.getSubscriberCount() > 0, 60000);
        // The earlier run ended by a termination request, so this start sends no crash log.
        assertTrue(server.logs.isEmpty());
        end(running, true);

        running = program();
        StandInServer.await("the crash log", () -> !server.logs.isEmpty(), 60000);
        // crash is LogType.CRASH lowercased, as LogUtil sends it.
        assertEquals("crash", server.logs.get(0).get("log_type"));
        // The killed run's startup line has to appear in the content of some log the server
        // received.
        StandInServer.await("the killed run's log", () -> server.logs.stream()
            .anyMatch(log -> ((String) log.get("content")).contains("Starting ZumoDrive version")), 30000);
        end(running, false);
    }
}
