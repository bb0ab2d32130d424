/*
 * Starts the program signed in, with a storage limit of LIMIT bytes, once for the class. The tests
 * then act as a user of the drive through DriveExample, which makes the driver's calls: listing,
 * attributes, reads at an offset, writes, folders, moves, deletes and sizes. What reached the
 * server is checked through StandInServer against the shared ApiServer. Files made by one test
 * stay on the server for the later ones.
 */
package com.elrador.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.DriveExample;
import com.elrador.filesystem.FileSystemCallback.OP;
import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.util.Arrays;
import java.util.Map;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** What a user does on the drive, through the calls the driver makes, with the program started and signed in. */
public class DriveTest {
    /**
     * In bytes; GET_SIZES reports it in units of 1024, so 1000000 gives 976 by integer division.
     */
    static final long LIMIT = 1000000;
    static ApiServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandInServer.startProgram(LIMIT);
    }

    /**
     * Waits up to 30 seconds for the name to be listed; the list is null while the folder is not
     * yet known.
     */
    static void awaitOnDrive(String folder, String name) throws InterruptedException {
        StandInServer.await(name + " never reached " + folder,
            () -> DriveExample.list(folder) != null && DriveExample.list(folder).contains(name), 30000);
    }

    @Test
    public void serverFileIsListedAndStreamedFromAnOffset() throws Exception {
        byte[] content = new byte[200000];
        // The fixed seed gives the same content on every run.
        new Random(5).nextBytes(content);
        StandInServer.serverPut(server, "/shared/song.bin", content);
        // The parent folder is awaited first, then the file inside it.
        awaitOnDrive("/", "shared");
        awaitOnDrive("/shared", "song.bin");

        Map<String, Object> attributes = DriveExample.call(OP.GET_ATTR, "/shared/song.bin", null);
        assertEquals(200000L, ((Number) attributes.get("size")).longValue());
        // A read of 100 bytes at offset 150000 must return bytes 150000 to 150099.
        assertArrayEquals(Arrays.copyOfRange(content, 150000, 150100),
            DriveExample.read("/shared/song.bin", 150000, 100));
        // A length of Integer.MAX_VALUE reads to the end: exactly the 200000 bytes.
        assertArrayEquals(content, DriveExample.read("/shared/song.bin", 0, Integer.MAX_VALUE));
    }

    @Test
    public void writtenFileReadsBackUploadsMovesAndDeletes() throws Exception {
        byte[] content = "written through the drive".getBytes("UTF-8");
        assertEquals(200, DriveExample.write("/notes.txt", content).get("status"));
        // The written bytes are read back at once, whether or not they have been uploaded yet.
        assertArrayEquals(content, DriveExample.read("/notes.txt", 0, 1000));
        Map<String, Object> uploaded = StandInServer.awaitServerFile(server, "/notes.txt", StandInServer.md5(content));
        assertNotNull(uploaded);

        assertEquals(200, DriveExample.call(OP.CREATE_DIR, "/archive", null).get("status"));
        assertEquals(200, DriveExample.call(OP.MOVE, "/notes.txt", "/archive/notes.txt").get("status"));
        assertTrue(DriveExample.list("/archive").contains("notes.txt"));
        Map<String, Object> moved = StandInServer.awaitServerFile(server, "/archive/notes.txt",
            StandInServer.md5(content));
        // The moved file keeps its server id, so the move is a move on the server and not a new
        // upload.
        assertEquals(uploaded.get("id"), moved.get("id"));

        assertEquals(200, DriveExample.delete("/archive/notes.txt").get("status"));
        // The folder is deleted once its only file is gone.
        assertEquals(200, DriveExample.delete("/archive").get("status"));
        // With a null digest the helper waits for the path to be gone and gives null when it is.
        assertEquals(null, StandInServer.awaitServerFile(server, "/archive", null));
    }

    @Test
    public void missingPathIsNotFoundAndTheDriveIsTheStorageLimitsSize() throws Exception {
        Map<String, Object> missing = DriveExample.call(OP.OPEN, "/no/such/file", "0");
        assertEquals(404, missing.get("status"));
        // The drive's size is the storage limit in units of 1024: 1000000 / 1024 = 976.
        assertEquals(LIMIT / 1024, DriveExample.call(OP.GET_SIZES, "/", null).get("size"));
    }
}
