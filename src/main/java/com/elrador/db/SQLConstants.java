/*
 * Builds and drives the schema upgrades of an HSQLDB database whose stored Version number tells
 * how many revisions it already has. The sqlChanges array is the ordered list of revisions, and
 * the entries from the stored version up to LATEST_VERSION are the pending ones. getSQL joins the
 * pending SQL into one script, with the base schema first for a database that has no version.
 * needReloadData and needToShowUI scan the same pending range for their flags. runCode runs the
 * Java migrators attached to pending entries in order and shows their title and progress in an
 * optional dialog.
 */
package com.elrador.db;

import com.elrador.app.Version;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.MiscSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Chunk;
import com.elrador.ui.MigrationDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Methods that deal with database versioning.
 *
 */
public class SQLConstants {
    /**
     * Shared by the migrators below for info and error logging.
     */
    private static Log log = LogFactory.getLog(SQLConstants.class);

    /**
     * Schema for a database with no version, appended by getSQL only when includeBaseChanges is
     * set. Later revisions alter these tables (NotificationHistoryItem, RemoteFile, SyncInfo,
     * ShareAction), so this script must run before any of them. Because name is
     * varchar_ignorecase, the unique (name, parentId) constraint compares names without case in
     * HSQLDB, so "Doc" and "doc" under the same parent collide.
     */
    private static final String baseChanges = "create cached table RemoteFile " +
            "(" +
            "id            bigint      NOT NULL IDENTITY," +
            "name          varchar_ignorecase(255) NOT NULL," +
            "parentId        bigint      NOT NULL," +
            "remoteId         bigint," +
            "serverDigest         varchar(255)," +
            "localDigest          varchar(255)," +
            "localSize            bigint," +
            "serverSize           bigint," +
            "serverSpaceLeft        bigint," +
            "localLastModified    bigint," +
            "serverLastModified    bigint," +
            "isLocalChanged        bit," +
            "isServerChanged        bit," +
            "isDeleted        bit," +
            "isWritable        bit," +
            "isMovable        bit," +
            "owner            varchar(255)," +
            "lastContributor        varchar(255)," +
            "isDir            bit," +
            "isLinked        bit," +
            "previewType        integer," +
            "numVersions        integer," +
            "otherProperties        longvarbinary," +
            "sharesInternal        varBinary," +
            "unique      (name, parentId)," +
            "primary key (id)" +
            ");" +
            "CREATE INDEX parentid_name ON RemoteFile (parentId, name);" +
            "CREATE INDEX get_last_modified ON RemoteFile (localLastModified);" +
            "CREATE INDEX is_local_changed ON RemoteFile (isLocalChanged);" +
            "CREATE INDEX is_server_changed ON RemoteFile (isServerChanged);" +
            "CREATE INDEX server_digest_size ON RemoteFile (serverDigest, serverSize);" +
            "CREATE INDEX local_digest_size ON RemoteFile (localDigest, localSize);" +
            "CREATE INDEX get_by_remoteId ON RemoteFile (remoteId);" +

            "create cached table SyncInfo (" +
            "id        integer        NOT NULL IDENTITY," +
            "lastSynced    integer        DEFAULT 0 NOT NULL," +
            "primary key (id)" +
            ");" +

            "create cached table ShareAction " +
            "(" +
            "id            bigint        NOT NULL IDENTITY," +
            "fileId            bigint        NOT NULL," +
            "shareOpInternal        integer        DEFAULT 0 NOT NULL," +
            "level            integer," +
            "users            varchar(255)," +
            "subject         varchar(255)," +
            "message            varchar(255)," +
            "requireSignin        bit," +
            "primary key (id)" +
            ");" +

            "create cached table NotificationHistoryItem " +
            "(" +
            "id              bigint      NOT NULL IDENTITY," +
            "creationTime    bigint      NOT NULL," +
            "type            integer," +
            "viewed          bit         DEFAULT false NOT NULL," +
            "callback        varBinary," +
            "primary key (id)" +
            ");" +
            "CREATE INDEX creation_time ON NotificationHistoryItem (creationTime);"
            ;

    // Each entry is one database revision: entry i upgrades a database at version i to
    // version i + 1. An entry holds the SQL to run, whether row data must be refetched,
    // an optional CodeMigrator to run afterwards and whether that needs the migration UI.
    private static final SQLChanges[] sqlChanges = new SQLChanges[] {
            new SQLChanges("create cached table Version " +
                    "(" +
                    "id        integer        NOT NULL IDENTITY," +
                    "version    integer        DEFAULT 0 NOT NULL," +
                    "primary key (id)" +
                    ");", false),

            new SQLChanges("ALTER TABLE NotificationHistoryItem add remoteId varchar(255);" +
                    "CREATE INDEX remote_id ON NotificationHistoryItem (remoteId);", true),

            new SQLChanges("ALTER TABLE RemoteFile add canShare bit;", true),
            new SQLChanges("ALTER TABLE RemoteFile add realId bigint;" +
                    "CREATE INDEX real_id ON RemoteFile (realId);" +
                    "ALTER Table ShareAction ADD allowShare bit;", true),

            new SQLChanges("create cached table Quota " +
                    "(" +
                    "id                    integer        NOT NULL IDENTITY," +
                    "maxSharedFolders    integer        DEFAULT 0 NOT NULL," +
                    "sharedFolders        integer        DEFAULT 0 NOT NULL," +
                    "maxFileSize        integer        DEFAULT 0 NOT NULL," +
                    "activityTracking    integer        DEFAULT 0 NOT NULL," +
                    "useSSL                bit            DEFAULT 0 NOT NULL," +
                    "primary key (id)" +
                    ");", false),

            new SQLChanges("ALTER TABLE SyncInfo add lastSyncedActivities integer DEFAULT 0 NOT NULL;", true),
            new SQLChanges("", true),

            new SQLChanges("create cached table FileConflictManager " +
                    "(" +
                    "remoteFileRemoteId         bigint," +
                    "isFileOpen             bit," +
                    "handleLastModified         bigint," +
                    "remoteFileDataInternal         varBinary," +
                    "primary key (remoteFileRemoteId)" +
                    ");" +

                    "CREATE INDEX get_by_fcm_ready ON FileConflictManager (isFileOpen, handleLastModified, remoteFileDataInternal);", false),

            new SQLChanges("ALTER Table ShareAction ADD isRetry bit;", true),

            new SQLChanges("ALTER TABLE RemoteFile ADD syncPriority integer DEFAULT 0;" +
                    "ALTER TABLE RemoteFile ADD lastAccessed bigint DEFAULT 0;" +
                    "ALTER TABLE RemoteFile ADD creationTime bigint DEFAULT 0;" +
                    "ALTER TABLE RemoteFile DROP numVersions;" +
                    "CREATE INDEX file_sync_priority ON RemoteFile (syncPriority);" +
                    "CREATE INDEX file_last_accessed ON RemoteFile (lastAccessed);", true),

            new SQLChanges("CREATE CACHED TABLE UserFilePrefs " +
                    "(" +
                    "fileId bigint NOT NULL," +
                    "keepSynced bit DEFAULT 0," +
                    "PRIMARY KEY (fileId)" +
                    ");", false),

            new SQLChanges("CREATE CACHED TABLE Chunk " +
                    "(" +
                    "id bigint NOT NULL IDENTITY, " +
                    "fileId bigint NOT NULL," +
                    "positionStart bigint NOT NULL," +
                    "positionEnd bigint NOT NULL," +
                    " realPosition bigint NOT NULL " +
                    ");" +

                    "CREATE INDEX virtual_pointer ON Chunk (fileId, positionStart, positionEnd);", false),
            new SQLChanges("ALTER TABLE UserFilePrefs ADD symlinkPath varchar(1023);" +
                    "CREATE INDEX user_file_prefs_symlink_path ON UserFilePrefs (symlinkPath);", false),
            new SQLChanges("ALTER TABLE RemoteFile ADD isLocalContentChanged bit;" +
                    "CREATE INDEX is_local_content_changed ON RemoteFile (isLocalContentChanged);" , true),

            new SQLChanges("ALTER TABLE RemoteFile ADD isChunkComplete bit;", true),

            new SQLChanges("ALTER TABLE RemoteFile ADD embeddable bit;", true),
            new SQLChanges("ALTER TABLE RemoteFile ADD category integer;", true),

            new SQLChanges("ALTER TABLE Chunk ADD type varchar_ignorecase(255);" +
                    "ALTER TABLE Chunk ADD acquired bit;" +
                    "DROP INDEX virtual_pointer on CHUNK;" +
                    "CREATE INDEX virtual_pointer_with_type ON Chunk (fileId, type, positionStart, positionEnd);" +
                    "CREATE INDEX metadata_chunks ON Chunk (type, acquired);" +
                    "ALTER TABLE Chunk ADD CONSTRAINT chunk_start UNIQUE (fileId, type, positionStart);" +
                    "ALTER TABLE Chunk ADD CONSTRAINT chunk_end UNIQUE (fileId, type, positionEnd);" +
                    "ALTER TABLE Chunk ADD CONSTRAINT chunk_real UNIQUE (fileId, type, realPosition);", true),

            new SQLChanges("ALTER TABLE RemoteFile ADD deflatedCount integer;", true),

            new SQLChanges("SET PROPERTY \"hsqldb.cache_scale\" 11;" +
                    "SET PROPERTY \"hsqldb.cache_size_scale\" 9;", true),

            new SQLChanges("CREATE CACHED TABLE TransactionalOperation " +
                    "(" +
                    "id            bigint      NOT NULL IDENTITY," +
                    "action        integer," +
                    "sourceFileId bigint," +
                    "sourcePath varchar(1023)," +
                    "destFileId bigint," +
                    "destPath varchar(1023)," +
                    "parentOp bigint," +
                    "lastModified bigint" +
                    ");" +
                    "CREATE INDEX action ON TransactionalOperation (action);" +
                    "CREATE INDEX parentOp ON TransactionalOperation (parentOp);", false),

            new SQLChanges("CREATE CACHED TABLE SpecialFileOp " +
                    "(" +
                    "id            bigint      NOT NULL IDENTITY," +
                    "fileId        bigint," +
                    "type        integer" +
                    ");" +
                    "CREATE INDEX type ON SpecialFileOp (type);", false),

            new SQLChanges("ALTER TABLE RemoteFile ADD nextUploadTime bigint DEFAULT 0;", true),

            new SQLChanges("ALTER TABLE RemoteFile ADD uploadBefore bigint DEFAULT -2;" +
                    "ALTER TABLE RemoteFile ADD uploadAfter bigint DEFAULT -2;", false),

            new SQLChanges("ALTER TABLE RemoteFile DROP serverSpaceLeft;" +
                    "ALTER TABLE Quota ADD storageLimit bigint;" +
                    "ALTER TABLE Quota ADD storageLeft bigint;", false),

            new SQLChanges("ALTER TABLE TransactionalOperation ADD otherPropertiesInternal varBinary DEFAULT null;", false),

            new SQLChanges(  "DROP INDEX is_local_content_changed;" +
                    "DROP INDEX file_sync_priority;" +
                    "DROP INDEX file_last_accessed;" +
                    "DROP INDEX metadata_chunks;" +
                    "CREATE INDEX files_to_upload on RemoteFile (isDir, isLocalChanged, parentId, name);" +
                    "CREATE INDEX file_categories on RemoteFile (category);" +
                    "CREATE INDEX deflate on RemoteFile (deflatedCount, syncPriority, isDir, isLocalChanged, lastAccessed);" +
                    "CREATE INDEX sync on RemoteFile (syncPriority, isDir, isLocalChanged, isServerChanged, isChunkComplete);" +
                    "CREATE INDEX unacquired_chunks on Chunk (acquired, type);" +
                    "UPDATE Chunk set acquired = 1 where acquired = 0 and type = '" + Chunk.STANDARD + "';", false,
                    new CodeMigrator() {

                        // runCode shows this text in the migration dialog while the category pass
                        // below runs.
                        @Override
                        public String getMigrationTitle() {
                            return "Did you know Donald Duck comics were banned from Finland because he doesn't wear pants.";
                        }

                        // Walks every FileCategory in enum order and calls
                        // RemoteFile.flattenCachePolicy for each one, reporting progress before
                        // each call. With four categories the listener sees 0/4, 1/4, 2/4 and 3/4,
                        // then the complete event.
                        @Override
                        public void safeRun() {
                            // Counts categories, not files. The post-increment reports the number
                            // of categories finished before the current one.
                            int fileNum = 0;
                            FileCategory[] categories = FileCategory.values();
                            int totalFiles = categories.length;
                            for (FileCategory category : categories) {
                                dispatchProgress(fileNum++, totalFiles);
                                RemoteFile.flattenCachePolicy(category);
                            }
                            dispatchComplete();
                        }
                    }, true),

            new SQLChanges("update remotefile set isLocalChanged=1, isLocalContentChanged=1 where " +
                    "(isLocalChanged=0 and remoteid <= 0) or isLocalContentChanged = 1;", false),

            new SQLChanges("ALTER TABLE RemoteFile ADD isChunked bit DEFAULT false;", false,
                    new CodeMigrator() {

                        // runCode shows this text in the migration dialog while the isChunked pass
                        // runs.
                        @Override
                        public String getMigrationTitle() {
                            return "Did you know that you have a 1 in 649,739 chance of being dealt a Royal straight flush when you play poker? Your chances of getting struck by lightning is actually higher.";
                        }

                        // Sets the new isChunked flag for every local file, in pages of fetchAmount.
                        @Override
                        public void safeRun() {
                            // Pages through the local files by offset. With 2,500 files the reads
                            // start at offsets 0, 1000 and 2000, and the read at 2500 returns an
                            // empty page, which ends the loop.
                            int fetchAmount = 1000;
                            long offset = 0;
                            // Counted once before the loop. It is the progress denominator and the
                            // target for the skipped-files check after the loop.
                            long totalFiles = RemoteFile.getLocalFilesCount();
                            List<RemoteFile> result = RemoteFile.getLocalFiles(fetchAmount, offset);
                            long numProcessed = 0;
                            log.info("Going to run isChunked migrations for " + totalFiles + " files");
                            // A null or empty page ends the migration.
                            while (result != null && result.size() > 0) {
                                for (RemoteFile file : result) {
                                    // Records the file on the migrator before its progress event
                                    // goes out.
                                    setCurrentFile(file);
                                    // Counts every file visited, including the ones that leave
                                    // through continue, so it tracks files seen rather than files
                                    // changed.
                                    dispatchProgress(numProcessed++, totalFiles);
                                    // Any exception for one file is logged at the outer catch and
                                    // the loop goes on to the next file. A null local digest, for
                                    // example, throws here and lands in that catch.
                                    try {
                                        // Equal sizes, different digests and no local edit. The
                                        // deflated file is saved and skips the chunk checks below.
                                        if (file.getLocalSize() == file.getServerSize() &&
                                                !(file.getLocalDigest().equals(file.getServerDigest())) &&
                                                !file.getIsLocalContentOrMetadataChanged()) {
                                            // Local content differs from the server without a local change: drop the local copy.
                                            try {
                                                file.deflate(true);
                                                file.save();
                                            } catch (IOException ex) {
                                                // The exception is not attached to the log. The
                                                // continue below still skips the chunk checks for
                                                // this file.
                                                log.error("error deflating " + file + " while running fix up migration");
                                            }
                                            continue;
                                        }
                                        // Only STANDARD chunks decide the flag. Chunks of other
                                        // types are ignored here.
                                        List<Chunk> chunks = Chunk.getChunksByTypeForFile(file, Chunk.STANDARD);
                                        // A null list is treated as a fetch error. The file keeps
                                        // its current flag and is not retried.
                                        if (chunks == null) {
                                            log.error("Error while fetching the chunks. No chunks returned, for file " + file);
                                            continue;
                                        }
                                        // With no chunks the file keeps the column default set by
                                        // this revision (isChunked false).
                                        if (chunks.size() == 0) {
                                            continue;
                                        }
                                        // A single chunk is the only case in which the chunk rows
                                        // can be dropped and the file left unchunked.
                                        if (chunks.size() == 1) {
                                            Chunk chunk = chunks.get(0);
                                            // The chunk must start at 0 and span the latest size.
                                            // For a 5,000-byte file, a chunk with start 0 and size
                                            // 5,000 qualifies. A chunk of size 3,000, or one that
                                            // starts later, marks the file as chunked in the else
                                            // branch.
                                            if (chunk.getPositionStart() == 0 && chunk.getSize() == file.getLatestSize()) {
                                                // A single chunk covering the whole file: the file is complete on disk if the sizes match.
                                                File localFile = file.getLocalFile();
                                                // The chunk rows are removed only when the file on
                                                // disk exists and its length equals the latest size.
                                                if (localFile.exists() && localFile.length() == file.getLatestSize()) {
                                                    // If the delete reports false, the file is marked
                                                    // chunked so the flag agrees with the chunk rows
                                                    // that are still stored.
                                                    if (!Chunk.deleteChunksForFile(file.getId(), false)) {
                                                        log.error("Shouldn't be in the case where we couldn't delete chunks for " + file);
                                                        file.setIsChunked(true);
                                                        file.save();
                                                    }
                                                } else {
                                                    // A full-length chunk without a matching file on
                                                    // disk sets the global critical-error flag. The file
                                                    // is still marked chunked.
                                                    log.error("Chunk exists but local file size doesn't match for " + file);
                                                    MiscSettings.setHasCriticalErrors(true);
                                                    file.setIsChunked(true);
                                                    file.save();
                                                }
                                            } else {
                                                file.setIsChunked(true);
                                                file.save();
                                            }
                                        } else {
                                            // More than one chunk: the file is chunked.
                                            file.setIsChunked(true);
                                            file.save();
                                        }

                                    } catch (Exception ex) {
                                        log.error("Safety catch while migrating isChunked changed for " + file, ex);
                                    }
                                }
                                // The offset advances by the number of rows actually returned, so
                                // a short last page still moves past all the rows it held.
                                offset += result.size();
                                result = RemoteFile.getLocalFiles(fetchAmount, offset);
                            }
                            // Fewer files visited than counted at the start sets the
                            // critical-error flag. dispatchComplete below still runs in that case.
                            if (numProcessed < totalFiles) {
                                log.error("looks like we skipped some files. Total files to migrate were " + totalFiles + " and we did " + numProcessed);
                                MiscSettings.setHasCriticalErrors(true);
                            }
                            dispatchComplete();
                        }

                    }, true),


            new SQLChanges("CREATE INDEX size_name ON RemoteFile (serversize, name, isDeleted, remoteid);" +
                    "create table Playlist (" +
                    "id bigint NOT NULL, " +
                    "itunesid bigint," +
                    "name varchar(1023)," +
                    "fresh boolean," +
                    "internalTracks varBinary DEFAULT null);", false)
    };
    /**
     * A stored version equals the number of revisions already applied and is used as an index into
     * sqlChanges. New revisions must be appended. Inserting or reordering entries would shift the
     * indexes and make existing databases run the wrong steps.
     */
    public static final int LATEST_VERSION = sqlChanges.length;

    /**
     * Builds one SQL script from the base schema (only for NO_VERSION with includeBaseChanges) and
     * every pending entry in order. From version 5 it joins entries 5 through LATEST_VERSION - 1.
     * At LATEST_VERSION no entry is added. Each non-empty entry ends with a semicolon, so plain
     * joining keeps the statements separate.
     */
    public static String getSQL(Version fromVersion, boolean includeBaseChanges) {
        StringBuilder toReturn = new StringBuilder();
        int verVal = fromVersion.getVersion();
        // With includeBaseChanges false, a database with no version gets only the revision SQL and
        // no base tables.
        if (verVal == Version.NO_VERSION && includeBaseChanges) {
            // A new database starts from the base schema.
            toReturn.append(baseChanges);
        }
        // The loop starts at the raw version number, so entries are indexed directly by the stored
        // value.
        for (int i = verVal; i < LATEST_VERSION; i++) {
            toReturn.append(sqlChanges[i].getChanges());

        }
        return toReturn.toString();
    }

    /**
     * Returns true if any pending entry asks for row data to be refetched. A database with no
     * version returns false without scanning, since it is built from scratch and has no earlier
     * rows. A database one revision behind returns just that last entry's flag.
     */
    public static boolean needReloadData(Version fromVersion) {
        if (fromVersion.getVersion() == Version.NO_VERSION) {
            return false;
        }

        for (int i = fromVersion.getVersion(); i < LATEST_VERSION; i++) {
            if (sqlChanges[i].getRefetchData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the Java migrators of the pending entries from lowest to highest. Entries without a
     * migrator are skipped. It does not execute any SQL. Unlike the other methods it does not
     * return early for NO_VERSION, so the loop starts at whatever number that version holds.
     */
    public static void runCode(Version fromVersion, MigrationDialog dialog) {
        // run every possible step in turn
        for (int i = fromVersion.getVersion(); i < LATEST_VERSION; i++) {
            CodeMigrator codeMigrator = sqlChanges[i].getCode();
            if (codeMigrator != null) {
                // A null dialog means the migrators run with no title and no progress display.
                if (dialog != null) {
                    dialog.setText(codeMigrator.getMigrationTitle());
                    // The dialog listens only while this migrator runs. It is removed afterwards,
                    // so it never gets events from the next migrator.
                    codeMigrator.addProgressListener(dialog);
                }

                codeMigrator.run();

                if (dialog != null) {
                    codeMigrator.removeProgressListener(dialog);
                }
            }
        }
    }

    /**
     * Returns true if any pending entry needs the migration dialog. Only entries built with the
     * four-argument constructor and needUI true set the flag. A database with no version returns
     * false without scanning.
     */
    public static boolean needToShowUI(Version fromVersion) {
        if (fromVersion.getVersion() == Version.NO_VERSION) {
            return false;
        }

        for (int i = fromVersion.getVersion(); i < LATEST_VERSION; i++) {
            if (sqlChanges[i].getNeedUI()) {
                return true;
            }
        }
        return false;

    }

    /**
     * One revision: its SQL, whether data must be refetched, an optional code migrator and whether
     * that migrator needs the dialog. The fields are set only in the constructor, and the getters
     * are read by the scans above.
     */
    private static class SQLChanges {
        protected String changes;
        protected boolean refetchData;
        protected CodeMigrator code;
        protected boolean needUI;

        /**
         * A pure-SQL revision with no migrator and no dialog.
         */
        public SQLChanges(String sql, boolean refetchData) {
            this(sql, refetchData, null, false);
        }

        public SQLChanges(String sql, boolean refetchData, CodeMigrator code, boolean needUI) {
            // A null SQL string is stored as empty, so getSQL never appends the text "null" to the
            // script.
            this.changes = sql != null ? sql : "";
            this.refetchData = refetchData;
            this.code = code;
            this.needUI = needUI;
        }

        public String getChanges() {
            return this.changes;
        }

        public boolean getRefetchData() {
            return this.refetchData;
        }

        public CodeMigrator getCode() {
            return this.code;
        }

        public boolean getNeedUI() {
            return this.needUI;
        }

    }

}
