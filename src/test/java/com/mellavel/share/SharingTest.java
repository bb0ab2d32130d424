package com.mellavel.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.DriveExample;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ConnectionHandler;
import com.elrador.remote.ServerAPI;
import com.elrador.remote.StandInServer;
import com.elrador.sync.SyncManager;

import example.drive.ApiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
        long deadline = System.currentTimeMillis() + 30000;
        RemoteFile.resetCache();
        while (!RemoteFile.getByPath(path).isOnServer()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(200);
            RemoteFile.resetCache();
        }
        return RemoteFile.getByPath(path);
    }

    @SuppressWarnings("unchecked")
    static List<String> serverEmails(String path) throws Exception {
        List<String> emails = new ArrayList<String>();
        for (Map<String, Object> acl : (List<Map<String, Object>>) StandInServer.serverFile(server, path).get("shares")) {
            if (acl.get("email") != null) {
                emails.add((String) acl.get("email"));
            }
        }
        return emails;
    }

    static void await(String what, BooleanSupplier condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
    }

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
        ServerAPI.getInstance().createPublicShare(file);
        PublicShare link = Share.getPublicShare(file.reload().getExplicitShares());
        assertNotNull(link);
        assertTrue(link.getURL(), link.getURL().startsWith("http://localhost:" + server.getPort() + "/public/"));
        assertTrue(link.hasPhotoUrl());
        assertTrue(link.getEmbedCode().contains(link.getURL()));
    }

    @Test
    public void invitedPeopleAreSharedAndOneCanBeRemovedAndANoteIsSent() throws Exception {
        RemoteFile file = uploaded("/plans.txt");
        Share.createUserShares(file, "ann@example.com, bob@example.com", 2, true, false, null, null);
        await("two shares", () -> emailsOrNone("/plans.txt").size() == 2, 30000);

        UserShare ann = null;
        for (UserShare share : Share.getUserShares(file.reload().getExplicitShares())) {
            if (share.getUser().getEmail().equals("ann@example.com")) {
                ann = share;
            }
        }
        Share.removeShares(file.reload(), List.of(ann));
        await("one share left", () -> emailsOrNone("/plans.txt").equals(List.of("bob@example.com")), 30000);

        new ShareAction(ShareAction.SHARE_OP.SEND_NOTIFICATION, file.getId(), "Plans", "Have a look",
            "bob@example.com", false).save();
        SyncManager.getInstance().forceShareUpload();
        await("a note", () -> !server.notes.isEmpty(), 30000);
        assertEquals("Plans", server.notes.get(0).get("subject"));
        assertEquals("Have a look", server.notes.get(0).get("message"));
        assertEquals("bob@example.com", server.notes.get(0).get("emails"));
    }

    @Test
    public void offlineShareWaitsForTheServerAndALinkCannotBeMade() throws Exception {
        RemoteFile file = uploaded("/later.txt");
        server.stop();
        try {
            ServerAPI.getInstance().createPublicShare(file);
            fail("the server is down");
        } catch (ServerOfflineException e) {
            assertTrue(ConnectionHandler.isOffline());
        }
        Share.createUserShares(file, "cat@example.com", 1, false, true, null, null);

        server = new ApiServer(server.getPort(), server.getData(), StandInServer.EMAIL, StandInServer.PASSWORD,
            100000000, 0, null, null);
        server.start();
        await("the queued share", () -> emailsOrNone("/later.txt").contains("cat@example.com"), 60000);
    }
}
