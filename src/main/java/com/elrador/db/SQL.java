/*
 * Holds the application's SQL text as enum constants, each with an optional row limit, and hands
 * out cached prepared statements for them. getQuery() turns a limited constant's partial text into
 * a full query in whichever row-limiting syntax DBServer reports it supports. prepared() builds
 * the statement through DBServer on first use and keeps it in a static map shared by all
 * constants. reset() closes and drops every cached statement, so the next prepared() call on any
 * constant builds a new one.
 */
package com.elrador.db;

import com.elrador.filesystem.Chunk;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

public enum SQL {
    /**
     * SQLite function that returns the rowid of the most recent insert made on the same
     * connection, so it must run on the connection that did the insert.
     */
    CALL_IDENTITY("select last_insert_rowid()"),

    // PlayList queries.
    GET_PLAYLIST_BY_NAME_AND_STATE("SELECT * FROM Playlist where name=? and state=?"),
    GET_PLAYLISTS_BY_STATE("SELECT * FROM Playlist where state=?"),

    GET_FILES_BY_CATEGORY(
        "SELECT serverSize, name, remoteId from RemoteFile where category=? AND remoteId != -1 AND isDeleted=0"
    ),

    DELETE_PLAYLISTS_BY_STATE("DELETE from Playlist where state=?"),

    GET_FILE_BY_ID("SELECT * FROM RemoteFile WHERE id = ?"),
    GET_FILE_BY_PARENT("SELECT * FROM RemoteFile WHERE parentId= ?"),
    GET_CHILD_IDS_BY_PARENT("SELECT id FROM RemoteFile WHERE parentId = ? "),
    GET_FILE_BY_PARENT_AND_NAME("SELECT * FROM RemoteFile where parentId=? AND name=?"),
    GET_LATEST_UPLOADED_FILE(
        "SELECT * FROM RemoteFile where remoteId != -1 AND isDeleted=0 order by id DESC limit 1"
    ),
    /**
     * Binds only one parameter, the name, and matches uploaded, undeleted rows regardless of size.
     */
    GET_FILE_BY_NAME_AND_SIZE("SELECT * FROM RemoteFile where remoteId != -1 AND name=? AND isDeleted=0"),
    GET_FILE_BY_PARENT_AND_NAME_UNDELETED(
        "SELECT * FROM RemoteFile where parentId=? AND name=? AND isDeleted=0"
    ),
    GET_FILE_BY_PARENT_AND_DELETED("SELECT * FROM RemoteFile where parentId=? AND isDeleted=?"),
    GET_FILE_BY_REMOTE_ID_AND_DELETED("SELECT * FROM RemoteFile where remoteId=? AND isDeleted=?"),
    GET_FILE_BY_REAL_ID_AND_DELETED("SELECT * FROM RemoteFile where realId=? AND isDeleted=?"),
    /**
     * Limited constants omit the leading SELECT because getQuery() adds it, for example "SELECT *
     * FROM RemoteFile WHERE ... LIMIT 1" or "SELECT TOP 1 * FROM RemoteFile WHERE ...".
     */
    GET_FILE_BY_LOCAL_DIGEST_AND_SIZE(
        "* FROM RemoteFile WHERE localDigest=? AND localSize=? " +
        "AND localDigest != '' AND localDigest is NOT NULL AND isDir = 0 AND isChunkComplete=1",
        1 /* limit */
    ),
    GET_CHILDREN_COUNT("SELECT COUNT(*) FROM RemoteFile WHERE parentId=?"),
    GET_CHILDREN_COUNT_BY_DELETED("SELECT COUNT(*) FROM RemoteFile WHERE parentId=? AND isDeleted=?"),
    /**
     * Unlike GET_FILE_BY_LOCAL_CHANGED, this takes every matching row up to an id bound, with no
     * ordering or page size.
     */
    GET_FILE_BY_LOCAL_CHANGED_SPECIAL(
        "SELECT * FROM RemoteFile WHERE isDir=? AND isLocalChanged=1 AND nextUploadTime <= ? AND id <= ?"
    ),
    GET_LOCAL_CHANGED_LINKED_FOLDERS(
        "SELECT * FROM RemoteFile WHERE isDir=1 AND isLocalChanged=1 AND nextUploadTime <= ? AND parentid = ?"
    ),
    /**
     * Keyset paging: pass the last id already seen and a page size; ordering by id makes each page
     * start just after the previous one.
     */
    GET_FILE_BY_LOCAL_CHANGED(
        "SELECT * FROM RemoteFile WHERE isDir=? AND isLocalChanged=1 AND nextUploadTime <= ? AND id > ? ORDER BY id LIMIT ?"
    ),
    /**
     * Count and sum queries alias their result as COUNT so callers can read it by label; SUM over
     * no matching rows gives NULL, while COUNT gives 0.
     */
    GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=1 AND nextUploadTime <= ?"
    ),
    GET_NUM_FILES_TO_UPLOAD(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=1 AND isDir = 0 AND isDeleted = 0 AND nextUploadTime <= ?"
    ),
    GET_SIZE_TO_UPLOAD(
        "SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE isDir = 0 and isLocalChanged=1 AND nextUploadTime <= ?"
    ),
    /**
     * Adds up how much each changed file has grown or shrunk locally, for one owner and only for
     * files whose local size is below the bound.
     */
    GET_SIZE_LOCALLY_CHANGED(
        "SELECT SUM(localSize - serverSize) FROM RemoteFile WHERE isDir = 0 and isLocalChanged=1 AND owner=? AND localSize < ?"
    ),

    GET_DISK_SPACE_USED("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE watchedAncestorId <= 0"),
    GET_DISK_SPACE_USED_SERVER("SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE remoteId > 0"),
    GET_DISK_SPACE_USED_LOCAL(
        "SELECT SUM(localSize) \"COUNT\" FROM RemoteFile WHERE remoteId <= 0 AND isLocalChanged=1"
    ),
    /**
     * First parameter is the new ancestor id, second the old one to replace.
     */
    REMOVE_WATCHED_ANCESTRY("Update remoteFile set watchedAncestorId = ? where watchedAncestorId = ?"),

    GET_SIZE_OF_FILES(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"
    ),

    FLATTEN_CACHE_POLICY("UPDATE RemoteFile SET SyncPriority = ? where category = ?"),
    /**
     * Unlike GET_FILE_TO_DEFLATE, this also admits syncPriority 0 and returns the least recently
     * accessed files first.
     */
    GET_FILE_BY_AGE_IN_CACHE(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND deflatedCount = 0 AND syncPriority<=0 AND remoteId > 0 AND isDir=0 AND watchedAncestorId <= 0 AND lastAccessed < ? ORDER BY lastAccessed LIMIT ?"
    ),
    GET_FILE_TO_DEFLATE(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND deflatedCount = 0 AND syncPriority < 0 AND isDir=0 AND watchedAncestorId <= 0 AND remoteId > 0 AND lastAccessed < ? LIMIT ?"
    ),
    /**
     * Server-changed files the local side has not touched, highest syncPriority first; the PARTIAL
     * variant instead takes server-unchanged files whose chunks are incomplete.
     */
    GET_FILE_TO_SYNC(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0 ORDER BY syncPriority DESC LIMIT ?"
    ),
    GET_FILE_TO_SYNC_PARTIAL(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0 ORDER BY syncPriority DESC LIMIT ?"
    ),
    GET_WATCHED_FILES_TO_SYNC(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir = 0 and watchedAncestorId > 0 LIMIT ?"
    ),
    /**
     * Watched files already fully chunked that the server has changed since; it does not require a
     * remote id.
     */
    GET_WATCHED_FILES_TO_SYNC_SC(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isChunkComplete=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0 LIMIT ?"
    ),
    GET_NUM_FILES_TO_SYNC(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"
    ),
    GET_NUM_FILES_TO_SYNC_PARTIAL(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"
    ),
    GET_NUM_WATCHED_FILES_TO_SYNC(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND remoteId > 0 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"
    ),
    GET_NUM_WATCHED_FILES_TO_SYNC_SC(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"
    ),
    GET_SIZE_TO_SYNC(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"
    ),
    GET_SIZE_TO_SYNC_PARTIAL(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND syncPriority>0 AND remoteId > 0 AND isDir=0"
    ),
    GET_ALL_FILES_TO_SYNC(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0 LIMIT ?"
    ),
    GET_ALL_FILES_TO_SYNC_PARTIAL(
        "SELECT * FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND remoteId > 0 AND isDir=0 LIMIT ?"
    ),
    GET_NUM_ALL_FILES_TO_SYNC(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0"
    ),
    GET_NUM_ALL_FILES_TO_SYNC_PARTIAL(
        "SELECT COUNT(*) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete = 0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"
    ),
    GET_SIZE_ALL_FILES_TO_SYNC(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND remoteId > 0 AND isDir=0"
    ),
    GET_SIZE_ALL_FILES_TO_SYNC_PARTIAL(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir=0"
    ),
    GET_WATCHED_FILES_SIZE_TO_SYNC(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isChunkComplete=0 AND isDeleted=0 AND remoteId > 0 AND isDir = 0 and watchedAncestorId > 0"
    ),
    GET_SC_WATCHED_FILES_SIZE_TO_SYNC(
        "SELECT SUM(serverSize) \"COUNT\" FROM RemoteFile WHERE isLocalChanged=0 AND isServerChanged=1 AND isDeleted=0 AND isDir = 0 and watchedAncestorId > 0"
    ),

    GET_VERSION("* FROM Version", 1),
    GET_QUOTA("* FROM Quota", 1),

    /**
     * Moves every child of one parent under another: new parent id first, old parent id second.
     */
    UPDATE_FILE_CHANGE_PARENT("update RemoteFile set parentId=? where parentId=?"),

    /**
     * LIMIT comes before OFFSET, so bind the page size first and the starting row second.
     */
    GET_LOCAL_REMOTEFILES(
        "SELECT * FROM RemoteFile where isDir = 0 and isDeleted = 0 and localsize > 0 LIMIT ? OFFSET ?"
    ),
    GET_LOCAL_REMOTEFILES_COUNT(
        "SELECT COUNT(*) FROM RemoteFile where isDir = 0 and isDeleted = 0 and localsize > 0"
    ),
    GET_LOCAL_ALLREMOTEFILES("SELECT * FROM RemoteFile LIMIT ? OFFSET ?"),
    GET_LOCAL_ALLREMOTEFILES_COUNT("SELECT COUNT(*) FROM RemoteFile"),

    /**
     * Sets watchedAncestorId to -2, which the cache queries' watchedAncestorId <= 0 tests then
     * treat the same as unwatched rows.
     */
    UPDATE_FILES_CHANGE_ANCESTOR(
        "UPDATE RemoteFile set watchedAncestorId =-2 where watchedAncestorId = ?"
    ),

    /**
     * Marks fully chunked, unchanged files for upload when their local and server digests differ;
     * a NULL digest makes the comparison NULL, so such rows are left as they are.
     */
    RESET_FILES_FOR_UPLOAD(
        "UPDATE RemoteFile set isLocalChanged=1 " +
            "where isDir=0 and isLocalChanged=0 and isServerChanged=0 " +
            "and isChunkComplete=1 and localDigest != serverDigest"
    ),
    UPDATE_SPECIAL_FILE_ID("UPDATE RemoteFile set id = ? where id = ?"),

    UPDATE_SHARE_CHANGE_FILE("update shareaction set fileId=? where fileId=?"),

    /**
     * Limited to one row, so at most one preference record is returned per file id.
     */
    GET_USER_FILE_PREFS_BY_ID("* FROM UserFilePrefs WHERE fileId = ?", 1),
    GET_ALL_SYMLINKS("SELECT * FROM UserFilePrefs WHERE symlinkPath IS NOT NULL"),
    GET_SYMLINK("* FROM UserFilePrefs WHERE symlinkPath = ?", 1),
    GET_SYMLINK_BY_ID("SELECT * FROM UserFilePrefs WHERE fileId = ? AND symlinkPath IS NOT NULL"),

    GET_TRANSACTIONAL_OPERATIONS_BY_ACTION("SELECT * FROM TransactionalOperation WHERE action=?"),
    GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=?"),
    GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION_AND_SRCID("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=? AND sourceFileId=?"),
    GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION_AND_SRCPATH("SELECT * FROM TransactionalOperation WHERE parentOp=? AND action=? AND sourcePath=?"),


    /**
     * Chunk spans are half-open: a chunk [0,50) contains point 10 but not 50. The first two groups
     * match chunks containing a bound point, the third chunks lying wholly inside the bound range;
     * results come in positionStart order.
     */
    GET_OVERLAPPED_CHUNKS(
        "SELECT * FROM Chunk where fileId = ? AND type= '" + Chunk.STANDARD + "' AND " +
        "((positionStart <= ? AND positionEnd > ?) OR " +
        "(positionStart <= ? AND positionEnd > ?) OR " +
        "(positionStart >= ? AND positionEnd <= ?)) " +
        "ORDER BY positionStart"
    ),
    /**
     * With a limit of 1 and ascending positionStart, this yields the first standard chunk that
     * begins after the bound position.
     */
    GET_NEXT_CHUNK(
        "* FROM Chunk where fileId= ? AND type= '" + Chunk.STANDARD +
        "' AND positionStart > ? ORDER BY positionStart",
        1
    ),
    /**
     * Picks the standard chunk with the largest id, not the one that ends furthest.
     */
    GET_LAST_CHUNK(
        "* FROM Chunk where fileId = ? AND type= '" + Chunk.STANDARD + "' order by id desc",
        1
    ),
    GET_CHUNK_BY_ID("SELECT * FROM Chunk where id = ?"),
    GET_CHUNK_BY_POSITIONS(
        "SELECT * FROM Chunk where fileId = ? AND type= '" + Chunk.STANDARD +
        "' AND positionStart = ? and positionEnd = ?"
    ),

    DELETE_ALL_CHUNKS_FOR_FILE("DELETE FROM Chunk where fileId = ?"),

    DELETE_NON_STANDARD_CHUNKS_FOR_FILE(
        "DELETE FROM Chunk where fileId = ? and type != '" + Chunk.STANDARD + "'"
    ),

    DELETE_STANDARD_CHUNKS_FOR_FILE(
        "DELETE FROM Chunk where fileId= ? and type='" + Chunk.STANDARD + "'"
    ),

    /**
     * Duplicates every chunk of every type from one file to another: target file id first, source
     * file id second.
     */
    COPY_CHUNKS(
        "INSERT INTO Chunk (" +
        "fileId, positionStart, positionEnd, realPosition, type) " +
        "select ?, positionStart, positionEnd, realPosition, type from Chunk where fileId = ?"
    ),
    /**
     * Moves chunk ownership from the second bound file id to the first.
     */
    CHANGE_FILE_ID("UPDATE Chunk set fileId=? where fileId=?"),

    GET_OVERLAPPED_CHUNK(
        "SELECT * from Chunk where fileId = ? AND type = '" + Chunk.STANDARD +
        "' AND positionStart <= ? AND positionEnd > ?"
    ),

    /**
     * Removes chunks of every type starting after the position; a chunk that straddles the
     * position is kept.
     */
    DELETE_LARGER_CHUNKS_FOR_FILE(
        "DELETE FROM Chunk where fileId = ? and positionStart > ?"
    ),
    /**
     * Sums chunk lengths, for example [0,100) and [100,250) give 250; overlapping chunks would
     * each be counted in full.
     */
    GET_FILE_SIZE_FROM_CHUNKS(
        "SELECT SUM(positionEnd-positionStart) FROM Chunk where fileId = ? " +
        "and type ='" + Chunk.STANDARD + "'"
    ),

    COUNT_ALL_UNACQUIRED_CHUNKS(
        "SELECT count(*) FROM Chunk WHERE type != '" + Chunk.STANDARD + "' AND acquired=0"
    ),

    /**
     * Has no offset, so repeated calls move on only as earlier rows leave the acquired=0 set.
     */
    GET_UNACQUIRED_CHUNKS_PAGE(
        "SELECT * FROM Chunk WHERE type != '" + Chunk.STANDARD +
        "' AND acquired=0 order by fileId LIMIT ?"
    ),

    GET_METADATA_CHUNKS_FOR_FILE(
        "SELECT * FROM Chunk WHERE fileId= ? AND type != '" + Chunk.STANDARD + "'"
    ),

    GET_SIZE_OF_METADATA_CHUNKS_FOR_FILE(
        "SELECT SUM(positionEnd - positionStart) FROM Chunk WHERE fileId=? AND type != '" + Chunk.STANDARD + "'"
    ),

    GET_TYPED_CHUNK_FOR_FILE(
        "SELECT * FROM Chunk WHERE fileId = ? AND type = ? order by positionStart"
    ),

    /**
     * Removes one operation and every row whose parentop names it, so the same id is bound to both
     * parameters.
     */
    DELETE_ALL_TRANSACTIONS_BY_ID(
        "DELETE from transactionaloperation where id=? or parentop=?"
    ),


    GET_SPECIAL_FILE_OP_BY_TYPE("SELECT * FROM SpecialFileOp WHERE type=?"),
    GET_SPECIAL_FILE_OP_BY_TYPE_AND_ID("SELECT * FROM SpecialFileOp WHERE fileId=? and type =?"),
    GET_SPECIAL_FILE_OP_BY_ID("Select * from SpecialFileOp WHERE id=?"),

    /**
     * Selects files that have acquired non-standard chunks and no unacquired ones, above a
     * starting id. Bind that id twice and then the row cap, which limits the id set before the
     * outer select.
     */
    GET_ITUNES_FILES_READY_TO_IMPORT(
        "SELECT * FROM RemoteFile WHERE id IN " +
        "(SELECT fileId FROM Chunk WHERE type!='" + Chunk.STANDARD + "'" +
        " AND acquired=1 AND fileId > ? EXCEPT SELECT fileId FROM Chunk " +
        "WHERE type!='" + Chunk.STANDARD + "' AND acquired=0 AND fileId > ? ORDER BY fileId " +
        "LIMIT ?) " +
        "ORDER BY id"
    ),

    GET_ITUNES_NUM_FILES(
        "SELECT COUNT(*) FROM REMOTEFILE WHERE ID IN " +
        "(SELECT distinct(fileId) FROM Chunk WHERE type!='" + Chunk.STANDARD + "')"
    ),

    GET_ITUNES_NUM_FILES_NOT_READY(
        "SELECT COUNT(*) FROM REMOTEFILE WHERE ID IN " +
        "(SELECT distinct(fileId) FROM Chunk WHERE type!='" + Chunk.STANDARD + "' " +
        "AND acquired=0)"
    ),

    GET_WATCHED_FOLDER_INFO_BY_FOLDER_ID("SELECT * FROM WatchedFolderInfo WHERE folderId = ?"),

    GET_WATCHED_FOLDER_INFO_BY_ID("SELECT * FROM WatchedFolderInfo WHERE id = ?"),

    GET_WATCHED_FOLDER_INFO_BY_CACHE_PATH("SELECT * FROM WatchedFolderInfo WHERE cachePath = ?"),

    GET_ALL_WATCHED_FOLDERS("SELECT * FROM WatchedFolderInfo"),

    GET_WATCHED_FOLDERS_PENDING_CANCEL("SELECT * FROM WatchedFolderInfo where pendingCancel=1"),

    GET_ALL_WATCHED_FOLDER_PATHS("SELECT cachePath FROM WatchedFolderInfo"),

    /**
     * Keyset paging over one type: pass the last id applied and a page size.
     */
    GET_DELAYED_INFO_TO_APPLY(
        "SELECT * FROM DelayedSyncInfo where type = ? and id > ? ORDER BY id LIMIT ?"
    ),

    DELETE_ALL_FROM_DELAYED_INFO("DELETE FROM DelayedSyncInfo"),

    GET_DELAYED_INFO_COUNT("SELECT COUNT(*) FROM DelayedSyncInfo where type = ?"),

    GET_NATIVE_ATTR_BY_FILE_ID("SELECT * FROM NativeExtAttrs WHERE fileId = ?"),

    /**
     * Moves attributes from the second bound file id to the first.
     */
    UPDATE_NATIVE_ATTRS("update NativeExtAttrs set fileId=? where fileId=?"),

    GET_RECENT_FILE_BY_UPDATE_TIME("SELECT * FROM RecentFile ORDER BY lastModified DESC LIMIT ?"),

    GET_RECENT_FILE_BY_FILE_ID("SELECT * FROM RecentFile WHERE fileId=?");

    /**
     * Marks constants built without a limit; the one-argument constructor passes the same -1.
     */
    private static int NO_LIMIT = -1;

    private String query;

    private int limit;

    /**
     * Constructors must not touch the statements map, since enum constants are created before the
     * later static fields are initialised.
     */
    SQL(String query) {
        this(query, -1);
    }

    SQL(String query, int limit) {
        this.query = query;
        this.limit = limit;
    }

    /**
     * Returns the cached statement when present; otherwise asks DBServer for one and caches it
     * only if it is non-null, so a null result is retried on the next call and is also what the
     * caller receives.
     */
    public PreparedStatement prepared()  {

        PreparedStatement statement = statements.get(this);
        if (statement != null) {
            return statement;
        }

        statement = DBServer.getInstance().getPreparedStatement(getQuery());
        if (statement != null) {
            statements.put(this, statement);
        }
        return statement;
    }

    /**
     * For a limited constant the result depends on DBServer at call time, for example limit 1
     * gives either "SELECT <text> LIMIT 1" or "SELECT TOP 1 <text>".
     */
    public String getQuery() {
        if (limit == NO_LIMIT) {
            return query;
        }
        if (DBServer.getInstance().shouldUseLimit()) {
            // Use SQL limit statement.
            return "SELECT " + query + " LIMIT " + limit;
        } else {
            // Use TOP.
            return "SELECT TOP " + limit + " " + query;
        }
    }

    /**
     * Locks the shared map while closing, and ignores a failing close so the remaining statements
     * still get closed before the map is emptied.
     */
    public static void reset() {
        synchronized (statements) {
            for (PreparedStatement stmt : statements.values()) {
                try {
                    stmt.close();
                } catch (SQLException e) {}
            }
            statements.clear();
        }
    }

    /**
     * EnumMap keyed by constant, holding at most one statement per query and shared by every
     * constant.
     */
    private static Map<SQL, PreparedStatement> statements = new EnumMap<SQL, PreparedStatement>(SQL.class);
}
