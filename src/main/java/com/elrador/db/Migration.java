package com.elrador.db;

import com.elrador.app.Version;
import com.elrador.configuration.AppSettings;
import com.elrador.os.Platform;
import com.elrador.sync.SyncInfo;
import com.elrador.ui.MigrationDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no instance state; every member is static, and the migration run shares the optional
 * progress dialog through md.
 */
public class Migration {

    /**
     * Progress dialog shared between runMigrations and the UI runnables it posts; it is only
     * created when needToShowUI finds a pending entry that asks for UI.
     */
    private static MigrationDialog md = null;

    private static final String baseChanges = "CREATE TABLE IF NOT EXISTS RemoteFile(" +
            "id            INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name          TEXT COLLATE NOCASE NOT NULL," +
            "parentId      INTEGER NOT NULL," +
            "remoteId      INTEGER," +
            "serverDigest  TEXT," +
            "localDigest         TEXT," +
            "localSize           INTEGER," +
            "serverSize          INTEGER," +
            "localLastModified   INTEGER," +
            "serverLastModified  INTEGER," +
            "isLocalChanged      INTEGER," +
            "isServerChanged     INTEGER," +
            "isDeleted     INTEGER," +
            "isWritable    INTEGER," +
            "isMovable     INTEGER," +
            "owner         TEXT," +
            "lastContributor     TEXT," +
            "isDir         INTEGER," +
            "isLinked      INTEGER," +
            "previewType   INTEGER," +
            "otherProperties     BLOB," +
            "sharesInternal      BLOB," +
            "canShare      INTEGER," +
            "realId        INTEGER," +
            "syncPriority  INTEGER DEFAULT 0," +
            "lastAccessed  INTEGER DEFAULT 0," +
            "creationTime  INTEGER DEFAULT 0," +
            "isLocalContentChanged INTEGER," +
            "isChunkComplete       INTEGER DEFAULT 0," +
            "embeddable    INTEGER DEFAULT 0," +
            "category      INTEGER," +
            "deflatedCount INTEGER DEFAULT 0," +
            "nextUploadTime INTEGER DEFAULT 0," +
            "uploadBefore  INTEGER DEFAULT -2," +
            "uploadAfter   INTEGER DEFAULT -2," +
            "isChunked     INTEGER DEFAULT 0);" +

            "CREATE UNIQUE INDEX IF NOT EXISTS parentid_name ON RemoteFile (parentId, name);" +
            "CREATE INDEX IF NOT EXISTS is_local_changed ON RemoteFile (isLocalChanged, nextUploadTime);" +
            "CREATE INDEX IF NOT EXISTS local_digest_size ON RemoteFile (localDigest, localSize);" +

            "CREATE INDEX IF NOT EXISTS get_by_remoteId ON RemoteFile (remoteId);" +
            "CREATE INDEX IF NOT EXISTS real_id ON RemoteFile (realId);" +

            "CREATE INDEX IF NOT EXISTS files_to_upload on RemoteFile (isDir, isLocalChanged, parentId, name);" +
            "CREATE INDEX IF NOT EXISTS file_categories on RemoteFile (category);" +
            "CREATE INDEX IF NOT EXISTS deflate on RemoteFile (deflatedCount, syncPriority, isDir, isLocalChanged, lastAccessed);" +
            "CREATE INDEX IF NOT EXISTS sync on RemoteFile (syncPriority, isDir, isLocalChanged, isServerChanged, isChunkComplete);" +

            "CREATE TABLE IF NOT EXISTS SyncInfo (" +
            "id          INTEGER PRIMARY KEY AUTOINCREMENT," +
            "lastSynced  INTEGER DEFAULT 0 NOT NULL," +
            "lastSyncedActivities INTEGER DEFAULT 0 NOT NULL);" +

            "CREATE TABLE IF NOT EXISTS ShareAction (" +
            "id              INTEGER PRIMARY KEY AUTOINCREMENT," +
            "fileId          INTEGER NOT NULL," +
            "shareOpInternal INTEGER DEFAULT 0 NOT NULL," +
            "level           INTEGER," +
            "users           TEXT," +
            "subject         TEXT," +
            "message         TEXT," +
            "requireSignin   INTEGER," +
            "allowShare      INTEGER," +
            "isRetry         INTEGER);" +

            "CREATE TABLE IF NOT EXISTS NotificationHistoryItem (" +
            "id              INTEGER PRIMARY KEY AUTOINCREMENT," +
            "creationTime    INTEGER NOT NULL," +
            "type            INTEGER," +
            "viewed          INTEGER DEFAULT 0 NOT NULL," +
            "callback        BLOB," +
            "remoteId        TEXT);" +

            "CREATE INDEX IF NOT EXISTS creation_time ON NotificationHistoryItem (creationTime);" +
            "CREATE INDEX IF NOT EXISTS remote_id ON NotificationHistoryItem (remoteId);" +

            "CREATE TABLE IF NOT EXISTS Version (" +
            "id        INTEGER PRIMARY KEY AUTOINCREMENT," +
            "version   INTEGER DEFAULT 0 NOT NULL);" +

            "CREATE TABLE IF NOT EXISTS Quota (" +
            "id                  INTEGER PRIMARY KEY AUTOINCREMENT," +
            "maxSharedFolders    INTEGER DEFAULT 0 NOT NULL," +
            "sharedFolders       INTEGER DEFAULT 0 NOT NULL," +
            "maxFileSize         INTEGER DEFAULT 0 NOT NULL," +
            "activityTracking    INTEGER DEFAULT 0 NOT NULL," + // FIXME: change to boolean
            "useSSL              INTEGER DEFAULT 0 NOT NULL," + // FIXME: change to boolean
            "storageLimit        INTEGER," +
            "storageLeft         INTEGER);" +

            "CREATE TABLE IF NOT EXISTS FileConflictManager (" +
            "remoteFileRemoteId     INTEGER," +
            "isFileOpen             INTEGER," +
            "handleLastModified     INTEGER," +
            "remoteFileDataInternal BLOB," +
            "primary key (remoteFileRemoteId));" +

            "CREATE INDEX IF NOT EXISTS get_by_fcm_ready ON FileConflictManager (" +
            "isFileOpen, handleLastModified, remoteFileDataInternal);" +

            "CREATE TABLE IF NOT EXISTS UserFilePrefs (" +
            "fileId      INTEGER NOT NULL," +
            "keepSynced  INTEGER DEFAULT 0," +
            "symlinkPath TEXT," +
            "PRIMARY KEY (fileId));" +

            "CREATE INDEX IF NOT EXISTS user_file_prefs_symlink_path ON UserFilePrefs (symlinkPath);" +

            // chunk vp - virtual pointer
            "CREATE TABLE IF NOT EXISTS Chunk (" +
            "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "fileId        INTEGER," +
            "positionStart INTEGER," +
            "positionEnd   INTEGER," +
            "realPosition  INTEGER ," +
            "type          TEXT," +
            "acquired      INTEGER);" +

            "CREATE UNIQUE INDEX IF NOT EXISTS virtual_pointer_with_type ON Chunk (" +
            "fileId, type, positionStart, positionEnd);" +

            "CREATE INDEX IF NOT EXISTS unacquired_chunks on Chunk (acquired, type);" +

            "PRAGMA default_cache_size = 1500;" +
            "PRAGMA cache_size = 1500;" +

            "CREATE TABLE IF NOT EXISTS TransactionalOperation (" +
            "id            INTEGER PRIMARY KEY AUTOINCREMENT," +
            "action        INTEGER," +
            "sourceFileId  INTEGER," +
            "sourcePath    TEXT," +
            "destFileId    INTEGER," +
            "destPath      TEXT," +
            "parentOp      INTEGER," +
            "lastModified  INTEGER," +
            "otherPropertiesInternal BLOB);" +

            "CREATE INDEX IF NOT EXISTS action ON TransactionalOperation (action);" +
            "CREATE INDEX IF NOT EXISTS parentOp ON TransactionalOperation (parentOp);" +

            "CREATE TABLE IF NOT EXISTS SpecialFileOp (" +
            "id     INTEGER PRIMARY KEY AUTOINCREMENT," +
            "fileId INTEGER," +
            "type   INTEGER);" +

            "CREATE INDEX IF NOT EXISTS type ON SpecialFileOp (type);";

    /**
     * One schema step: SQL text, whether sync data must be refetched afterwards, an optional code
     * migrator that runs after all pending SQL, and whether the progress dialog is needed.
     */
    private static class SQLChanges {

        protected String changes;
        protected boolean refetchData;
        protected CodeMigrator code;
        protected boolean needUI;

        /**
         * Shorthand for a plain SQL step with no code migrator and no dialog.
         */
        public SQLChanges(String changes, boolean refetch) {
            this(changes, refetch, null, false);
        }

        public SQLChanges(String changes, boolean refetch, CodeMigrator code, boolean ui) {
            // A null text becomes "" so getSQL can append it without inserting the word null into
            // the script.
            this.changes = (changes == null) ? "" : changes;
            this.refetchData = refetch;
            this.code = code;
            this.needUI = ui;
        }

        public String getChanges() {
            return changes;
        }

        public boolean getRefetchData() {
            return refetchData;
        }

        public CodeMigrator getCode() {
            return code;
        }

        public boolean getNeedUI() {
            return needUI;
        }
    }

    /**
     * Ordered migration list whose index is the version it brings the database to; with 16 entries
     * LATEST_VERSION is 16, and a database at version 14 runs only entries 14 and 15. getSQL joins
     * entries with no separator, so each must end with a semicolon or its last statement merges
     * with the next entry's first. Steps go at the end only: inserting or reordering would make
     * stored versions point at different entries.
     */
    private static final SQLChanges[] sqlChanges = {
        new SQLChanges(
            "UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 " +
            "WHERE (isLocalContentChanged=0 AND isLocalChanged=0) AND remoteid <= 0;",
            false, // refetch
            new CodeMigrator() {
                // Runs from runCode after all pending SQL, inside a transaction, and only when
                // this first entry is still pending.
                public void safeRun() {
                    // we want mac os to change to uid mountstyle
                    if (Platform.isMacOS()) {
                        // Only on macOS: turns on the uid mount style setting and saves settings
                        // at once so the change survives a restart.
                        AppSettings.setUseUidMountStyle(true);
                        AppSettings.save();
                    }
                }
            }, // code
            false), // need UI
        new SQLChanges(
            "CREATE TABLE DelayedSyncInfo(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "delayedDataInternal BLOB," +
                "type INTEGER);" +
            "CREATE INDEX DelayedType ON DelayedSyncInfo (type);",
            false), // refetch
        new SQLChanges(
            "UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 " +
                "WHERE isLocalContentChanged=0 AND isLocalChanged=0 AND remoteid <= 0;",
            false), // refetch
        new SQLChanges(
            "DROP INDEX is_local_changed;" +
            "DROP INDEX files_to_upload;" +
            "CREATE INDEX " +
                "all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);",
            false), // refetch
        new SQLChanges(
            "CREATE TABLE WatchedFolderInfo (" +
                "id              INTEGER PRIMARY KEY," +
                "folderId        INTEGER," +
                "cachePath       TEXT," +
                "lastScanTime    INTEGER," +
                "pendingCancel   INTEGER," +
                "excludedPathsInternal   BLOB," +
                "CONSTRAINT unique_folder_id  UNIQUE (folderId));" +
            "CREATE INDEX  wfiByfolderID ON WatchedFolderInfo (folderId);" +
            "CREATE INDEX  wfiByCachePath ON WatchedFolderInfo (cachePath);" +
            // watch folder tracking columns
            "ALTER TABLE RemoteFile ADD " +
                "watchedAncestorId INTEGER DEFAULT -2 ;" +
            "CREATE INDEX fileByWatchedId ON RemoteFile " +
                "(watchedAncestorId);",
        false), // refetch
        new SQLChanges(
            "CREATE INDEX size_name ON RemoteFile (" +
                "serversize, name, isDeleted, remoteid);" +
            "CREATE TABLE Playlist " +
                "(id INTEGER PRIMARY KEY, name TEXT, state INTEGER, " +
                "internalTracks BLOB, internalRawTracks BLOB, " +
                "serverid INTEGER);",
            false), // refetch
        new SQLChanges("ALTER TABLE SpecialFileOp ADD additionalInfoInternal BLOB;",
            false), // refetch
        new SQLChanges(
            "DROP INDEX is_local_changed;" +
                "DROP INDEX files_to_upload;" +
                "CREATE INDEX " +
                    "all_files_to_upload on RemoteFile (isLocalChanged, isDir, isDeleted, nextUploadTime);",
            false), // refetch
        new SQLChanges("ALTER TABLE Playlist ADD deleted INTEGER default 0;", false),
        new SQLChanges("DELETE FROM Playlist;", false),
        new SQLChanges(
                "UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 " +
                    "WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;",
                false), // refetch
        new SQLChanges(
                "UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 " +
                    "WHERE isDir=0 AND isLocalContentChanged=0 AND remoteid <= 0;",
                false), // refetch
        new SQLChanges(
                "UPDATE remotefile SET isLocalChanged=1 " +
                    "WHERE isDir=1 AND isLocalChanged=0 AND remoteid <= 0;",
                false), // refetch
        new SQLChanges(
                "CREATE TABLE IF NOT EXISTS NativeExtAttrs (id     INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "fileId INTEGER, extAttrInternal   BLOB);",
                false), // refetch
        new SQLChanges(
                "UPDATE remotefile SET isLocalChanged=1, isLocalContentChanged=1 " +
                    "WHERE isDir=0 AND isLocalChanged=0 AND isDeleted=0 AND remoteId=-3;",
                false), // refetch
        new SQLChanges(
                "DROP TABLE IF EXISTS NotificationHistoryItem;" +
                        "CREATE TABLE IF NOT EXISTS RecentFile (" +
                            "id\tINTEGER PRIMARY KEY AUTOINCREMENT," +
                            "fileId INTEGER," +
                            "lastModified INTEGER);" +
                        "CREATE INDEX recent_file_index_on_file_id on RecentFile (fileId);" +
                        "CREATE INDEX recent_file_index_on_last_modified on RecentFile (lastModified);",
                false), // refetch
    };
    /**
     * Appended to the script on every migration run, even when no entry is pending: synchronous =
     * 0 stops SQLite waiting for disk syncs, and EXCLUSIVE locking mode keeps the database lock
     * once it is taken.
     */
    private static final SQLChanges[] constantSQLChanges = {
        new SQLChanges("PRAGMA synchronous = 0;", false),
        new SQLChanges("PRAGMA locking_mode = EXCLUSIVE;", false),
    };

    /**
     * Equals the number of entries, so adding an entry raises the target version by one; it is
     * written to Version once a run finishes.
     */
    public static int LATEST_VERSION = sqlChanges.length;

    public static Log log = LogFactory.getLog(Migration.class);

    /**
     * A failing statement is only logged and the remaining ones still run; String.split drops the
     * empty piece after the final semicolon, so no empty statement is prepared.
     */
    public static void runInitialSetup() {
        for (String statement : baseChanges.split("\\;")) {
            try {
                PreparedStatement stmt;
                stmt = DBServer.getInstance().getConnection().prepareStatement(statement);
                stmt.execute();
                stmt.close();
            } catch (SQLException ex) {
                log.error("Could not run base change: " +  statement, ex);
            }
        }
    }

    /**
     *
     * @return true if the sync info needs to be reset
     */
    public static boolean runMigrations() {
        // Read once; all helpers below work from this value, which is only overwritten with
        // LATEST_VERSION after SQL and code have run.
        Version version = Version.getCurrentVersion();
        final boolean needShowUI = needToShowUI(version);

        if(needShowUI)
        {
            // md is assigned inside this runnable, and the progress updates below dereference it
            // whenever needShowUI is true.
            ZumoUI.syncExec(new SafeRunnable() {
                public void safeRun() {
                    md = new MigrationDialog();
                    md.open();
                }
            });
        }

        // The whole pending script is split on semicolons; the length check below skips any empty
        // piece that consecutive semicolons would produce.
        String[] sql = getSQL(version).split("\\;");

        try {
            // Longs keep count * MAX_PROGRESS from overflowing int. With 4 statements the bar is
            // set to 0, MAX/4, MAX/2 and 3*MAX/4 before each one, then to full after the loop.
            long l = sql.length;
            long count = 0;
            for (String statement : sql) {
                try {
                    if(needShowUI) {
                        md.setSelection((int)(count++ * MigrationDialog.MAX_PROGRESS / l));
                    }
                    if (statement.length() != 0) {
                        PreparedStatement stmt;
                        stmt = DBServer.getInstance().getConnection().prepareStatement(statement);
                        stmt.execute();
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    // A failed statement is logged and the loop goes on; the version is still
                    // advanced at the end.
                    log.error("Error executing sql statement: " + statement, ex);
                }
            }

            if(needShowUI) {
                md.setSelection(MigrationDialog.MAX_PROGRESS);
            }

            // Must be checked with the old version, before setVersion replaces it.
            boolean needReloadData = needReloadData(version);

            if (needReloadData) {
                // Zeroing lastSynced is how a refetch is requested; the same flag is returned so
                // the caller can act on it too.
                SyncInfo syncInfo = SyncInfo.getInstance();
                syncInfo.setLastSynced(0);
                syncInfo.save();
            }

            // Code migrators run after all SQL so they see the upgraded schema; md is null here
            // when no dialog was opened.
            runCode(version, md);

            // Set only after SQL and code steps finish; if a code migrator throws, this is skipped
            // and the exception leaves the method.
            version.setVersion(LATEST_VERSION);

            // A failed save is only logged; the method still returns the reload flag.
            if (!version.save()) {
                log.error("Could not save version info");
            }

            return needReloadData;
        } finally {
            // Runs even when an exception escapes, closing the dialog through asyncExec if one was
            // created.
            if (md != null)
            {
                ZumoUI.asyncExec(new SafeRunnable() {
                    public void safeRun() {
                        md.close();
                    }
                });
            }
        }
    }

    private static String getSQL(Version version) {
        int currentVer = version.getVersion();

        // a missing version is treated as version 0
        if (currentVer == Version.NO_VERSION)
            currentVer = 0;

        StringBuilder sb = new StringBuilder();
        for (int i = currentVer; i < LATEST_VERSION; i++) {
            sb.append(sqlChanges[i].getChanges());
        }

        for (int i = 0; i < constantSQLChanges.length; i++) {
            sb.append(constantSQLChanges[i].getChanges());
        }

        return sb.toString();
    }

    /**
     * True if any pending entry sets refetchData. Unlike getSQL and runCode, a missing version
     * returns false rather than counting from 0, so a database with no version never triggers a
     * reload.
     */
    private static boolean needReloadData(Version version) {
        if (version.getVersion() != Version.NO_VERSION) {
            for (int i = version.getVersion(); i < LATEST_VERSION; i++) {
                if (sqlChanges[i].getRefetchData()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs each pending entry's CodeMigrator in version order, using the same NO_VERSION-as-0 rule
     * as getSQL so code and SQL cover the same entries.
     */
    private static void runCode(Version version, MigrationDialog md) {
        int currentVer = version.getVersion();

        // a missing version is treated as version 0
        if (currentVer == Version.NO_VERSION)
            currentVer = 0;

        for (int i = currentVer; i < LATEST_VERSION; i++) {
            CodeMigrator cm = sqlChanges[i].getCode();
            if (cm != null) {
                // With a dialog open, its label shows the migrator's title and it listens to that
                // migrator's progress for the duration of the run.
                if (md != null) {
                    md.setText(cm.getMigrationTitle());
                    cm.addProgressListener(md);
                }

                // finishTransaction sits in finally, so the transaction is ended even when run
                // throws.
                DBServer.getInstance().startTransaction();
                try {
                    cm.run();
                } finally {
                    DBServer.getInstance().finishTransaction();
                }

                if (md != null) {
                    cm.removeProgressListener(md);
                }
            }
        }
    }

    /**
     * True if any pending entry sets needUI; like needReloadData, a missing version returns false,
     * so a database with no version never opens the dialog.
     */
    private static boolean needToShowUI(Version version) {
        if (version.getVersion() != Version.NO_VERSION) {
            for (int i = version.getVersion(); i < LATEST_VERSION; i++) {
                if (sqlChanges[i].getNeedUI()) {
                    return true;
                }
            }
        }

        return false;
    }
}
