/*
 * Serves as the static bridge between native filesystem callbacks and the synced file model. Each
 * entry point answers with a map holding a numeric "status" and, on failure, often an "error"
 * holding an FsException.ErrorCode ordinal. FSCallback decodes an operation number and hands off
 * to one handler per operation, while ReadFileData and WriteFileData work on handles. Those
 * handles come from open or createFile and stay in fileCacheByHandle until close or
 * invalidateCache. The shared maps tie these calls together: streams that have written are kept in
 * writersByFile so reads, getattr, setEOF and Linux moves can first commit their pending data, and
 * openFiles counts opens per file. Most changing operations pause the file's network IO through
 * SyncManager, resume it in a finally block and, on success, ask for an upload.
 */
package com.elrador.filesystem;

import com.elrador.analytics.ActivityLogger;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.file.NativeExtAttrs;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.ConnectionHandler;
import com.elrador.sync.SyncManager;
import com.elrador.util.APIHelper;
import com.elrador.util.FSLogger;
import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;
import com.elrador.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Holds no instance state: every member is static, and all callers share the handle, writer and
 * open-count maps below.
 */
public class FileSystemCallback
{
    /**
     * Translates the notification texts shown to the user by move, createDirectory, createFile's
     * path check and hasBadPath.
     */
    protected static I18n i18n = I18nFactory.getI18n(FileSystemCallback.class, "com.elrador.i18n.Messages");

    /**
     * Each operation is identified by its ordinal, because the native side sends a plain number.
     * Inserting or reordering constants changes which handler a given number reaches.
     */
    public enum OP
    {
        GET_SIZES,  OPEN,       CREATE_FILE,    CREATE_DIR, DELETE_FILE,
        MOVE,       CLOSE,      CAN_DELETE_FILE,FORCE_SYNC, LIST,
        GET_ATTR,   SET_ATTR,   SET_EOF, LIST_XATTR, GET_XATTR,
        SET_XATTR,  GET_ICON, GET_IS_EMPTY, WRITE_FILE_DATA, READ_FILE_DATA,SYMLINK;

        /**
         * Scans the values for a matching ordinal and returns null when none matches, for example
         * -1 or 21. A null op makes FSCallback's switch throw, and its catch turns that into
         * INTERNAL_ERROR.
         */
        public static OP getOP(int opNum)
        {
            for(OP op : OP.values())
            {
                if (op.ordinal() == opNum)
                    return op;
            }
            return null;
        }
    }
    
    /**
     * Every extended attribute that comes from the filesystem is stored under this prefix, so key
     * "color" becomes "fs.color". listExtAttr strips it off again.
     */
    public static final String XATTR_PREFIX = "fs.";
    public static final String XATTR_PREFIX_ALTER = "fs_";
    /**
     * Access modes arrive in open as decimal strings: "0" read, "1" write, "2" read and write. Any
     * other number counts as neither write mode, though it is still opened "rw" because it is not
     * MODE_READ.
     */
    private static final int MODE_READ = 0;
    private static final int MODE_WRITE = 1;
    private static final int MODE_READWRITE = 2;

    /**
     * Milliseconds after a file's creation time during which getIcon returns no badge; 10000 is
     * ten seconds.
     */
    private static final int FOLDER_ICON_TIME_DELAY = 10000;

    /**
     * Maps a handle string to its open stream. open and createFile add entries, while close and
     * invalidateCache remove them. Reads, writes and setEOF with an unknown handle fail with
     * NOT_FOUND.
     */
    private static Map<String, StreamingRandomAccessFile> fileCacheByHandle = Collections.synchronizedMap(new HashMap<String, StreamingRandomAccessFile>());
    /**
     * Lists, per file, the streams that have written through WriteFileData. commitPendingChanges
     * flushes them, and close drops a stream and then the empty list. While a file still has an
     * entry, close leaves its network IO paused.
     */
    private static Map<RemoteFile, List<StreamingRandomAccessFile>> writersByFile = Collections.synchronizedMap(new HashMap<RemoteFile, List<StreamingRandomAccessFile>>());
    /**
     * Counts the handles open on each file. Each open or createFile adds one, close takes one
     * away, and the entry disappears at zero.
     */
    private static Map<RemoteFile, Integer> openFiles = Collections.synchronizedMap(new HashMap<RemoteFile, Integer>());
    /**
     * Listeners told about every successful read through tryTouchList.
     */
    private static List<ActivityDetector> ads = Collections.synchronizedList(new ArrayList<ActivityDetector>());
    private static Log log = LogFactory.getLog(FileSystemCallback.class);
    
    /**
     * HTTP-like results of a handler; addStatus copies the number into the reply's "status" key.
     */
    public enum FsStatus
    {
        NONE(0),
        SUCCESS(200),
        NO_CONTENT(204),
        FORBIDDEN(403),
        NOT_FOUND(404),
        INTERNAL_ERROR(500);
        
        int status;
        
        FsStatus(int status)
        {
            this.status = status;
        }
        
        public int getStatus()
        {
            return status;
        }
    }

    /**
     * toString lower-cases the name, so SYMLINK yields "symlink". symlink stores a link target
     * under that key and ReadLink reads it back.
     */
    public enum FsExtAttributesToSync
    {
        SYMLINK,
        NONE;

        public String toString()
        {
            return this.name().toLowerCase(Locale.ENGLISH);            
        }
    }

    /**
     * Writes length bytes of data at offset through the stream of an open handle. The reply's
     * "bytesWritten" is length on success or 0 on any failure, with an error ordinal in the
     * failure case. The file's network IO is paused here but not resumed; close resumes it once no
     * writer of the file remains.
     */
    public static Map<String, Object> WriteFileData(String handle, byte[] data, int length, long offset)
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        FsStatus status = FsStatus.SUCCESS;
        FsException.ErrorCode errCode = null;
        FSLogger opLog = FSLogger.getLog();
        // A handle that was never opened, or was already closed, is not in the cache, and the
        // write fails with NOT_FOUND without being journaled.
        StreamingRandomAccessFile sraf = fileCacheByHandle.get(handle);

        if (sraf == null)
        {
            opLog.error("Count not find handle for " + handle);
            return addStatus(ret, FsStatus.NOT_FOUND);
        }

        RemoteFile remoteFile = sraf.getRemoteFile();
        // The journal gets one entry before the write and a second one with the final status at
        // its end.
        opLog.journal(remoteFile, sraf.getHandle(), offset, length, OP.WRITE_FILE_DATA, false);

        // remember the writer so pending changes can be committed later
        synchronized (writersByFile)
        {
            // Lookup, creation and insertion share the lock on the map, so two writers racing on
            // the same file end up in one list. The contains check keeps each stream listed once,
            // which lets close clear it with a single remove.
            List<StreamingRandomAccessFile> writers = writersByFile.get(remoteFile);

            if (writers == null)
            {
                writers = Collections.synchronizedList(new ArrayList<StreamingRandomAccessFile>());
                writersByFile.put(remoteFile, writers);
            }

            if (!writers.contains(sraf))
            {
                writers.add(sraf);
            }
        }

        int bytesWritten;
        try
        {
            // Network IO for the file is paused before the local data changes; close resumes it
            // once the file has no registered writers.
            SyncManager.getInstance().cancelNetworkIO(remoteFile);
            sraf.write(data, length, offset);
            // The file's last-modified time is updated after every successful write, not only at
            // close.
            sraf.getRemoteFile().updateLastModified();
            bytesWritten = length;
        }
        catch (FsException e)
        {
            log.error("Exception caught when writing", e);
            opLog.error("Exception caught when writing" + e);
            status = FsStatus.INTERNAL_ERROR;
            bytesWritten = 0;
            errCode = e.getErrorCode();
        }
        catch (IOException e)
        {
            log.error("Exception caught when writing", e);
            opLog.error("Exception caught when writing", e);
            bytesWritten = 0;
            status = FsStatus.INTERNAL_ERROR;
            errCode = FsException.ErrorCode.EIO;
        }
        catch (Exception e)
        {
            log.error("Internal error occured while writing", e);
            opLog.error("Internal error occured while writing", e);
            bytesWritten = 0;
            status = FsStatus.INTERNAL_ERROR;
            errCode = FsException.ErrorCode.EIO;
        }

        ret.put("bytesWritten", bytesWritten);

        // bytesWritten is either length or 0, so this logs only a failed write of a nonzero
        // length.
        if (bytesWritten != length)
        {
            opLog.error("Expected to write: " + length + ", written: " + bytesWritten);
        }

        opLog.journal(remoteFile, OP.WRITE_FILE_DATA, status, false);

        if (errCode != null)
        {
            // The ordinal, not the enum, is sent back, so the native side depends on the order of
            // FsException.ErrorCode.
            ret.put("error", errCode.ordinal());
        }

        return addStatus(ret, status);
    }

    /**
     * Returns a symlink's target from the "symlink" extended attribute as "linkPath", with its
     * length as "bytesRead". Once the file is found the status is SUCCESS, even when no target is
     * stored.
     */
    public static Map<String, Object> ReadLink(String path, int size)
    {
        FsStatus status = FsStatus.SUCCESS;
        Map<String, Object> ret = new HashMap<String, Object>();
        RemoteFile file = null;
        String linkPath = null;

        if (path == null)
        {
            return addStatus(ret, FsStatus.NOT_FOUND);
        }

        String cleanPath = FileUtility.getCleanPath(path);
        // "." and ".." are not looked up, so for them the result is NOT_FOUND.
        if (!cleanPath.equals(".") && !cleanPath.equals(".."))
        {
            file = RemoteFile.getByPath(cleanPath);
        }

        if (file == null)
        {
            log.error("Remote File doesn't exist " + cleanPath);
            return addStatus(ret, FsStatus.NOT_FOUND);
        }

        try
        {
            // When the attribute is missing, toString on null throws; the catch below logs it,
            // linkPath stays null and bytesRead becomes 0.
            linkPath = file.getExtendedAttribute(FsExtAttributesToSync.SYMLINK.toString()).toString();
            ret.put("linkPath", linkPath);
        }
        catch (Exception e)
        {
            log.error("ReadLink Error" + e);
        }

        if (linkPath == null)
        {
            ret.put("bytesRead", 0);
        }
        else
        {
            ret.put("bytesRead", linkPath.length());
        }

        return addStatus(ret, status);
    }

    /**
     * Reads up to length bytes at offset into the caller's buffer through an open handle and
     * returns "bytesRead". A server timeout is reported as EAGAIN, and other failures as the
     * FsException's own code or EIO.
     */
    public static Map<String, Object> ReadFileData(String handle, byte[] buf, int length, long offset)
    {
        Map<String, Object> ret = new HashMap<String, Object>();
        FsStatus status = FsStatus.SUCCESS;
        FsException.ErrorCode errCode = null;
        FSLogger opLog = FSLogger.getLog();
        RemoteFile file = null;

        try
        {
            StreamingRandomAccessFile sraf = fileCacheByHandle.get(handle);

            if (sraf == null)
            {
                // An unknown handle returns NOT_FOUND before anything is journaled, so the closing
                // journal entry is skipped too.
                log.error("Could not find read handle for: " + handle);
                opLog.error("Could not find read handle for: " + handle);
                return addStatus(ret, FsStatus.NOT_FOUND);
            }

            file = sraf.getRemoteFile();
            opLog.journal(file, sraf.getHandle(), offset, length, OP.READ_FILE_DATA, false);

            // make sure reads see data written through other handles
            commitPendingChanges(file, false);

            // The pending writes of every handle on this file were committed just above, so a read
            // through one handle sees data written through another. A short read is only logged,
            // and the actual count is returned.
            int bytesRead = sraf.readWithPosition(buf, offset, length, true);
            if (bytesRead != length)
            {
                opLog.error("bytes-read is : " + bytesRead + " and bytesToRead is: " + length);
            }

            ret.put("bytesRead", bytesRead);
            // Reads notify the activity detectors, while writes do not.
            tryTouchList(file);

            // Prefetching is asked for from the end of this read, so a read of 4096 bytes at
            // offset 8192 prefetches from 12288 on, whenever the stream says it should.
            if (sraf.shouldPrefetch(offset + length))
            {
                SyncManager.getInstance().prefetchFile(file, offset + length);
            }
        }
        catch (ServerTimeoutException e)
        {
            // A server timeout maps to EAGAIN, not EIO, and is logged as a warning, not an error.
            log.warn("Server timed out while reading, returning slow link error", e);
            opLog.error("Server timed out while reading, returning slow link error", e);
            errCode = FsException.ErrorCode.EAGAIN;
            status = FsStatus.INTERNAL_ERROR;
        }
        catch (FsException e)
        {
            log.error("Unexpected error reading file data,", e);
            opLog.error("Unexpected error reading file data,", e);
            errCode = e.getErrorCode();
            status = FsStatus.INTERNAL_ERROR;
        }
        catch (IOException e)
        {
            errCode = FsException.ErrorCode.EIO;
            log.error("Unexpected exception reading file data", e);
            opLog.error("Unexpected error reading file data,", e);
            status = FsStatus.INTERNAL_ERROR;
        }
        catch (Exception e)
        {
            errCode = FsException.ErrorCode.EIO;
            log.error("Internal error while reading data", e);
            opLog.error("Internal error reading file data,", e);
            status = FsStatus.INTERNAL_ERROR;
        }

        if (errCode != null)
        {
            ret.put("error", errCode.ordinal());
        }

        opLog.journal(file, OP.READ_FILE_DATA, status, false);
        return addStatus(ret, status);
    }
    
    /**
     * Native code wants a real empty object back, lets make sure there's a 
     * fresh one each time
     * @return fresh status and info
     */

    @SuppressWarnings("unchecked")
    public static Map<String, Object> FSCallback(int opNum, String path, Object info)
    {
        // Decodes one native callback and always builds a new map as the reply. The path is
        // cleaned and resolved to a file, except for "." and "..". info is either a String
        // parameter or a Map of parameters, and one handler per OP fills the reply and picks the
        // status. For a failing status the handler did not describe, a matching error ordinal is
        // added afterwards.
        FSLogger opLog = FSLogger.getLog();
        Map<String, Object> foo = new HashMap<String, Object>();
        FsStatus status = FsStatus.SUCCESS;

        // A null path yields SUCCESS with no other keys, without being journaled.
        if (path == null)
        {
            return addStatus(foo, status);
        }

        try
        {
            RemoteFile file = null;
            path = FileUtility.getCleanPath(path);
            // Only GET_ATTR handles "." and ".." on its own, using the String info as the real
            // directory path. Every other operation gets a null file for them.
            boolean dontGetFile = path.equals(".") || path.equals("..");
            if (!dontGetFile)
            {
                file = RemoteFile.getByPath(path);
            }

            OP op = OP.getOP(opNum);
            String param = null;
            Map<String, Object> paramMap = null;

            // Any other type of info leaves both param and paramMap null, so handlers that need
            // them get null.
            if (info != null)
            {
                if (info instanceof String)
                {
                    param = (String) info;
                }
                else if (info instanceof Map<?, ?>)
                {
                    paramMap = (Map<String, Object>) info;
                }
            }

            opLog.journal(path, info, op, false);
            // WRITE_FILE_DATA and READ_FILE_DATA have no case here because they come in through
            // WriteFileData and ReadFileData. If sent here they leave SUCCESS and an empty map.
            switch (op)
            {
                case GET_SIZES:
                    status = getSizes(file, foo);
                    break;

                case OPEN:
                    status = open(file, foo, param);
                    break;

                case CREATE_FILE:
                    status = createFile(file, foo, path);
                    break;

                case CREATE_DIR:
                    status = createDirectory(file, foo, path);
                    break;

                case DELETE_FILE:
                    status = delete(file, foo);
                    break;

                case MOVE:
                    status = move(file, foo, param);
                    break;

                case CLOSE:
                    status = close(file, foo, param);
                    break;

                case CAN_DELETE_FILE:
                    status = canDelete(file, foo);
                    break;

                case FORCE_SYNC:
                    status = forceSync();
                    break;

                case LIST:
                    status = list(file, foo);
                    break;

                case GET_ATTR:
                    if (dontGetFile)
                    {
                        status = getSpecialAttributes(path, param, foo);
                    }
                    else
                    {
                        status = getAttributes(file, foo, path, null);
                    }
                    break;

                case SET_ATTR:
                    status = setAttributes(file, paramMap);
                    break;

                case SET_EOF:
                    status = setEOF(file, paramMap);
                    break;

                case LIST_XATTR:
                    status = listExtAttr(file, foo);
                    break;

                case GET_XATTR:
                    status = getExtAttr(file, paramMap, foo);
                    break;

                case SET_XATTR:
                    status = setExtAttr(file, paramMap, foo);
                    break;

                case GET_ICON:
                    status = getIcon(file, foo);
                    break;

                case GET_IS_EMPTY:
                    status = getIsEmpty(file, foo);
                    break;
                    
                case SYMLINK:
                    status = symlink(file, foo, path, param);
                    break;
            }
            // Error codes are added only when the file was resolved and the handler set no "error"
            // of its own. An OPEN of a missing path therefore returns status 404 with no error
            // key.
            if ((status != FsStatus.SUCCESS) && file != null)
            {
                if(!foo.containsKey("error"))
                {
                    switch(status)
                    {
                    
                    // The mapping is FORBIDDEN to EACCESS, NOT_FOUND to EEXIST, INTERNAL_ERROR to
                    // EIO and NO_CONTENT to ENOENT.
                    case FORBIDDEN:
                    {
                        foo.put("error", FsException.ErrorCode.EACCESS.ordinal());
                        break;
                    }
                        
                    case NOT_FOUND:
                    {
                        foo.put("error", FsException.ErrorCode.EEXIST.ordinal());
                        break;
                    }
                    
                    case INTERNAL_ERROR:
                    {
                        foo.put("error", FsException.ErrorCode.EIO.ordinal());
                        break;
                    }
                    
                    case NO_CONTENT:
                    {
                        foo.put("error", FsException.ErrorCode.ENOENT.ordinal());
                        break;
                    }

                    // SUCCESS is excluded by the outer check, so only NONE gets here, and it is
                    // logged without an error key.
                    default:
                    {
                        log.error("FS operation " + op + " not successful on " + file.getName() + 
                                " and path " + path + " and status = " + status);
                    }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, including a null op or a bad cast of info, becomes INTERNAL_ERROR,
            // and whatever the handler already put in the reply is kept.
            log.error("Error in FSCallback", e);
            status = FsStatus.INTERNAL_ERROR;
        }
        
        opLog.journal(path, OP.getOP(opNum), foo, status, false);
        return addStatus(foo, status);
    }

    public static FsStatus getSizes(RemoteFile file, Map<String, Object> ret)
    {
        /**
         * 1. Get quota info
         * 2. check the validity of the data
         * 3. set the values in ret
         * 4. Return SUCCESS/FAIL 
         */
        if(file == null)
        {
            // The root and any real path resolve to a file, so this is only reached for "." and
            // "..".
            return FsStatus.NOT_FOUND;
        }
        
        // A periodic sync is kicked off on every size query, before the quota is read.
        SyncManager.getInstance().periodicForceSync();
        Quota q = Quota.getQuota();
        long storageLeft = q.getStorageLeft();
        long storageLimit = q.getStorageLimit();
        //in KB 
        long kbLeft = storageLeft / 1024;
        // Both values go from bytes to KB by integer division, so 5,000,000 bytes becomes 4882.
        // Despite its name, kbUsed holds the storage limit, and it is reported as "size".
        long kbUsed = storageLimit / 1024;
        
        // Bounds check
        if (kbLeft < 0)
        {
            // kbLeft is kept within zero and the limit. A negative 100 KB becomes 0, and 20 KB
            // left with a 10 KB limit becomes 10.
            kbLeft = 0;
        }
        else if(kbLeft > kbUsed)
        {
            kbLeft = kbUsed;
        }
        
        ret.put("size", kbUsed);
        ret.put("kbLeft", kbLeft);
        return FsStatus.SUCCESS;
    }

    /**
     * Directories get only their type and no handle. For files this checks the access mode,
     * records the activity, opens a stream and registers it under a new handle in the cache and
     * the open count. Each handle returned here needs a matching close.
     */
    public static FsStatus open(RemoteFile file, Map<String, Object> ret, String strMode)
    {
        FsException.ErrorCode errCode = null;

        if (file == null)
        {
            return FsStatus.NOT_FOUND;
        }
        
        // An uncached file cannot be opened while offline, and this fails with INTERNAL_ERROR
        // before the mode is parsed.
        if (ConnectionHandler.isOffline() && !file.isCached())
        {
           return FsStatus.INTERNAL_ERROR;
        }
        
        FsStatus status = FsStatus.SUCCESS;
        if (file.getIsDir())
        {
            ret.put("type", Constants.FileType.DIRECTORY.ordinal());
            return status;
        }
        
        // strMode must be a decimal number. A null or non-numeric value throws
        // NumberFormatException, which FSCallback reports as INTERNAL_ERROR.
        int iMode = Integer.parseInt(strMode);
        boolean bWriteMode = ((iMode == MODE_WRITE) || (iMode == MODE_READWRITE));
        if (status == FsStatus.SUCCESS && bWriteMode)
        {
            if (!file.getIsWritable())
            {
                status = FsStatus.FORBIDDEN;
            }
        }

        if (status == FsStatus.SUCCESS)
        {
            // Activity and last-accessed time are skipped only when null mode is on and the file
            // is music; in every other case they are recorded.
            if(!MiscSettings.getInNullMode() || !file.isMusic())
            {
                ActivityLogger.getInstance().recordActivity(file);
                file.updateLastAccessedAndSave();
            }
            String mode = null;

            if (iMode != MODE_READ)
            {
                log.debug("opening " + file.getName() + " for writing");
            }

            // On Windows every stream is opened "rw", even for a read-only request; elsewhere only
            // MODE_READ gets "r".
            if (Platform.isWindows())
            {
                // always opened for writing on windows
                mode = "rw";
            }
            else
            {
                mode = (iMode == MODE_READ) ? "r" : "rw";
            }

            StreamingRandomAccessFile sraf =
                                             StreamingRandomAccessFile
                                                                      .createStreamingRandomAccessFile(
                                                                                                       file,
                                                                                                       mode);
            // The stream is cached before the count goes up, so a later close can find it by its
            // handle.
            String handle = sraf.getHandle();
            fileCacheByHandle.put(handle, sraf);
            incrementOpenFileCount(file);
            ret.put("handle", handle);
            ret.put("type", Constants.FileType.FILE.ordinal());
        }
        
        if (errCode != null)
        {
            ret.put("error", errCode.ordinal());
        }
        
        return status;
    }

    public static FsStatus close(RemoteFile file, Map<String, Object> ret, String handle)
    {
        // The handle is removed first, before the null check, so it is gone from the cache even
        // when the file cannot be resolved.
        StreamingRandomAccessFile sraf = fileCacheByHandle.remove(handle);
        
        FsException.ErrorCode errCode = null;

        if(file == null)
        {
            return FsStatus.NOT_FOUND;
        }

        boolean changed = false;
        // The open count drops by one whether or not the handle was known.
        removeOpenedFile(file);

        try
        {
            if (sraf != null)
            {
                // The stream is taken out of the file's writer list under the map lock, and the
                // list is dropped once empty. The finally block below uses that to decide whether
                // network IO may resume.
                synchronized (writersByFile)
                {
                    List<StreamingRandomAccessFile> writers = writersByFile.get(file);

                    if (writers != null)
                    {
                        writers.remove(sraf);
                        if (writers.size() == 0)
                        {
                            writersByFile.remove(file);
                        }
                    }
                }
                
                // The content-changed flag is read before the stream closes. A stream from
                // createFile always has it set, so closing a new file saves and uploads it even
                // when nothing was written.
                changed = sraf.getIsContentChanged();
                sraf.close();
                sraf.setIsContentChanged(false);
            }

            // Only changed content is saved, and then the cached figure for used local space is
            // expired.
            if (changed)
            {
                file.closeContent();
                file.save();

                Quota.getQuota().expireLocalSpaceUsedCache();

            }

        }
        catch (IOException e)
        {
            log.error("Shouldn't really be here. Error closing file: " + file.getName(), e);
            errCode = FsException.ErrorCode.EIO;
        }
        finally
        {
            // Network IO resumes only when no writer of the file is left, so a file still open for
            // writing elsewhere stays paused.
            if (!writersByFile.containsKey(file))
                SyncManager.getInstance().resumeNetworkIO(file);

            // Temp and ignored files are saved locally but never trigger an upload.
            if (changed && !file.shouldIgnore() && !file.isTemp())
            {
                SyncManager.getInstance().forceUpload();
            }
        }

        // Only an IOException while closing sets errCode, and it is returned as INTERNAL_ERROR
        // with EIO.
        if (errCode != null)
        {
            ret.put("error", errCode.ordinal());
            return FsStatus.INTERNAL_ERROR;
        }
        
        return FsStatus.SUCCESS;
    }

    public static FsStatus delete(RemoteFile file, Map<String, Object> ret)
    {
        // Deleting a path that does not exist counts as success.
        if (file == null)
        {
            return FsStatus.SUCCESS;
        }

        log.info("calling delete on " + file);

        // A file that cannot be moved also cannot be deleted, and the result is FORBIDDEN with no
        // error key, so FSCallback adds EACCESS.
        if (!file.getIsMovable())
        {
            log.info("File is not deletable. Returning 403. File: "
                    + file.getRemotePath());
            return FsStatus.FORBIDDEN;
        }
        
        // Network IO is paused and the file lock is taken before any check. The finally block
        // releases both, even on the early return below.
        SyncManager.getInstance().cancelNetworkIO(file);
        FileLock fileLock = new FileLock(file);
        fileLock.acquire();
        
        FsStatus status = FsStatus.SUCCESS;
        try
        {
        	// A watched link is only unwatched and not deleted on the server. Returning from
        	// inside try still runs the finally block, but skips the upload after it.
        	if (NativeHelper.isWatchedLnk(file))
        	{
        		FolderWatcher.getWatcher().unWatchFolders(file);
        		return status;
        	}
        	else
        	{
    	        boolean proceed = true;
    	
    	        // Hidden helper files on mac don't block deleting a directory
    	        if (file.getIsDir() && file.getChildrenCount() != 0)
    	        {
    	            // On macOS a directory whose children all start with ".fuse_hidden" or "._"
    	            // may still be deleted. On other platforms any child blocks it. For example, a
    	            // Mac folder holding only "._notes" proceeds, while one holding "notes" gets
    	            // INTERNAL_ERROR.
    	            for (RemoteFile child : file.getChildren())
    	            {
    	                if (Platform.isMacOS())
    	                {
    	                    if (!child.getName().startsWith(".fuse_hidden")
    	                            && !child.getName().startsWith("._"))
    	                    {
    	                        log.error(file + " has children and cannot be deteled.");
    	                        proceed = false;
    	                        status = FsStatus.INTERNAL_ERROR;
    	                        break;
    	                    }
    	                }
    	                else
    	                {
    	                    log.error(file + " has children and cannot be deteled.");
    	                    proceed = false;
    	                    status = FsStatus.INTERNAL_ERROR;
    	                    break;
    	                }
    	            }
    	        }
    	
    	        if (proceed)
    	        {    	        
    	            // The deletion goes through the server transaction first. Only when it
    	            // succeeds is the parent's modified time refreshed and saved, and the
    	            // local-space figure expired.
    	            boolean success = file.deleteServerTransaction();
    	
    	            log.info("Deleting file: " + file);
    	
    	            if (success)
    	            {
    	                RemoteFile parent = file.getParentFile();
    	                parent.updateLastModified();
    	                parent.save();
    	                Quota.getQuota().expireLocalSpaceUsedCache();
    	                status = FsStatus.SUCCESS;
    	            }
    	            else
    	            {
    	                log.warn("Failed to delete file: " + file);
    	                status = FsStatus.INTERNAL_ERROR;
    	            }
    	        }
        	}
        }
        finally
        {
            fileLock.release();         
            SyncManager.getInstance().resumeNetworkIO(file);        
        }
        
        // Success and FORBIDDEN both ask for an upload here; only INTERNAL_ERROR does not.
        if (status != FsStatus.INTERNAL_ERROR)
        {
            SyncManager.getInstance().forceUpload();
        }
       
        return status;
    }

    /**
     * Reports whether the file may be deleted as "can_delete", using the same movability check as
     * delete and move.
     */
    public static FsStatus canDelete(RemoteFile file, Map<String, Object> ret)
    {
        if (file == null)
        {
            return FsStatus.NOT_FOUND;
        }

        ret.put("can_delete", new Boolean(file.getIsMovable()));
        return FsStatus.SUCCESS;
    }

    public static FsStatus move(RemoteFile file, Map<String, Object> ret, String toPath)
    {       
        FsStatus status = FsStatus.INTERNAL_ERROR;
        boolean shouldUpload = false;
        boolean targetWasOperated = false;
       
        if (file == null)
        {
            return FsStatus.NOT_FOUND;
        }

        // Move from: file.path To: toPath
        RemoteFile targetFile = RemoteFile.getByPath(FileUtility.getCleanPath(toPath), true);

        if (targetFile == null)
        {
            // The return value is not needed here; the call only notifies the user when the name
            // has unsupported characters.
            hasBadPath(toPath);
            log.error("Error: Cannot create target file. File: " + toPath);
            return FsStatus.INTERNAL_ERROR;
        }
        
        // On Windows a valid link file cannot be moved anywhere; the user is told, and the result
        // is FORBIDDEN.
        if (Platform.isWindows() && NativeHelper.isValidLnk(file))
        {
        	NotificationManager.notifyUser(i18n.tr("Cannot move file"), 
                                           i18n.tr("Cannot move {0} to {1}.", file.getName(), targetFile.getName()));
            return FsStatus.FORBIDDEN;
        }

        // A different, existing target is either rejected or has its network IO paused, and the
        // finally block resumes it.
        if (targetFile.existsInDb() && !file.equals(targetFile))
        {
            // On mac and linux, refuse a rename onto an existing target whose name differs only in case
            if ((Platform.isMacOS() || Platform.isLinux()) && !targetFile.getIsDeleted()
                    && !file.getName().equals(targetFile.getName()) && 
                    file.getName().equalsIgnoreCase(targetFile.getName()))
            {
                // On macOS and Linux, a rename onto a live target whose name differs only in case
                // is refused, such as "Report.txt" to "report.txt" when both are separate records.
                log.info("rename failed since, and the target isn't deleted and the file != target for file " +
                            file + " and target " + targetFile);
                return FsStatus.INTERNAL_ERROR;
            }
            else
            {
                SyncManager.getInstance().cancelNetworkIO(targetFile);
                targetWasOperated = true;
            }
        }
        
        // Linked nodes may only be moved to the trash
        if (file.isLinkedNode())
        {
        	// A linked node may only go to a path starting with the trash folder's absolute path,
        	// compared after lower-casing the destination.
        	if (!toPath.toLowerCase(Locale.ENGLISH).startsWith(FileUtility.MAC_TRASH.getAbsolutePath()))
            {
                NotificationManager.notifyUser(i18n.tr("Cannot move file"), 
                                               i18n.tr("Cannot move {0} to {1}.", file.getName(), targetFile.getName()));
                return FsStatus.FORBIDDEN;
            }
        	else if (file.isActualWatchedFolder())
        	{
        		// A watched folder moved to the trash is only unwatched; nothing is renamed and no
        		// upload is asked for.
        		FolderWatcher.getWatcher().unWatchFolders(file);
        		return FsStatus.SUCCESS;
        	}
        }

        log.info(String.format("Moving %s to %s", file.getRemotePath(), targetFile.getRemotePath()));

        // The source's network IO is paused for the rename and resumed in finally, whatever the
        // outcome.
        SyncManager.getInstance().cancelNetworkIO(file);
        
        try
        {
            // On Linux, pending writes are flushed before the rename so the data moves with the
            // file; on other platforms this does nothing.
            safeCommitForMove(file);
            
            // A refused rename returns FORBIDDEN, and only a successful one asks for an upload.
            if (file.renameToFromFS(targetFile, FileUtility.getCleanPath(toPath)))
            {
                shouldUpload = true;
                status = FsStatus.SUCCESS;
            }
            else
            {
                log.warn("Moving file " + file.getName() + " to " + toPath + " failed");
                status = FsStatus.FORBIDDEN;
            }
        }
        finally
        {
            SyncManager.getInstance().resumeNetworkIO(file);
            if(targetWasOperated)
            {
                SyncManager.getInstance().resumeNetworkIO(targetFile);
            }
            if (shouldUpload)
            {                
            	SyncManager.getInstance().forceUpload();
            }
        }

        return status;
    }

    /**
     * Creates a directory, or re-creates one whose record already exists, under the file lock with
     * network IO paused. The resulting status is SUCCESS only after createNewFileOrDir succeeds
     * and the record is saved.
     */
    public static FsStatus createDirectory(RemoteFile file, Map<String, Object> ret, String path)
    {
        boolean success=false;
        path = FileUtility.getCleanPath(path);

        // A missing path is resolved with the second argument true, which can return a new record
        // or null.
        if (file == null)
        {
            log.debug("Creating directory: " + path);
            file = RemoteFile.getByPath(path, true);
        }
        else
        {
            // target is a file and not a directory
            if (!file.getIsDir())
            {
                // An existing plain file with this name blocks the directory and returns
                // FORBIDDEN.
                log.error(String.format("Error: Cannot create directory Dir: %s, file exists", file.getName()));
                return FsStatus.FORBIDDEN;
            }
            file.setRemoteId(-1);
        }

        // check if the file is a child of linker node
        if (file != null && file.isWatchedChild() && !file.shouldIgnore())
        {
        	// Directories inside a watched folder that is not ignored must be made in the linked
        	// folder itself. The notification lets the user open that folder's parent.
        	NotificationManager.notifyUser(i18n.tr("Cannot create file"), 
					i18n.tr("Please create {0} directly from the linked folder. Click here to go there.", file.getName()), 
					new RevealFileCallback(file.getParentFile()));
        	return FsStatus.FORBIDDEN;
        }

        // if the create failed for some reason.. this will crap out
        if (file == null)
        {
            // The return value is not used; the user is only notified about unsupported characters
            // before FORBIDDEN is returned.
            hasBadPath(path);
            log.error("Error: Cannot create directory: " + path);
            return FsStatus.FORBIDDEN;
        }       
       
        FileLock fileLock = new FileLock(file);

        try
        {
            // A record that is already stored is locked and reloaded so it is created from current
            // data. If the reload finds nothing, the path is resolved again.
            if (file.existsInDb())
            {                
                SyncManager.getInstance().cancelNetworkIO(file);
                fileLock.acquire();
                
                file = file.reload();
                
                if(file == null)
                {
                    file = RemoteFile.getByPath(path, true);
                }
            }

            file.setIsDir(true);
            
            // A failed create and an IOException both give FORBIDDEN. Returning from inside try
            // still runs the finally block, which resumes IO and releases the lock.
            if (file.createNewFileOrDir())
            {
                file.save();

                log.info(String.format("Created directory: %s", file.getName()));
                success = true;
            }
            else
            {
                return FsStatus.FORBIDDEN;
            }
        }
        catch (IOException e)
        {
            return FsStatus.FORBIDDEN;
        }
        finally
        {
            // Network IO resumes before the lock is released, and an upload is asked for only
            // after a successful create.
            SyncManager.getInstance().resumeNetworkIO(file);

            fileLock.release();

            if (success)
            {
                SyncManager.getInstance().forceUpload();
            }
        }

        return FsStatus.SUCCESS;
    }

    /**
     * Creates a file, or re-creates a stored one, then opens it for writing and returns its
     * "handle". Like open, it registers the stream and adds to the open count, so the caller has
     * to close the handle.
     */
    public static FsStatus createFile(RemoteFile file, Map<String, Object> ret, String path)
    {
        String cleanPath = FileUtility.getCleanPath(path);

        if (file == null)
        {
            file = RemoteFile.getByPath(cleanPath, true);
        }
        else
        {
            // A directory with the same name blocks the file and returns FORBIDDEN.
            if (file.getIsDir())
            {
                log.error(String.format("Error: Cannot create file. File: %s, directory with same name exists", file.getName()));
                return FsStatus.FORBIDDEN;
            }
        }

        // if the create failed for some reason.. this will crap out
        if (file == null)
        {
            hasBadPath(cleanPath);
            log.error("Error: Cannot create file.File: " + path);
            return FsStatus.FORBIDDEN;
        }

        FileLock fileLock = new FileLock(file);
        
        try
        {
            // As in createDirectory, a stored record is locked, has its network IO paused and is
            // reloaded, or resolved again when the reload finds nothing.
            if (file.existsInDb())
            {
                SyncManager.getInstance().cancelNetworkIO(file);
                fileLock.acquire();
                
                file = file.reload();
                
                if(file == null)
                {
                    file = RemoteFile.getByPath(cleanPath, true);
                }
            }

            file.setIsDir(false);

            if(file.getParentFile() != null)
            {
                // Files under a parent that count as valid links are flagged through the
                // FS_LNK_FILE extended attribute before they are created.
                if(NativeHelper.isValidLnk(file))
                   file.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_LNK_FILE.toString(), true);
            }
            
            if (file.createNewFileOrDir())
            {
                file.save();
                // After the save, network IO is paused again so the new, still empty file is not
                // transferred while the caller writes to it; the finally block resumes it.
                SyncManager.getInstance().cancelNetworkIO(file);
                file.updateAncestorDeflatedCount(false);

                // The new stream is always "rw" and is marked content-changed, so its close saves
                // the file and asks for an upload.
                StreamingRandomAccessFile sraf =
                                                 StreamingRandomAccessFile
                                                                          .createStreamingRandomAccessFile(
                                                                                                           file,
                                                                                                           "rw");
                String handle = sraf.getHandle();
                // a newly created file counts as changed content
                sraf.setIsContentChanged(true);
                fileCacheByHandle.put(handle, sraf);
                incrementOpenFileCount(file);
                ret.put("handle", handle);
                log.info("Created new file : " + file.getName() + "(" +file.getId()+ ")");
            }
            else
            {
                return FsStatus.FORBIDDEN;
            }
        }
        catch (IOException e)
        {
            log.error("Error creating file", e);
            return FsStatus.FORBIDDEN;
        }
        finally
        {
            fileLock.release();         
            SyncManager.getInstance().resumeNetworkIO(file);
        }

        return FsStatus.SUCCESS;
    }

    /**
     * Creates a symlink record at path and stores param, the link target, in its "symlink"
     * extended attribute, where ReadLink reads it. The locking, reload and IO pausing follow
     * createDirectory.
     */
    public static FsStatus symlink(RemoteFile file, Map<String, Object> ret, String path, String param)
    {
        FsStatus status = FsStatus.SUCCESS;
        path = FileUtility.getCleanPath(path);
        boolean upload = false;
        
        if (file == null)
        {
            log.debug("Creating symlink: " + path);
            file = RemoteFile.getByPath(path, true);
        }
        else
        {
            // target exists as a directory
            if (file.getIsDir())
            {
                // Only an existing directory blocks the symlink; an existing plain file is reused
                // and turned into the link.
                log.error(String.format("Error: Cannot create symlink: %s, file exists", file.getName()));
                return FsStatus.FORBIDDEN;
            }
        }
        
        // if the create failed for some reason.. this will crap out
        if (file == null)
        {
            hasBadPath(path);
            log.error("Error: Cannot create symlink: " + path);
            return FsStatus.FORBIDDEN;
        }       
       
        FileLock fileLock = new FileLock(file);

        try
        {
            if (file.existsInDb())
            {                
                SyncManager.getInstance().cancelNetworkIO(file);
                fileLock.acquire();
                
                file = file.reload();
                
                if(file == null)
                {
                    file = RemoteFile.getByPath(path, true);
                }
            }
            
            file.setIsDir(false);
            
            // The target is stored only after createNewFileOrDir succeeds, and it is saved
            // together with the record.
            if (file.createNewFileOrDir())
            {
                file.setExtendedAttribute(FsExtAttributesToSync.SYMLINK.toString(), param);
                file.save();
                
                log.info(String.format("Created symlink: %s", file.getName()));
                upload = true;
                status = FsStatus.SUCCESS;
            }
            else
            {
                // Here "error" holds a message string, not an ordinal, and FSCallback leaves an
                // existing error key as it is.
                ret.put("error", "Cannot create symlink");
                status = FsStatus.FORBIDDEN;
            }
        }
        catch (IOException e)
        {
            ret.put("error", "Couldn't create symlink");
            status = FsStatus.FORBIDDEN;
        }
        finally
        {
            SyncManager.getInstance().resumeNetworkIO(file);
            
            fileLock.release();

            if (upload)
            {
                SyncManager.getInstance().forceUpload();
            }
        }
        
        return status;
    }

    public static FsStatus list(RemoteFile parent, Map<String, Object> ret)
    {
        // A missing directory yields SUCCESS with no "children" key.
        if (parent == null)
        {
            return FsStatus.SUCCESS;
        }
        
        // Only deal with directories
        if (!parent.getIsDir())
        {
            return FsStatus.FORBIDDEN;
        }

        List<RemoteFile> children = parent.getChildren();
        // The dot entries are added only on Windows and never for the root. Capacity is reserved
        // for them, so three children of a subfolder get room for five.
        boolean addDots = Platform.isWindows() && !parent.isRoot();
        int size = addDots ? children.size() + 2 : children.size();
        List<String> filenames = new ArrayList<String>(size);

        for (RemoteFile child : children)
        {
            // On Windows the full remote path of each child is returned, and actual watched
            // folders are left out. Elsewhere plain names are returned, and any name starting with
            // "._" is hidden.
            if (Platform.isWindows())
            {
                if(child.isActualWatchedFolder())
                {
                    continue;
                }
                filenames.add(child.getRemotePath());
            }
            else if (!child.getName().startsWith("._"))
            {
                filenames.add(child.getName());
            }
        }
        if (addDots) 
        {
            filenames.add(".");
            filenames.add("..");
        }
        
        ret.put("children", filenames);
        
        // Listing a directory that is not temp and not ignored kicks off a periodic sync.
        if (!parent.isTemp() && !parent.shouldIgnore())
        {
            SyncManager.getInstance().periodicForceSync();
        }
        
        return FsStatus.SUCCESS;
    }

    /**
     * Fills the reply with type, size, times, writability and name. alternateName, when given,
     * replaces the reported name, which getSpecialAttributes uses to report "." and "..". The
     * status is SUCCESS even if committing pending writes failed, and in that case EIO is added.
     */
    public static FsStatus getAttributes(RemoteFile file, Map<String, Object> ret, String filePath, String alternateName)
    {
        FsException.ErrorCode errCode = null;
        
        long creationTime = 0;

        if (file == null)
        {
            // Unlike most handlers, this sets ENOENT itself, so FSCallback's NOT_FOUND mapping to
            // EEXIST does not apply.
            ret.put("error", FsException.ErrorCode.ENOENT.ordinal());
            return FsStatus.NOT_FOUND;
        }
        
        // Write the file before getattr so that the file sizes are up to 
        // date on getattr or opendir
        try
        {               
            // Unwritten data held by open writers is committed first, and the file is reloaded
            // when anything was written, so the reported size includes it.
            if(commitPendingChanges(file, false))
            {
                file = file.reload();
            }
        }        
        catch (IOException e)
        {
            log.error("error while commiting writers for file " + file.getName(), e);
            errCode = FsException.ErrorCode.EIO;
        }
        
        // On newer macOS a mismatch between the requested name and the stored name is only logged.
        if (Platform.isLeopardOrGreater())
        {            
            File tempFile = new File(filePath);
            if (!tempFile.getName().equals(file.getName()))
            {
                log.info("Temp file is " + tempFile.getName() + " and file name is " + file.getName());                
            }
        }
        
        boolean symLink = file.getIsSymlink();
        boolean remote = file.isWatchedFolderOfAnotherMachine();
        
        int type=0;
        // Symlinks are reported as such only off Windows and only when the file is not another
        // machine's watched folder; otherwise the type is directory or file.
        if(symLink && !remote && !Platform.isWindows())
        {
            type = Constants.FileType.SYMLINK.ordinal();
        }
        else
        {
            type = file.getIsDir() ? Constants.FileType.DIRECTORY.ordinal() : Constants.FileType.FILE.ordinal();
        }

        // A local modified time of 0 falls back to the server's, and a creation time of 0 falls
        // back to that result. With local 0, server 1700 and creation 0, both report 1700.
        long lastModified = file.getLocalLastModified();
        if (lastModified == 0)
        {
            lastModified = file.getServerLastModified();
        }
        
        creationTime = file.getCreationTime();
        if(creationTime == 0)
        {
            // unknown creation time falls back to the last modified time
            creationTime = lastModified;
        }
        
        // Only files get a "size"; directories have none.
        if (!file.getIsDir())
        {
            ret.put("size", file.getLatestSize());
        }

        // On Windows the three times are converted with unixTimeToWindowsTime, and "cached" is
        // true unless the file is deflated. Other platforms get the raw values and no "cached"
        // key.
        if(Platform.isWindows())
        {
            ret.put("last_modified", FileUtility.unixTimeToWindowsTime(lastModified));
            ret.put("creation_time", FileUtility.unixTimeToWindowsTime(creationTime));
            ret.put("last_accessed", FileUtility.unixTimeToWindowsTime(file.getLastAccessed()));    
            ret.put("cached", new Boolean(!file.isDeflated()));
        }
        else
        {
            ret.put("last_modified", lastModified);
            ret.put("creation_time", creationTime);
            ret.put("last_accessed", file.getLastAccessed());
        }
        
        ret.put("writable", file.getIsWritable());
        ret.put("type", type);
        ret.put("name", alternateName != null ? alternateName : file.getName());
        
        // A periodic sync is kicked off unless the file is temp or ignored, or null mode is on.
        if (!file.isTemp() && !file.shouldIgnore() && !MiscSettings.getInNullMode())
        {
            SyncManager.getInstance().periodicForceSync();
        }
        
        if (errCode != null)
        {
            ret.put("error", errCode.ordinal());
        }
        
        return FsStatus.SUCCESS;
    }

    /**
     * Sets the modified and creation times given in info and saves the file; keys that are missing
     * are left alone.
     */
    public static FsStatus setAttributes(RemoteFile file, Map<String, Object> info)
    {
        if (info == null)
        {
            return FsStatus.FORBIDDEN;
        }

        // The values must be Long, otherwise the cast throws and FSCallback reports
        // INTERNAL_ERROR. On Windows they are first converted with windowsTimeToUnixTime.
        if (!Platform.isWindows())
        {
            if (info.containsKey("last_modified"))
            {
                file.setLocalLastModified((Long) info.get("last_modified"));
            }

            if (info.containsKey("creation_time"))
            {
                file.setCreationTime((Long) info.get("creation_time"));
            }
        }
        else
        {
            if (info.containsKey("last_modified"))
            {
                file.setLocalLastModified(FileUtility.windowsTimeToUnixTime((Long) info.get("last_modified")));
            }
            
            if (info.containsKey("creation_time"))
            {
                file.setCreationTime(FileUtility.windowsTimeToUnixTime((Long) info.get("creation_time")));
            }
        }

        log.debug("Set attributes of " + file.getName() + " to :" + info.toString());
        // The file is saved even when info contains neither key.
        file.save();
        
        return FsStatus.SUCCESS;
    }

   
    /**
     * Truncates or extends a file to info's "size", which must be a Long. When info has a
     * "handle", that open stream is used; otherwise a temporary "rw" stream is opened and closed
     * here. A successful resize asks for an upload.
     */
    public static FsStatus setEOF(RemoteFile file, Map<String, Object> info)
    {
        FsStatus status = FsStatus.SUCCESS;
        if (info == null)
        {
            return FsStatus.FORBIDDEN;
        }

        String handle = (String) info.get("handle");
        StreamingRandomAccessFile sraf = null;

        // A handle that is not in the cache gives NOT_FOUND.
        if (handle != null)
        {
            sraf = fileCacheByHandle.get(handle);
        }
        else
        {
            sraf =
                   StreamingRandomAccessFile.createStreamingRandomAccessFile(
                                                                             file, "rw");
        }

        if (sraf == null)
        {
            return FsStatus.NOT_FOUND;
        }

        try
        {
            // write the existing data
            SyncManager.getInstance().cancelNetworkIO(sraf.getRemoteFile());
            // Pending writes of every handle on the file are committed before the size changes.
            // forceWrite is true because network IO is already paused just above.
            commitPendingChanges(sraf.getRemoteFile(), true);

            // set the size of the data
            sraf.setSize((Long) info.get("size"));
        }
        catch (IOException e)
        {
            log.error("couldn't set eof because", e);
            status = FsStatus.INTERNAL_ERROR;
        }
        finally
        {
            // Only the temporary stream is closed; a cached one stays open for its owner. A failed
            // close turns the result into INTERNAL_ERROR.
            if (handle == null)
            {
                // if it was an ad hoc one, we just want to close this up again
                try
                {
                    sraf.close();
                }
                catch (IOException e)
                {
                    log.error("Can't close new SRAF", e);
                    status = FsStatus.INTERNAL_ERROR;
                }
            }
            SyncManager.getInstance().resumeNetworkIO(sraf.getRemoteFile());
        }
        
        if(status == FsStatus.SUCCESS)
        {
            SyncManager.getInstance().forceUpload(true);
        }
        return status;
    }

    /**
     * Lists the names of the file's extended attributes with the prefix stripped, so a stored
     * "fs.color" is listed as "color". A file with no attribute record lists nothing.
     */
    @SuppressWarnings("unchecked")
    public static FsStatus listExtAttr(RemoteFile rfile, Map<String, Object> foo)
    {
        if (rfile == null)
        {
            return FsStatus.NOT_FOUND;
        }

    	NativeExtAttrs nativeAttrs = NativeExtAttrs.getByFileId(rfile.getId());
    	List<String> xattrs = nativeAttrs == null ? new ArrayList<String>() : nativeAttrs.getKeys(XATTR_PREFIX);
    	List<String> pxattrs = new ArrayList<String>();
    	int prefixLn = XATTR_PREFIX.length();
    	for (String k : xattrs)
    	{
    		pxattrs.add(k.substring(prefixLn));
    	}
        foo.put("attrs", pxattrs);
        return FsStatus.SUCCESS;
    }

    /**
     * Returns the bytes of one extended attribute as "value" and their count as "size". Reading
     * starts at info's "position" (default 0), and "size" is passed as the copy limit.
     */
    public static FsStatus getExtAttr(RemoteFile rfile,
                                      Map<String, Object> info, Map<String, Object> ret)
    {
        if (rfile == null)
        {
            return FsStatus.NOT_FOUND;
        }
        NativeExtAttrs nativeAttrs = NativeExtAttrs.getByFileId(rfile.getId());
        // info must not be null. The lookup adds the prefix, so key "color" reads "fs.color".
        Object rc = nativeAttrs == null ? null : nativeAttrs.getAttribute(XATTR_PREFIX + info.get("key"));
        
        // A missing value, or one that is not a byte array, gives NO_CONTENT, which FSCallback
        // maps to ENOENT.
        if( rc == null || (!(rc instanceof byte[])) )
        {
            // we couldn't find the key
            return FsStatus.NO_CONTENT;
        }

        ByteArrayInputStream bais =
                                    new ByteArrayInputStream((byte[]) rc);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        long position = APIHelper.getLongValue(info, "position", 0);
        Long size = (Long) info.get("size");

        // A position past the end skips to the end, so nothing is copied.
        bais.skip(position);

        long length = 0;
        byte[] buf = null;
        
        try
        {
            length = StreamUtil.copyStream(bais, baos, size);
            buf = baos.toByteArray();
        }
        catch (IOException e)
        {
            log.error("Could not copy stream", e);
            return FsStatus.INTERNAL_ERROR;
        }
        finally
        {
            try
            {
                if (baos != null)
                    baos.close();
                if (bais != null)
                    bais.close();
            }
            catch (Exception e) {} 
        }

        ret.put("size", length);
        ret.put("value", buf);

        return FsStatus.SUCCESS;
    }

    /**
     * Writes or deletes one extended attribute under the prefix. Options follow the XATTR_CREATE
     * and XATTR_REPLACE bits, and "position" lets the new bytes be spliced into existing data. The
     * attribute cache for the file is invalidated after every change.
     */
    public static FsStatus setExtAttr(RemoteFile rfile,
                                      Map<String, Object> info, Map<String, Object> ret)
    {
        if (rfile == null)
        {
            return FsStatus.NOT_FOUND;
        }

        String key = (String) info.get("key");
        String origKey = XATTR_PREFIX + key;
        Object valueObj = info.get("value");

        // A missing key gives NOT_FOUND, even though the prefixed key was already built from it.
        if (key == null)
        {
            return FsStatus.NOT_FOUND;
        }

        Long position = APIHelper.getLongValue(info, "position", 0);
        Long options = APIHelper.getLongValue(info, "options", 0);

        NativeExtAttrs nativeAttrs = NativeExtAttrs.getByFileId(rfile.getId());

        // A null value deletes the attribute, if a record exists, and reports SUCCESS either way.
        if (valueObj == null)
        {
            // we need to delete this
            if (nativeAttrs != null)
            {
                nativeAttrs.setAttribute(origKey, null);
                nativeAttrs.save();
            }
            NativeExtAttrs.invalidateFsExtAttrCache(rfile.getId());
            return FsStatus.SUCCESS;
        }

        ByteArrayInputStream bais =
                                    new ByteArrayInputStream((byte[]) valueObj);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        Object originalAttr = nativeAttrs == null ? null : nativeAttrs.getAttribute(origKey);

        ByteArrayInputStream originalBais = null;
        // The old value takes part only when it is a byte array, so an old value of another type
        // counts as absent for the create and replace checks.
        if (originalAttr instanceof byte[])
        {
            originalBais = new ByteArrayInputStream((byte[]) originalAttr);
        }

        try
        {
            // XATTR_CREATE on an existing value returns NOT_FOUND, and XATTR_REPLACE on a missing
            // one returns NO_CONTENT. Neither writes anything.
            if (XAttrFlags.XATTR_CREATE.isBitSet(options.intValue()) &&
                originalBais != null)
            {
                return FsStatus.NOT_FOUND;
            }

            if (XAttrFlags.XATTR_REPLACE.isBitSet(options.intValue()) &&
                originalBais == null)
            {
                return FsStatus.NO_CONTENT;
            }

            // An existing "com.apple.ResourceFork" is left untouched unless XATTR_REPLACE is set,
            // and the caller still gets SUCCESS.
            if (key.equals("com.apple.ResourceFork") &&
                originalAttr != null &&
                (!XAttrFlags.XATTR_REPLACE.isBitSet(options.intValue())))
            {
                log.info("key already existed skip writing");
                return FsStatus.SUCCESS;
            }

            // the position must not go past the existing data
            if (position > 0 && (originalBais == null || originalBais.available() < position))
            {
                // Writing at a position needs at least that many old bytes. Position 10 over a
                // 6-byte value fails.
                log.error("Could not write xattr " + origKey +
                                     ", not enough existing data is present");
                return FsStatus.INTERNAL_ERROR;
            }

            long len = 0;

            // The result is built as the old bytes before the position, then the new bytes, then
            // the old tail, but only for XATTR_REPLACE. Taking len as the count copied, "ABCDEFGH"
            // with position 2, value "xy" and REPLACE gives "ABxyEFGH"; without REPLACE it gives
            // "ABxy".
            if (position > 0)
                len =
                      StreamUtil.copyStream(originalBais, baos,
                                            position);

            len = StreamUtil.copyStream(bais, baos);

            // when replacing at a position, keep the original data after the new data
            if (position > 0 && XAttrFlags.XATTR_REPLACE.isBitSet(options.intValue()))
            {
                // we need to jump our old position past the new data
                originalBais.skip(len);
                // The old stream already stands at the position, so skipping len passes the bytes
                // the new data overwrote before the rest is copied.
                StreamUtil.copyStream(originalBais, baos);
            }

            // this isn't very efficient, we will need a potentially large chunk of 
            // memory here to set our extended attributes;
            byte[] buf = baos.toByteArray();

            // A record is created only when a value is actually written.
            if (nativeAttrs == null) {
            	nativeAttrs = NativeExtAttrs.findOrCreate(rfile.getId());
            }
            nativeAttrs.setAttribute(origKey, buf);
            nativeAttrs.save();
            NativeExtAttrs.invalidateFsExtAttrCache(rfile.getId());
        }
        catch (IOException e)
        {
            log.error("error setting extended attribute", e);
            return FsStatus.INTERNAL_ERROR;
        }
        finally
        {
            try
            {
                if (bais != null)
                    bais.close();
                if (baos != null)
                    baos.close();
                if (originalBais != null)
                    originalBais.close();
            }
            catch (IOException e) {}
        }
        return FsStatus.SUCCESS;
    }

    public static FsStatus getIsEmpty(RemoteFile rfile, Map<String, Object> foo)
    {
        if (rfile == null)
        {
            return FsStatus.NOT_FOUND;
        }

        // A null list of children counts as empty, the same as a list of size 0.
        List<RemoteFile> children = rfile.getChildren();

        foo.put("is_empty", new Boolean(!((children != null) && (children.size() != 0))));
        return FsStatus.SUCCESS;
    }

    public static FsStatus getIcon(RemoteFile file,
            Map<String, Object> map)
    {
        // With no file there is no icon and no "realPath", but the result is still SUCCESS.
        if (file == null)
        {
            return FsStatus.SUCCESS;
        }

        map.put("realPath", file.getPath());
        // The root has no parent and gets only the volume icon, when that resource can be found.
        if(file.getParentFile() == null)
        {
            // the root gets the volume icon
            File iconFile = ResourceHelper.findResource("volumeIcon.icns");
            if (iconFile != null)
                map.put("volumeIcon", iconFile.getAbsolutePath());
            return FsStatus.SUCCESS;
        }
       
        // Files created less than FOLDER_ICON_TIME_DELAY ago get no badge; for example, one
        // created 4 seconds ago returns only "realPath".
        if (System.currentTimeMillis() < file.getCreationTime() + FOLDER_ICON_TIME_DELAY)
        {
            return FsStatus.SUCCESS;
        }

        String icns = null;
        // The icon index picks a badge resource, with 2 and 3 sharing one. Any index outside 0 to
        // 5 gets no badge.
        switch (file.getIconIndex())
        {
        case 0:
            icns = "download.icns";
            break;

        case 1:
            icns = "upload.icns";
            break;
            
        
        case 2:
        case 3:
            icns = "shared.icns";
            break;

        case 4:
            icns = "deflated.icns";
            break;
            
        case 5: 
        	icns = "fw.icns";
        	break;
        }
        // "iconFile" and "isDir" are added together, and only when the resource was found.
        if (icns != null)
        {
            File iconFile = ResourceHelper.findResource(icns);
            if (iconFile != null)
            {
                map.put("iconFile", iconFile.getAbsolutePath());
	            map.put("isDir", file.getIsDir());
            }
        }

        return FsStatus.SUCCESS;
    }

    /**
     * Kicks off a periodic sync and always reports SUCCESS.
     */
    public static FsStatus forceSync()
    {
        SyncManager.getInstance().periodicForceSync();

        return FsStatus.SUCCESS;
    }

    /**
     * Drops the first cached handle found for the file, then removes its open count entirely,
     * however many opens it had.
     */
    public static void invalidateCache(RemoteFile file)
    {
        String handle = null;

        // Iterating a synchronizedMap's key set must hold the map's own lock, as
        // Collections.synchronizedMap requires.
        synchronized (fileCacheByHandle)
        {
            for (String key : fileCacheByHandle.keySet())
            {
                if (fileCacheByHandle.get(key).getRemoteFile().equals(file))
                {
                    handle = key;
                    break;
                }
            }

            if (handle != null)
            {
                fileCacheByHandle.remove(handle);
            }
        }
        // force is true, so a count of 3 is removed outright and isFileOpen returns false
        // afterwards.
        removeOpenedFile(file, true);
    }
    
    /**
     * Invalidates the cached read data of every open handle on the file, so the next read fetches
     * fresh data.
     */
    public static void refreshCachedReads(RemoteFile file)
    {
        for (StreamingRandomAccessFile sraf : fileCacheByHandle.values())
        {
            RemoteFile rf = sraf.getRemoteFile();
            if(rf.equals(file))
            {
                sraf.invalidateCachedRead();
            }
        }
    }

    /**
     * True from the first open or create of the file until its last close, or until
     * invalidateCache.
     */
    public static boolean isFileOpen(RemoteFile file)
    {
        return openFiles.containsKey(file);
    }

    /**
     * Detectors added here are called with the file on every successful ReadFileData.
     */
    public static void addActivityDetector(ActivityDetector activityDetector)
    {
        ads.add(activityDetector);
    }

    public static void removeActivityDetector(ActivityDetector activityDetector)
    {
        ads.remove(activityDetector);
    }

    /**
     * Checks only the last path component against the platform's invalid-character pattern, using
     * a whole-name match. If it matches, the user is told which characters are not supported.
     */
    public static boolean hasBadPath(String path)
    {
        File localFile = new File(path);
        
        Matcher m = NativeHelper.getInvalidCharsRegex().matcher(localFile.getName());
        boolean hasForbiddenChar = m.matches();
        if (hasForbiddenChar)
        {
            NotificationManager.notifyUser(i18n.tr("Cannot create file"),
                                           i18n.tr("{0} contains characters that are not supported in {1}: {2}", 
                                                   localFile, 
                                                   GeneralConfig.getBrandName(), 
                                                   RemoteFile.getInvalidCharsString()));
        }
        
        return hasForbiddenChar;
    }

    /**
     * Stores the numeric status in the given map and returns that same map, not a copy.
     */
    private static Map<String, Object> addStatus(Map<String, Object> info, FsStatus mapping)
    {
        info.put("status", mapping.getStatus());
        return info;
    }

    /**
     * Commits every registered writer of the file that has pending changes and returns true if any
     * commit reported a change. With forceWrite false, network IO is paused before committing and
     * resumed in finally; with true, the caller pauses it, as setEOF and move do. A file without
     * writers returns false.
     */
    private static boolean commitPendingChanges(RemoteFile rfile, boolean forceWrite) throws IOException
    {
        List<StreamingRandomAccessFile> writerList = writersByFile.get(rfile);
        boolean changed = false;
        boolean lockedForWrite = false;
        
        try
        {
            if (writerList != null)
            {
                // The list is locked while it is walked, so WriteFileData and close cannot change
                // it during the commits.
                synchronized (writerList)
                {
                    for (StreamingRandomAccessFile sraf : writerList)
                    {                
                        if(sraf.getHasPendingChanges())
                        {
                            if (!forceWrite)
                            {                        
                                lockedForWrite = true;
                                SyncManager.getInstance().cancelNetworkIO(rfile);
                            }
                            // A single true from any commit makes the result true, which
                            // getAttributes uses to decide whether to reload.
                            changed |= sraf.commit();
                        }
                    }
                }
            }
        }
        finally
        {
            // Resuming happens only if this method paused the IO, and it runs even when a commit
            // throws.
            if(lockedForWrite)
            {           
                SyncManager.getInstance().resumeNetworkIO(rfile);
            }
        } 
            
        return changed;
    }
    
    /**
     * Adds one open to the file's count under the map lock; the first open sets it to 1.
     */
    private static void incrementOpenFileCount(RemoteFile file)
    {
        synchronized (openFiles)
        {
            Integer num = openFiles.get(file);
            Integer newVal = null;

            if (num == null)
            {
                newVal = new Integer(1);
            }
            else
            {
                newVal = ++num;
            }

            openFiles.put(file, newVal);
        }
    }
    
    /*
     * A file can be open several times; it stays open until every open is closed
     */
    private static void removeOpenedFile(RemoteFile file)
    {
        // Delegates with force false, so one close drops one open.
        removeOpenedFile(file, false);
    }
    
    /**
     * Takes one from the count, keeping the entry while it stays above zero and force is false. A
     * count of 2 becomes 1, while a count of 1, or any count with force, removes the entry. A file
     * with no entry is left alone.
     */
    private static void removeOpenedFile(RemoteFile file, boolean force)
    {
        synchronized (openFiles)
        {
            Integer integer = openFiles.get(file);
            
            if (integer != null)
            {
                Integer newVal = --integer;

                if (newVal > 0 && !force)
                {
                    openFiles.put(file, newVal);
                }
                else
                {
                    openFiles.remove(file);
                }
            }
        }
    }
    
    /**
     * Called on every successful read; each registered detector gets the file.
     */
    private static void tryTouchList(RemoteFile rfile)
    {
        for (ActivityDetector ad : ads)
        {       
            ad.tryTouchList(rfile);
        }        
    }

    /**
     * Used by move; a failed commit is only logged, and the rename goes ahead.
     */
    private static void safeCommitForMove(RemoteFile file)
    {
        // on linux, push out pending writes before the rename
        if (Platform.isLinux()) 
        {
            try
            {
                // forceWrite is true because move already paused the file's network IO.
                commitPendingChanges(file, true);
            }
            catch (IOException e)
            {
                log.error("Error pushing out changes for: " + file, e);
            }
            
        }
    }
    
    /**
     * Handles getattr for "." and "..", where alternateName is the real path of the directory
     * being listed. It reports that directory, or its parent for "..", under the name "." or "..".
     * An unresolved directory gives NOT_FOUND with ENOENT.
     */
    private static FsStatus getSpecialAttributes(String path, String alternateName, Map<String, Object> info)
    {
        RemoteFile file = RemoteFile.getByPath(FileUtility.getCleanPath(alternateName));
        
        // ".." on the root has no parent, so the file becomes null and NOT_FOUND follows.
        if(path.equals("..") && file != null)
            file = file.getParentFile();
                
        return getAttributes(file, info, alternateName, path);
    }

    /**
     * Bit values of the extended-attribute option flags; in this class, setExtAttr tests only
     * XATTR_CREATE and XATTR_REPLACE.
     */
    public enum XAttrFlags
    {
        // Most of these aren't relevant to our implementation
        // but im including them for completeness.
        XATTR_NOFOLLOW(1),
        XATTR_CREATE(0x0002),
        XATTR_REPLACE(0x0004),
        XATTR_NOSECURITY(0x0008),
        XATTR_NODEFAULT(0x0010),
        XATTR_SHOWCOMPRESSION(0x0020);

        int bits;
        XAttrFlags(int bits)
        {
            this.bits = bits;
        }

        public int getBits()
        {
            return bits;
        }
        
        /**
         * True only when all of this flag's bits are present in options. Options 6 sets both
         * CREATE and REPLACE, while options 4 sets REPLACE but not CREATE.
         */
        public boolean isBitSet(int options)
        {
            if(options == 0) return false;
            
            return (bits & options) == bits;
        }
    };
}
