package com.elrador.folderwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.DriveExample;
import com.elrador.file.RemoteFile;
import com.elrador.remote.StandInServer;
import com.elrador.util.FileUtility;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Linking a local folder, with the program started and signed in. */
public class LinkedFolderTest {
    /**
     * Shared by every test and set once in start, before any test runs.
     */
    static ApiServer server;
    /**
     * Folders are created in the real home directory, so folders from an earlier run can still be
     * there.
     */
    static File home = new File(System.getProperty("user.home"));

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the whole class.
        server = StandInServer.startProgram(100000000);
    }

    /**
     * Creates missing parent directories first, so nested paths such as private/secret.txt can be
     * written. Files.write replaces existing content, which the change test relies on. The file is
     * returned so callers can keep a handle to it.
     */
    static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    /**
     * Builds the watched root's remote path, then "/", the folder's last name and the relative
     * part; relative must start with "/" or be empty for the folder itself. For example, Projects
     * with "/plan.txt" gives root + "/Projects/plan.txt".
     */
    static String linkedPath(File folder, String relative) {
        return RemoteFile.getWatchedRoot().getRemotePath() + "/" + folder.getName() + relative;
    }

    @Test
    public void linkedFolderUploadsAndFollowsChanges() throws Exception {
        File folder = new File(home, "Projects");
        write(new File(folder, "plan.txt"), "the plan");
        write(new File(folder, "private/secret.txt"), "not to be uploaded");
        assertTrue(FolderWatcher.getWatcher().addFolder(folder));
        assertTrue(FolderWatcher.getWatcher().addExclusion(folder, new File(folder, "private")));

        String plan = linkedPath(folder, "/plan.txt");
        // A non-null result means a file with this exact content hash reached the server.
        assertNotNull(StandInServer.awaitServerFile(server, plan, StandInServer.md5("the plan".getBytes("UTF-8"))));
        // the shortcut stays on the drive: the program keeps linked-folder shortcuts to itself
        assertTrue(DriveExample.list(RemoteFile.getWatchedRoot().getRemotePath()).contains("Projects.lnk"));

        // Each change waits until the previous one has reached the server, so the changes are seen
        // one at a time and in order.
        write(new File(folder, "added.txt"), "added later");
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/added.txt"),
            StandInServer.md5("added later".getBytes("UTF-8"))));
        write(new File(folder, "plan.txt"), "the plan, changed");
        assertNotNull(StandInServer.awaitServerFile(server, plan,
            StandInServer.md5("the plan, changed".getBytes("UTF-8"))));
        assertTrue(new File(folder, "added.txt").renameTo(new File(folder, "renamed.txt")));
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/renamed.txt"),
            StandInServer.md5("added later".getBytes("UTF-8"))));
        assertTrue(new File(folder, "renamed.txt").delete());
        // With a null hash, the assertion expects null once the delete has reached the server.
        assertNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/renamed.txt"), null));

        // This is checked last, after several waits, so the first scan has had time to upload the
        // file if the exclusion had not held.
        assertNull(StandInServer.serverFile(server, linkedPath(folder, "/private/secret.txt")));
    }

    @Test
    public void twoRenamesReportedOldOldNewNewAreEachPairedWithTheirOwnSource() throws Exception {
        File folder = new File(home, "Renames");
        FileUtility.delete(folder); // left by an earlier run in the same home
        write(new File(folder, "a.txt"), "first");
        write(new File(folder, "c.txt"), "second");
        assertTrue(FolderWatcher.getWatcher().addFolder(folder));
        // Both first uploads must finish before renaming, so the renames act on files the server
        // already has.
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/c.txt"),
            StandInServer.md5("second".getBytes("UTF-8"))));
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/a.txt"),
            StandInServer.md5("first".getBytes("UTF-8"))));

        // the watcher reports a.txt->b.txt and c.txt->d.txt as the comment above fileRenamedOld describes
        long id = WatchedFolderInfo.getByCachePath(folder.getAbsolutePath()).getId();
        // With the registration removed, the watcher learns of the renames only through the four
        // callbacks below.
        WindowsFolderWatcher.removeFolder(id);
        assertTrue(new File(folder, "a.txt").renameTo(new File(folder, "b.txt")));
        assertTrue(new File(folder, "c.txt").renameTo(new File(folder, "d.txt")));
        // Both old names come before both new names. The pairing must follow the order of arrival:
        // queued old names a and c give b from a and d from c, so each new file keeps its own
        // source's content.
        FolderWatcher.FWCallback(FsEvent.Event.FILE_RENAMED_OLD.ordinal(), id, "a.txt", null);
        FolderWatcher.FWCallback(FsEvent.Event.FILE_RENAMED_OLD.ordinal(), id, "c.txt", null);
        FolderWatcher.FWCallback(FsEvent.Event.FILE_RENAMED_NEW.ordinal(), id, "b.txt", null);
        FolderWatcher.FWCallback(FsEvent.Event.FILE_RENAMED_NEW.ordinal(), id, "d.txt", null);

        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/b.txt"),
            StandInServer.md5("first".getBytes("UTF-8"))));
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/d.txt"),
            StandInServer.md5("second".getBytes("UTF-8"))));
        // a.txt must be gone from the server, which shows the file was moved and not copied.
        assertNull(StandInServer.serverFile(server, linkedPath(folder, "/a.txt")));
    }

    @Test
    public void unlinkedFolderStopsSyncingAndKeepsItsFiles() throws Exception {
        File folder = new File(home, "Letters");
        File letter = write(new File(folder, "letter.txt"), "dear server");
        assertTrue(FolderWatcher.getWatcher().addFolder(folder));
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(folder, "/letter.txt"),
            StandInServer.md5("dear server".getBytes("UTF-8"))));

        // Unlinks using the remote folder found by the path with an empty relative part.
        assertTrue(FolderWatcher.getWatcher().removeFolder(RemoteFile.getByPath(linkedPath(folder, ""))));
        write(new File(folder, "after.txt"), "written after unlinking");
        // A check that something did not happen has no condition to wait on, so a fixed pause
        // gives a wrongly active watcher time to upload.
        Thread.sleep(5000);
        assertNull(StandInServer.serverFile(server, linkedPath(folder, "/after.txt")));
        // Unlinking must leave the local files in place.
        assertTrue(letter.exists());
    }

    @Test
    public void aFolderGoneBeforeItsScanIsUnlinkedAndScanningGoesOn() throws Exception {
        File gone = new File(home, "Gone");
        write(new File(gone, "file.txt"), "soon gone");
        assertTrue(FolderWatcher.getWatcher().addFolder(gone));
        // The folder is deleted right after linking, so it can vanish before it is scanned.
        FileUtility.delete(gone);
        // Waits up to 30000 ms for the folder's link record to disappear.
        StandInServer.await("the gone folder is unlinked",
            () -> WatchedFolderInfo.getByCachePath(gone.getAbsolutePath()) == null, 30000);

        File kept = new File(home, "Kept");
        write(new File(kept, "kept.txt"), "scanned");
        // Linking and uploading another folder afterwards shows that scanning went on.
        assertTrue(FolderWatcher.getWatcher().addFolder(kept));
        assertNotNull(StandInServer.awaitServerFile(server, linkedPath(kept, "/kept.txt"),
            StandInServer.md5("scanned".getBytes("UTF-8"))));
    }

    @Test
    public void availabilityCheckerNoticesTheFolderGoing() throws Exception {
        File folder = new File(home, "Removable");
        write(new File(folder, "file.txt"), "on a stick");
        assertTrue(FolderWatcher.getWatcher().addFolder(folder));
        File away = new File(home, "Removable-away");
        // A leftover target from an earlier run is removed first, so the rename below can succeed.
        FileUtility.delete(away);
        assertTrue(folder.renameTo(away));
        // Runs the availability check at once, with false, after the folder has moved away.
        FolderWatcherAvailabilityChecker.getInstance().handleFolderAvailability(false);
        // Resets the cache so the lookup below is built fresh and not served from earlier results.
        RemoteFile.resetCache();
        assertTrue(!RemoteFile.getByPath(linkedPath(folder, "")).isActualWatchedFolder());

    }
}
