/*
 * Exercises file sharing in a running program against a single StandInServer, both through API
 * calls and by driving the share dialog. Files are written through DriveExample and used only once
 * the program marks them as on the server, and each file's shares are read back from the server as
 * email lists. Dialog tests open the dialog with ServletHelper's SHARE action, find its shell by
 * title and press buttons by label. They answer the program's blocking confirmation question with
 * posted mouse events, turning the no-UI flag off only around that step. The last test stops the
 * server and replaces the shared field with a new server on the same port and data.
 */
package com.mellavel.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.DriveExample;
import com.elrador.configuration.MiscSettings;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.remote.StandInServer;
import com.elrador.server.ServletHelper;
import com.elrador.sync.SyncManager;
import com.elrador.ui.Widgets;
import com.elrador.ui.ZumoUI;

import example.drive.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sharing a file from the started program, as its share dialogs do it. */
public class SharingTest {
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.startProgram(100000000);
    }

    static RemoteFile uploaded(String path) throws Exception {
        DriveExample.write(path, path.getBytes("UTF-8"));
        // Returns only after the program marks the local entry as on the server, so share calls
        // act on a synced file. The file's content is its own path.
        StandInServer.await(path + " is uploaded", () -> StandInServer.local(path).isOnServer(), 30000);
        return RemoteFile.getByPath(path);
    }

    @SuppressWarnings("unchecked")
    static List<String> serverEmails(String path) throws Exception {
        List<String> emails = new ArrayList<String>();
        // Each server share record is a map in the file's "shares" list. Records without an email
        // are skipped, so only shares to people are counted.
        for (Map<String, Object> acl : (List<Map<String, Object>>) StandInServer.serverFile(server, path).get("shares")) {
            if (acl.get("email") != null) {
                emails.add((String) acl.get("email"));
            }
        }
        return emails;
    }

    /**
     * Any failure becomes an empty list, for example while the file is not yet on the server or
     * the server is down. This keeps await conditions polling instead of failing.
     */
    static List<String> emailsOrNone(String path) {
        try {
            return serverEmails(path);
        } catch (Exception e) {
            return List.of();
        }
    }

    @Test
    public void publicLinkComesBackWithItsUrls() throws Exception {
        RemoteFile file = uploaded("/photo.jpg");
        // The link is created directly through ServerAPI. reload() then fetches the shares the
        // server now returns.
        ServerAPI.getInstance().createPublicShare(file);
        PublicShare link = Share.getPublicShare(file.reload().getExplicitShares());
        assertNotNull(link);
        // The URL must point at this server's port under /public/. The URL itself is the failure
        // message.
        assertTrue(link.getURL(), link.getURL().startsWith("http://localhost:" + server.getPort() + "/public/"));
        assertTrue(link.hasPhotoUrl());
        assertTrue(link.getEmbedCode().contains(link.getURL()));
    }

    static Shell shareDialog(String name) {
        Shell[] found = new Shell[1];
        Display display = ZumoUI.getInstance().getDisplay();
        display.syncExec(() -> {
            for (Shell shell : display.getShells()) {
                // The title must end in " - Share - " plus the file name, and only visible shells
                // count. If several match, the last one wins; null means none is open yet.
                if (shell.isVisible() && shell.getText().endsWith(" - Share - " + name)) {
                    found[0] = shell;
                }
            }
        });
        return found[0];
    }

    /**
     * Clicks Yes in the question the program shows over that dialog, as the user would. The question is centred on
     * the dialog, with its buttons in its bottom row (No, then Yes): the pointer goes down its right half, where the
     * dialog itself has only text fields, until the question is answered.
     */
    static void answerYes(Shell over, AtomicBoolean answered) throws InterruptedException {
        Display display = over.getDisplay();
        Rectangle[] shell = new Rectangle[1];
        display.syncExec(() -> shell[0] = over.getBounds());
        Rectangle bounds = shell[0];
        // Starts at the vertical middle and steps down 8 pixels at a time to the bottom edge,
        // stopping as soon as the flag is set. If the bottom is reached first, it simply returns
        // and the caller's assertion reports the failure.
        for (int y = bounds.y + bounds.height / 2; !answered.get() && y < bounds.y + bounds.height; y += 8) {
            // A lambda needs an effectively final copy of the loop variable.
            int at = y;
            display.syncExec(() -> {
                for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
                    Event event = new Event();
                    event.type = type;
                    // Each point is 100 pixels right of the dialog's centre. Display.post sends
                    // real input events, so they reach whichever window is on top there.
                    event.x = bounds.x + bounds.width / 2 + 100;
                    event.y = at;
                    event.button = 1;
                    display.post(event);
                }
            });
            // The pause gives the question time to react to the click and the flag time to be set
            // before the next step.
            Thread.sleep(300);
        }
    }

    static void press(Shell shell, String button) {
        ZumoUI.getInstance().getDisplay().syncExec(
            () -> Widgets.button(shell, button).notifyListeners(SWT.Selection, new Event()));
    }

    @Test
    public void shareDialogGivesACopyableLinkAndAsksBeforeDisablingIt() throws Exception {
        RemoteFile file = uploaded("/dialog.jpg");
        ServletHelper.executeAction(new ArrayList<RemoteFile>(List.of(file)), ServletHelper.CMAction.SHARE);
        StandInServer.await("the share dialog", () -> shareDialog("dialog.jpg") != null, 10000);
        Shell dialog = shareDialog("dialog.jpg");
        // press waits on syncExec, so "Copy to clipboard" runs only after the link has been made.
        press(dialog, "Get Link");
        press(dialog, "Copy to clipboard");
        String[] copied = new String[1];
        Display display = ZumoUI.getInstance().getDisplay();
        // SWT requires the Clipboard to be created and read on the display thread.
        display.syncExec(() -> copied[0] = (String) new Clipboard(display).getContents(TextTransfer.getInstance()));
        PublicShare link = Share.getPublicShare(file.reload().getExplicitShares());
        assertEquals(link.getURL(), copied[0]);

        // the question is shown once the program may show messages (a /u start keeps them off): answer Yes
        MiscSettings.setNoUI(false);
        AtomicBoolean answered = new AtomicBoolean();
        // asyncExec is used because the handler opens a modal question and does not return until
        // it is answered. syncExec would block the test thread that has to click it. The flag is
        // set only after the handler returns.
        display.asyncExec(() -> {
            Widgets.button(dialog, "Disable Link").notifyListeners(SWT.Selection, new Event());
            answered.set(true);
        });
        answerYes(dialog, answered);
        // No-UI is turned back on so later steps and tests get no message boxes.
        MiscSettings.setNoUI(true);
        assertTrue(answered.get());
        // The link must be gone both from the server's share record and from the file's reloaded
        // shares.
        assertFalse(StandInServer.serverFile(server, "/dialog.jpg").get("shares").toString().contains(link.getURL()));
        assertEquals(null, Share.getPublicShare(file.reload().getExplicitShares()));
        display.syncExec(dialog::dispose);
    }

    @Test
    public void removingAPersonFromAFileInASharedFolderRemovesThatPerson() throws Exception {
        // The folder is made through the same callback the drive uses, so it is synced like any
        // new directory.
        DriveExample.call(FileSystemCallback.OP.CREATE_DIR, "/Team", null);
        RemoteFile file = uploaded("/Team/notes.txt");
        // ann is shared on the folder and bob on the file itself, so the file's dialog lists both.
        Share.createUserShares(RemoteFile.getByPath("/Team"), "ann@example.com", 1, false, true, null, null);
        Share.createUserShares(file, "bob@example.com", 1, false, true, null, null);
        // Each record holding exactly one email shows that ann's folder share is not stored on the
        // file's own server record.
        StandInServer.await("ann on the folder, bob on the file", () -> emailsOrNone("/Team").size() == 1
            && emailsOrNone("/Team/notes.txt").size() == 1, 30000);

        ServletHelper.executeAction(new ArrayList<RemoteFile>(List.of(file)), ServletHelper.CMAction.SHARE);
        StandInServer.await("the share dialog", () -> shareDialog("notes.txt") != null, 10000);
        Shell dialog = shareDialog("notes.txt");
        Display display = dialog.getDisplay();
        display.syncExec(() -> {
            // the folder's people come first, then the file's own: select bob's row
            Table table = (Table) Widgets.find(dialog, c -> c instanceof Table);
            for (TableItem item : table.getItems()) {
                if (item.getText(0).contains("bob@example.com")) {
                    table.setSelection(item);
                }
            }
            // setSelection sends no event in SWT, so a Selection event is sent by hand for the
            // dialog's listener to see bob's row.
            table.notifyListeners(SWT.Selection, new Event());
        });
        MiscSettings.setNoUI(false);
        AtomicBoolean answered = new AtomicBoolean();
        display.asyncExec(() -> {
            Widgets.button(dialog, "Remove User").notifyListeners(SWT.Selection, new Event());
            answered.set(true);
        });
        Thread.sleep(1000); // the question is open before the pointer looks for it
        answerYes(dialog, answered);
        MiscSettings.setNoUI(true);
        assertTrue(answered.get());
        // Removing bob must clear the file's own shares while leaving ann on the folder.
        StandInServer.await("bob's share gone, ann's kept", () -> emailsOrNone("/Team/notes.txt").isEmpty()
            && emailsOrNone("/Team").equals(List.of("ann@example.com")), 30000);
        display.syncExec(dialog::dispose);
    }

    @Test
    public void aFolderSharedByOthersShowsAsSuchAndCannotBeReshared() throws Exception {
        // Creates on the server a folder that ann owns and has shared with this account, then
        // waits for it to appear locally.
        server.shareWithMe("From Ann", "ann@example.com", 1, false);
        StandInServer.await("the shared folder", () -> StandInServer.local("/From Ann") != null, 30000);
        RemoteFile folder = RemoteFile.getByPath("/From Ann");
        assertTrue(folder.getIsLinked());
        assertEquals("ann@example.com", folder.getOwner());
        // A folder shared by someone else must be neither re-shareable nor writable.
        assertTrue(!folder.getCanShare() && !folder.getIsWritable());
        assertEquals(RemoteFile.IconIndex.SHARED_BY_OTHERS.getValue(), folder.getIconIndex());

        ServletHelper.executeAction(new ArrayList<RemoteFile>(List.of(folder)), ServletHelper.CMAction.SHARE);
        // No dialog should appear, so there is nothing to poll for; a fixed wait is followed by
        // the check.
        Thread.sleep(1000);
        assertEquals(null, shareDialog("From Ann"));
    }

    @Test
    public void invitedPeopleAreSharedAndOneCanBeRemovedAndANoteIsSent() throws Exception {
        RemoteFile file = uploaded("/plans.txt");
        // Both addresses go in one comma-separated string and must produce two separate shares.
        Share.createUserShares(file, "ann@example.com, bob@example.com", 2, true, false, null, null);
        StandInServer.await("two shares", () -> emailsOrNone("/plans.txt").size() == 2, 30000);

        UserShare ann = null;
        // Reloaded shares are searched by email to find ann's UserShare.
        for (UserShare share : Share.getUserShares(file.reload().getExplicitShares())) {
            if (share.getUser().getEmail().equals("ann@example.com")) {
                ann = share;
            }
        }
        Share.removeShares(file.reload(), List.of(ann));
        StandInServer.await("one share left", () -> emailsOrNone("/plans.txt").equals(List.of("bob@example.com")), 30000);

        // Saves a notification action, then forceShareUpload sends the saved share actions. The
        // server records the note with its subject, message and recipients.
        new ShareAction(ShareAction.SHARE_OP.SEND_NOTIFICATION, file.getId(), "Plans", "Have a look",
            "bob@example.com", false).save();
        SyncManager.getInstance().forceShareUpload();
        StandInServer.await("a note", () -> !server.notes.isEmpty(), 30000);
        assertEquals("Plans", server.notes.get(0).get("subject"));
        assertEquals("Have a look", server.notes.get(0).get("message"));
        assertEquals("bob@example.com", server.notes.get(0).get("emails"));
    }

    @Test
    public void offlineShareWaitsForTheServerAndALinkCannotBeMade() throws Exception {
        RemoteFile file = uploaded("/later.txt");
        // The program still points at this port, so its next server call finds nothing listening.
        server.stop();
        try {
            // Making a link needs the server, so the call must fail with ServerOfflineException,
            // and the connection handler must then report offline.
            ServerAPI.getInstance().createPublicShare(file);
            fail("the server is down");
        } catch (ServerOfflineException e) {
            assertTrue(ConnectionHandler.isOffline());
        }
        // A share to a person is accepted while offline. The final wait shows it reaches the
        // server after the restart.
        Share.createUserShares(file, "cat@example.com", 1, false, true, null, null);

        // The new server uses the same port and data directory, so the program reconnects to the
        // same files. Assigning the static field leaves this server in place for any test that
        // runs afterwards.
        server = new ApiServer(server.getPort(), server.getData(), StandInServer.EMAIL, StandInServer.PASSWORD,
            100000000, 0, null, null);
        server.start();
        StandInServer.await("the queued share", () -> emailsOrNone("/later.txt").contains("cat@example.com"), 60000);
    }
}
