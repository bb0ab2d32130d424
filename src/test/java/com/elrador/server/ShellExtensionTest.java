/*
 * Starts the whole program against a 100,000,000-byte account and talks to it as the shell
 * extension would. It uses three local ports whose numbers it reads from files in the config
 * directory. The port named port serves an HTTP /actions endpoint for context menus and their
 * actions, icon answers one overlay query per connection, and socket pushes JSON lines to a
 * connected client. Files are written onto the drive with DriveExample, and the tests wait on the
 * program's records or the server before checking the answers.
 */
package com.elrador.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.DriveExample;
import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.remote.StandInServer;
import com.elrador.sync.SyncManager;

import example.drive.ApiServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shell extension's side: its client on the program's local ports, which it finds through the port files. */
public class ShellExtensionTest {
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.startProgram(100000000);
    }

    static int port(String name) throws Exception {
        // Each port file holds the number as text, and trim drops a trailing newline or spaces.
        return Integer.parseInt(new String(Files.readAllBytes(new File(AppSettings.getConfigDirectory(), name).toPath()),
            StandardCharsets.UTF_8).trim());
    }

    static String actions(String query) throws Exception {
        URL url = new URL("http://127.0.0.1:" + port("port") + "/actions?" + query);
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String onDrive(String path) throws Exception {
        // Builds the path as the extension sees it, the mounted drive followed by the drive path,
        // URL-encoded for the query.
        return URLEncoder.encode(AppSettings.getMountedDrive() + path, "UTF-8");
    }

    static String overlay(String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port("icon"))) {
            OutputStream out = socket.getOutputStream();
            out.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Shutting down the output tells the server the query is complete, while the socket
            // still reads the reply to its end.
            socket.shutdownOutput();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void menuFollowsTheFilesStateAndItsActionsWork() throws Exception {
        // Transfers are paused so that waiting.txt is still not uploaded when its menu is fetched.
        SyncManager.getInstance().setPauseTransfer(true);
        DriveExample.write("/waiting.txt", "not uploaded yet".getBytes("UTF-8"));
        String waiting = actions("action=menuItems&path=" + onDrive("/waiting.txt"));
        SyncManager.getInstance().setPauseTransfer(false);
        DriveExample.write("/report.txt", "uploaded".getBytes("UTF-8"));
        StandInServer.await("the file is uploaded", () -> StandInServer.local("/report.txt").isOnServer(), 30000);
        String uploaded = actions("action=menuItems&path=" + onDrive("/report.txt"));

        assertTrue(uploaded, uploaded.startsWith("{\"menuItems\":["));
        // A file not yet on the server offers SHARE but not VIEW_ONLINE, while an uploaded one
        // offers VIEW_ONLINE.
        assertTrue(waiting, waiting.contains("\"action\":" + ServletHelper.CMAction.SHARE.getValue()));
        assertTrue(uploaded, uploaded.contains("\"action\":" + ServletHelper.CMAction.VIEW_ONLINE.getValue()));
        assertFalse(waiting, waiting.contains("\"action\":" + ServletHelper.CMAction.VIEW_ONLINE.getValue()));

        actions("action=executeAction&data=" + ServletHelper.CMAction.SYNC.getValue() + "&path="
            + onDrive("/report.txt"));
        StandInServer.await("the file is set to sync",
            () -> SyncManager.SyncPriority.isSetToManualSync(StandInServer.local("/report.txt")), 10000);
    }

    @Test
    public void overlayServerAnswersThePathsIndex() throws Exception {
        DriveExample.write("/plain.txt", "plain".getBytes("UTF-8"));
        assertNotNull(StandInServer.awaitServerFile(server, "/plain.txt", StandInServer.md5("plain".getBytes("UTF-8"))));
        assertEquals(ServletHelper.getIconOverlayIndex(RemoteFile.getByPath("/plain.txt")),
            overlay(AppSettings.getMountedDrive() + "/plain.txt"));
        // An input that is not a drive path gets the reply Unexpected action.
        assertEquals("Unexpected action", overlay("nonsense"));
    }

    static String readUntil(BufferedReader in, String command) throws Exception {
        String line = in.readLine();
        // Skips other commands the program pushes in between, and the 20-second timeout set on the
        // socket bounds each wait.
        while (!line.contains("\"command\":\"" + command + "\"")) {
            line = in.readLine();
        }
        return line;
    }

    @Test
    public void socketClientGetsTheLinkedFoldersOnConnectAndIconUpdates() throws Exception {
        File linked = new File(System.getProperty("user.home"), "Linked");
        linked.mkdirs();
        // The folder is linked before connecting, so the update_fw message sent on connect has
        // reset true and lists it.
        assertTrue(FolderWatcher.getWatcher().addFolder(linked));
        try (Socket socket = new Socket("127.0.0.1", port("socket"))) {
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String fw = readUntil(in, "update_fw");
            assertTrue(fw, fw.contains("\"reset\":true"));
            assertTrue(fw, fw.contains(linked.getAbsolutePath()));

            // A new file on the drive makes the program push an update_icon message.
            DriveExample.write("/icon.txt", "icon".getBytes("UTF-8"));
            String icon = readUntil(in, "update_icon");
            assertTrue(icon, icon.contains("\"update\":{"));
        }
    }
}
