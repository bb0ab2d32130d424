/*
 * Builds an HSQLDB database with the older schema and two RemoteFile rows, then starts the UI and
 * the database as the program does. It checks that the rows now come from the new database, that
 * the old database is gone, and that the version is the latest. The log is started before the
 * migration, and a line written afterwards must still reach the log file. The old connection is
 * shut down before startup, so the migration finds the old database closed.
 */
package com.elrador.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrador.app.TestApplication;
import com.elrador.app.Version;
import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.ui.ZumoUI;
import com.elrador.util.AppUtil;
import com.elrador.util.LogUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/** An older HSQLDB database found at start is moved into SQLite, and then deleted; the program's log goes on. */
public class OldDBMigrationTest {
    @Test
    public void oldDatabaseRowsMoveToSQLite() throws Exception {
        TestApplication.create("/debug", "localhost:1");
        AppUtil.resetState();
        LogUtil.getInstance().startup();
        // The old database's folder is created first, so HSQLDB can make its files there.
        new File(OldDB.getDBPath()).getParentFile().mkdirs();

        // the database an older version of the program left, with its own schema
        Class.forName("org.hsqldb.jdbcDriver");
        // HSQLDB's sql.enforce_size=false lets values longer than a column's declared size be
        // stored.
        Connection old = DriverManager.getConnection(OldDB.getConnectionString(true) + ";sql.enforce_size=false", "sa", "");
        Version none = new Version();
        Statement statement = old.createStatement();
        // The older schema comes from getSQL for a blank Version and is split on ';'. Any
        // statement that fails is skipped, so the script runs to its end.
        for (String sql : SQLConstants.getSQL(none, true).split(";")) {
            try {
                statement.execute(sql);
            } catch (SQLException e) {
                // as OldDB does, a statement the database does not take is passed over
            }
        }
        statement.execute("INSERT INTO Version (version) VALUES (" + SQLConstants.LATEST_VERSION + ")");
        // The root row has an empty name and parent -1; old.txt names parent 0 and must later be
        // found at "/old.txt".
        statement.execute("INSERT INTO RemoteFile (name, parentId, remoteId, isDir, localSize) VALUES ('', -1, 1, 1, 0)");
        statement.execute("INSERT INTO RemoteFile (name, parentId, remoteId, isDir, localSize) "
            + "VALUES ('old.txt', 0, 7, 0, 42)");
        // SHUTDOWN closes the database and its files before the migration opens them.
        statement.execute("SHUTDOWN");
        old.close();
        assertTrue(OldDB.hasOldDB());

        ZumoUI.getInstance().startup();
        DBServer.getInstance().startup();

        assertFalse(OldDB.hasOldDB());
        RemoteFile file = RemoteFile.getByPath("/old.txt");
        assertNotNull(file);
        assertEquals(7, file.getRemoteId());
        assertEquals(42, file.getLocalSize());
        assertEquals(Migration.LATEST_VERSION, Version.getCurrentVersion().getVersion());
        // Logged after the migration, this line must appear in the log file, so logging still
        // writes once the database has changed.
        LogFactory.getLog(OldDBMigrationTest.class).info("a line after the migration");
        assertTrue(new String(Files.readAllBytes(AppSettings.getLogFile().toPath()), "UTF-8")
            .contains("a line after the migration"));
    }
}
