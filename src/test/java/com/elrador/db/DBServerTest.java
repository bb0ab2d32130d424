/*
 * Starts the local database once for the class, as the program does: an Application instance for
 * "/debug" and "localhost:1", a state reset, then DBServer startup. The tests share that database,
 * so records saved by one test stay for the others. They check the migrated version, and
 * RemoteFile records read back by path and by id along with the cache size. They also check that
 * stored transactional operations come back as their own classes, and that a failing query gives
 * null.
 */
package com.elrador.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.app.TestApplication;
import com.elrador.app.Version;
import com.elrador.file.RemoteFile;
import com.elrador.file.RenameOperation;
import com.elrador.file.WriteOperation;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.AppUtil;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The local database, started as the program starts it. */
public class DBServerTest {
    @BeforeClass
    public static void startDatabase() throws Exception {
        // Sets Application's static instance through TestApplication, before any part that asks
        // for it runs.
        TestApplication.create("/debug", "localhost:1");
        AppUtil.resetState();
        DBServer.getInstance().startup();
    }

    @Test
    public void freshDatabaseIsMigratedToTheNewestVersion() {
        assertTrue(DBServer.getInstance().started());
        assertEquals(Migration.LATEST_VERSION, Version.getCurrentVersion().getVersion());
    }

    @Test
    public void savedFileIsReadBackByPathAndIdAndCounted() {
        // Taken first, because other tests may already have saved files with sizes; the final
        // check expects exactly 1234 more.
        long before = RemoteFile.getCacheSize();
        RemoteFile folder = RemoteFile.getByPath("/docs", true);
        // The folder is saved before the file beneath it, and it is later expected to count that
        // file as its one child.
        folder.setIsDir(true);
        assertTrue(folder.save());
        RemoteFile file = RemoteFile.getByPath("/docs/report.txt", true);
        file.setLocalSize(1234);
        file.setLocalDigest("abc");
        assertTrue(file.save());

        // Clearing the cache makes the reads below come from the database, not from the objects
        // just saved.
        RemoteFile.resetCache();
        RemoteFile byPath = RemoteFile.getByPath("/docs/report.txt");
        assertNotNull(byPath);
        assertEquals(file.getId(), byPath.getId());
        assertEquals(1234, byPath.getLocalSize());
        assertEquals("abc", byPath.getLocalDigest());
        assertFalse(byPath.getIsDir());
        RemoteFile byId = RemoteFile.getById(folder.getId());
        assertEquals("docs", byId.getName());
        assertTrue(byId.getIsDir());
        assertEquals(1, byId.getChildrenCount());
        assertEquals(before + 1234, RemoteFile.getCacheSize());
    }

    @Test
    public void transactionsComeBackAsTheirOwnClasses() {
        RemoteFile dest = RemoteFile.getByPath("/moved.txt", true);
        assertTrue(dest.save());
        // 41 is read back as the source file id, "/moved.txt" as the destination path, and the
        // first true as getFromServer.
        assertTrue(new RenameOperation(41, dest, "/moved.txt", true, false).save());
        assertTrue(new WriteOperation(42).save());

        // Exactly one of each is expected, because within this class only this test saves
        // operations.
        List<RenameOperation> renames = TransactionalOperation.getByAction(RenameOperation.class,
            TransactionalOperation.Action.RENAME);
        assertEquals(1, renames.size());
        assertEquals(41, renames.get(0).getSourceFileId());
        assertEquals("/moved.txt", renames.get(0).getDestPath());
        assertTrue(renames.get(0).getFromServer());
        List<WriteOperation> writes = TransactionalOperation.getByAction(WriteOperation.class,
            TransactionalOperation.Action.WRITE);
        assertEquals(1, writes.size());
        assertEquals(42, writes.get(0).getSourceFileId());
    }

    @Test
    public void failingQueryGivesNull() {
        // The missing table makes the query fail, and read must return null instead of throwing.
        assertNull(DBServer.getInstance().read(CountData.class, "SELECT COUNT(*) FROM NoSuchTable", "expected"));
    }
}
