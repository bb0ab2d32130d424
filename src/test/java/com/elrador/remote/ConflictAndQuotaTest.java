/*
 * Runs two upload cases through ServerAPI.putFile against a 1,000,000-byte account that is started
 * once for the class. In the conflict case, conflicted leaves a file whose server copy another
 * client has replaced. answerDialogWith then presses Overwrite or Discard in the dialog, and the
 * server's digest shows which copy won. In the quota case, a 1,200,000-byte upload must throw
 * QuotaException and leave nothing on the server. After that, the Settings page's storage line
 * must report the account as over.
 */
package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.exceptions.QuotaException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.ui.Widgets;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.console.CentralConsole;

import example.drive.ApiServer;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** An upload that meets a newer server copy (409), and one that meets a full storage (507) and leaves it over. */
public class ConflictAndQuotaTest {
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(1000000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Presses the button of that name in the dialog once it shows, as the user would. */
    static void answerDialogWith(final String buttonText) {
        final Display display = ZumoUI.getInstance().getDisplay();
        // Polls on its own thread, started before putFile, checking every 200 ms until some
        // visible shell has the button; an interrupt ends it without pressing anything.
        new Thread(() -> {
            final boolean[] pressed = { false };
            while (!pressed[0]) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                // Shells and widgets are read only inside syncExec, on the display thread, and
                // pressed is an array so the lambda can set it.
                display.syncExec(() -> {
                    for (Shell shell : display.getShells()) {
                        Button button = Widgets.button(shell, buttonText);
                        if (shell.isVisible() && button != null) {
                            // Fires a Selection event on the button, which runs its listeners as a
                            // click would.
                            button.notifyListeners(SWT.Selection, new Event());
                            pressed[0] = true;
                        }
                    }
                });
            }
        }).start();
    }

    /** A file the program uploaded, then changed locally after another client changed it on the server. */
    @SuppressWarnings("unchecked")
    static RemoteFile conflicted(String path) throws Exception {
        RemoteFile file = StandInServer.localFile(path, "mine".getBytes("UTF-8"));
        Map<String, Object> info = (Map<String, Object>) ServerAPI.getInstance().putFile(file).get("file_info");
        // Stores the server's id and modification time from the upload's file_info, so the
        // client's record matches the copy it sent before the other client changes it.
        file.setRemoteId((Long) info.get("id"));
        file.setServerLastModified((Long) info.get("content_last_mod") * 1000);
        file.save();
        // Another client replaces the file and then the local copy changes again, so both sides
        // differ from the last synced state.
        StandInServer.serverPut(server, path, "theirs".getBytes("UTF-8"));
        return StandInServer.localFile(path, "mine, changed".getBytes("UTF-8"));
    }

    @Test
    public void overwriteSendsTheLocalCopyAndDiscardKeepsTheServers() throws Exception {
        RemoteFile file = conflicted("/overwrite.txt");
        answerDialogWith("Overwrite");
        ServerAPI.getInstance().putFile(file);
        assertEquals(StandInServer.md5("mine, changed".getBytes("UTF-8")),
            StandInServer.serverFile(server, "/overwrite.txt").get("digest"));

        file = conflicted("/discard.txt");
        answerDialogWith("Discard");
        ServerAPI.getInstance().putFile(file);
        assertEquals(StandInServer.md5("theirs".getBytes("UTF-8")),
            StandInServer.serverFile(server, "/discard.txt").get("digest"));
        // After Discard the local change is dropped and the record is marked as changed on the
        // server.
        assertFalse(file.getIsLocalChanged());
        assertTrue(file.getIsServerChanged());
    }

    @Test
    public void uploadToAFullStorageStopsAndTheSettingsSayHowFarItIsOver() throws Exception {
        // 1,200,000 bytes exceed the whole 1,000,000-byte limit.
        RemoteFile big = StandInServer.localFile("/too-big.bin", new byte[1200000]);
        try {
            ServerAPI.getInstance().putFile(big);
            fail("the storage is full");
        } catch (QuotaException e) {
            assertEquals(null, StandInServer.serverFile(server, "/too-big.bin"));
        }

        Quota.updateQuota();
        Display display = ZumoUI.getInstance().getDisplay(); // this test's thread is the display's
        ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Settings);
        String[] line = new String[1];
        StandInServer.await("the General tab shows the storage", () -> {
            // On each poll of await, runs queued display events until none remain.
            while (display.readAndDispatch()) {
                // the tab fills its storage line in the display's queue
            }
            // the storage line of the General tab: "… used | … free" or "… over"
            Label label = (Label) Widgets.find(ZumoUI.getInstance().getConsole().getShell(),
                c -> c instanceof Label && ((Label) c).getText().contains(" used | "));
            line[0] = label == null ? null : label.getText();
            return line[0] != null;
        }, 10000);
        // The line must end in " over" and carry no minus sign, so the excess is shown as a
        // positive amount.
        assertTrue(line[0], line[0].endsWith(" over") && !line[0].contains("-"));
    }
}
