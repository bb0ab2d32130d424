/*
 * Tests run against one program, started for the whole class by StandInServer.startProgram with a
 * storage limit of 100000000, and against the returned ApiServer. Each test changes a setting and
 * checks what the running program then does. A new computer name moves the linked folders to a new
 * root on the server and adds an update_machine call. The cache policy of a file category decides
 * whether a downloaded file's content stays on disk. The don't-bother flag decides whether a
 * message opens a dialog or not. The tests share that one program, its settings and its display.
 */
package com.elrador.configuration;

import static com.elrador.remote.StandInServer.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.cache.CachePolicy;
import com.elrador.cache.FileCategory;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;
import com.elrador.remote.StandInServer;
import com.elrador.ui.ZumoUI;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings that change what the started program does. */
public class SettingsTest {
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.startProgram(100000000);
    }

    @Test
    public void renamingTheComputerRenamesItsLinkedFoldersOnTheServerAndRefusesBadNames() throws Exception {
        File folder = new File(System.getProperty("user.home"), "Renamed");
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes("UTF-8"));
        assertTrue(FolderWatcher.getWatcher().addFolder(folder));
        String oldRoot = RemoteFile.getWatchedRoot().getRemotePath();
        assertNotNull(StandInServer.awaitServerFile(server, oldRoot + "/Renamed/a.txt", StandInServer.md5("a".getBytes("UTF-8"))));

        // Counted before renaming, so the wait below looks for any change and not for a set value;
        // getOrDefault gives 0 when no update_machine call has been made yet.
        int machineUpdates = server.calls.getOrDefault("update_machine", 0);
        AppSettings.setComputerName("Studio");
        assertEquals("Studio", AppSettings.getComputerName());
        // The new root swaps the last segment of the old root for the new name, so "/a/Old"
        // becomes "/a/Studio".
        String newRoot = oldRoot.substring(0, oldRoot.lastIndexOf('/')) + "/Studio";
        assertNotNull(StandInServer.awaitServerFile(server, newRoot + "/Renamed/a.txt",
            StandInServer.md5("a".getBytes("UTF-8"))));
        StandInServer.await("the machine is renamed on the server",
            () -> server.calls.getOrDefault("update_machine", 0) != machineUpdates, 10000);
        // The rename must reach the server as exactly one update_machine call.
        assertEquals(machineUpdates + 1, (int) server.calls.get("update_machine"));

        // A name with a slash must throw, and the earlier name must stay in place.
        try {
            AppSettings.setComputerName("bad/name");
            fail("a name with a slash is refused");
        } catch (Exception expected) {
            assertEquals("Studio", AppSettings.getComputerName());
        }
    }

    @Test
    public void cachePolicyKeepsMusicOnThisComputerAndNotDocuments() throws Exception {
        CacheSettings.setCachePolicy(FileCategory.Document, CachePolicy.NeverKeep);
        CacheSettings.setCachePolicy(FileCategory.Music, CachePolicy.AlwaysKeep);
        // The same 300000 zero bytes are used for both files, so only the category taken from the
        // extension differs.
        byte[] song = new byte[300000];
        StandInServer.serverPut(server, "/policy/song.mp3", song);
        StandInServer.serverPut(server, "/policy/notes.doc", song);
        // The mp3 is kept when its local file has the full length; the document is then checked
        // without a wait of its own.
        StandInServer.await("the song is kept", () -> local("/policy/song.mp3") != null
            && local("/policy/song.mp3").getLocalFile().length() == song.length, 30000);
        // NeverKeep leaves the record deflated and no file on disk.
        assertTrue(local("/policy/notes.doc").isDeflated());
        assertTrue(!local("/policy/notes.doc").getLocalFile().exists());
    }

    /**
     * Counts the visible shells on the display's thread through syncExec; the one-element array
     * carries the count out of the lambda.
     */
    static int shells() {
        int[] count = new int[1];
        ZumoUI.getInstance().getDisplay().syncExec(() -> count[0] = (int) Arrays.stream(
            ZumoUI.getInstance().getDisplay().getShells()).filter(Shell::isVisible).count());
        return count[0];
    }

    @Test
    public void dontBotherTurnsTheDialogIntoANotification() throws Exception {
        int before = shells();
        UISettings.setDontBother(NotificationType.NewShare, true);
        NotificationManager.infoDialogOrNotify(NotificationType.NewShare, "Files shared", "quietly");
        // Gives a dialog a second to appear; with the flag set, no extra visible shell may come.
        Thread.sleep(1000);
        assertEquals(before, shells());

        UISettings.setDontBother(NotificationType.NewShare, false);
        NotificationManager.infoDialogOrNotify(NotificationType.NewShare, "Files shared", "with a dialog");
        // The dialog opens asynchronously, so the test waits for the count to change and then
        // requires exactly one more shell.
        StandInServer.await("the dialog", () -> shells() != before, 5000);
        assertEquals(before + 1, shells());
    }
}
