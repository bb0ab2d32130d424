package com.elrador.filesystem;

import com.elrador.app.DiskSpaceManager;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.util.BufferInfo;
import com.elrador.util.FSLogger;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * InputStream over a RemoteFile whose data may be partly local, as chunks or a whole file, and
 * partly on the server. Reads queue streamers for missing ranges and wait on them. Writes are
 * buffered up to WRITE_BUFFER_SIZE and committed under a FileLock.
 */
public class StreamingRandomAccessFile extends InputStream {
    /**
     * 2 * 1024 * 1024 = 2 097 152 bytes.
     */
    private static final int WRITE_BUFFER_SIZE = 2 * 1024 * 1024; // 2 MB
    private static final long POSITION_UNSET = -1;

    public static final String HANDLE = "handle";

    private RandomAccessFile realFile;
    private String mode;
    private long vpForInputStream;
    private RemoteFile remoteFile;
    private boolean isOpen;
    private boolean isContentChanged;

    // reads must be served from local data only
    private boolean internalOnly;

    // read variables
    private ChunkParser cpForReads;

    // write variables. virtualPositionToWrite == -1 means that I haven't
    // written to this SRAF yet.
    private long virtualPositionToWrite;
    private int bytesInBuffer;
    private byte[] bufferedWrite;
    private String handle;
    private boolean hasPendingChanges;
    private boolean fromFileSystem;

    // The log
    private static Log log =
        LogFactory.getLog(StreamingRandomAccessFile.class);

    // either write to the temp or the metadata file.
    private boolean writeToTemp;

    /**
     * Music files get SRAFForMusic; both are opened as file-system handles that may read remote
     * data.
     */
    public static StreamingRandomAccessFile createStreamingRandomAccessFile(RemoteFile rf,
                                                                            String mode) {

        if (FileCategory.getFileType(rf.getCategory()) == FileCategory.Music) {
            return new SRAFForMusic(rf, mode, false, true);
        } else {
            return new StreamingRandomAccessFile(rf, mode, false, true);
        }
    }

    public StreamingRandomAccessFile(RemoteFile remoteFile, String mode,
                                     boolean internalOnly) {
        this(remoteFile, mode, internalOnly, false);
    }

    public StreamingRandomAccessFile(RemoteFile remoteFile, String mode,
                                     boolean internalOnly,
                                     boolean fromFileSystem) {
        this.remoteFile = remoteFile;
        this.realFile = null;
        this.mode = mode;
        this.vpForInputStream = 0;
        this.isContentChanged = false;
        this.handle = null;
        this.internalOnly = internalOnly;
        this.cpForReads = null;
        this.fromFileSystem = fromFileSystem;
        unsetWriteInfo();
        this.isOpen = true;
        this.writeToTemp = false;
        this.hasPendingChanges = false;
    }

    public StreamingRandomAccessFile(RemoteFile remoteFile, String mode) {
        this(remoteFile, mode, false);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len + off > b.length) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        fetchLatestRemoteFile();

        long fileSize = (internalOnly ? remoteFile.getLocalSize()
                : remoteFile.getLatestSize());

        // A position past the size continues on and gets -1 from readWithPosition. Both 0 and -1
        // from readWithPosition end the stream.
        if (vpForInputStream == fileSize) {
            return -1;
        }
        int ret = readWithPosition(b, vpForInputStream, len, off, false);
        if (ret <= 0) {
            return -1;
        } else {
            vpForInputStream += ret;
            remoteFile.updateLastAccessed();
            return ret;
        }
    }

    public int read() throws IOException {
        byte b[] = new byte[1];
        int bytesRead = read(b, 0, 1);
        // Masking keeps byte 0xFF as 255, distinct from -1.
        return bytesRead == 1 ? (b[0] & 0xFF) : -1;
    }
    
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long start = vpForInputStream;
        // For example, at 900 of 1000, skipping 500 moves 100.
        long realPos = Math.min(start + n, remoteFile.getLatestSize());
        seek(realPos);
        return realPos - start;
    }


    public void seek(long pos) throws IOException {
        vpForInputStream = pos;
        getRealFile().seek(pos);
    }

    public void write(byte[] b, int len, long position) throws IOException {
        // we need to check to see if we have space
        if (DiskSpaceManager.getInstance().needToFail()) {
            throw new FsException(FsException.ErrorCode.ENOSPACE, "Not enough space");
        }
        // for fs, need to set dirty
        isContentChanged = true;

        log.debug("writing to chunk for " + remoteFile.getName());

        log.debug("Writing " + len + " at virtualPosition " + position +
            " with handle " + handle + " and file " + remoteFile.getName());

        boolean largerThanBuffer = false;
        // Forces a commit when the write starts before the buffer, leaves a gap after it, or would
        // overflow it. For example, with a buffer at 100 holding 50 bytes, positions 100 to 150
        // are accepted and 151 forces a commit. Overwrites inside the buffer are allowed.
        if ((virtualPositionToWrite != POSITION_UNSET &&
        // if our start of the write is after the end of our write
            // or our end is before our start then force a commit
                (position < virtualPositionToWrite ||
                    position > (virtualPositionToWrite + bytesInBuffer)))
            ||
            (bufferedWrite != null &&
                (bytesInBuffer + len) > bufferedWrite.length)) {

            log.debug("Forced commit." +
                "File = " + remoteFile.getName() +
                " current Virtual Position " + virtualPositionToWrite +
                " bytesInBuffer " + bytesInBuffer +
                " bytesToWrite " + len);

            commit(true);
        }

        if (virtualPositionToWrite == POSITION_UNSET) {
            // Check to see if we are writing something bigger than our
            // buffer. If so we won't ever need to buffer so we'll handle it
            // different below.
            virtualPositionToWrite = position;
            largerThanBuffer = len > WRITE_BUFFER_SIZE;

            if (largerThanBuffer) {
                // A write larger than the buffer uses the caller's array as is and commits it at
                // once, so it is never copied.
                bufferedWrite = b;
                bytesInBuffer = len;
                log.debug("Larger than buffer commit for file " + remoteFile.getName());
                commit(true);
            }
            else {
                bufferedWrite = new byte[WRITE_BUFFER_SIZE];
            }
        }

        if (!largerThanBuffer) {
            // The checks above keep offset between 0 and bytesInBuffer and keep offset + len
            // within the buffer length, so the int cast and the arraycopy stay in bounds. For
            // example, a buffer at 1000 with a write at 1200 gives offset 200.
            int offset = (int) (position - virtualPositionToWrite);
            System.arraycopy(b, 0, bufferedWrite, offset, len);
            // Overwrites inside the buffer never shrink bytesInBuffer.
            if ((offset + len) > bytesInBuffer) {
                bytesInBuffer = offset + len;
            }
        }

        if (bytesInBuffer > 0) {
            synchronized (this) {
                hasPendingChanges = true;
            }
        }
    }

    public boolean commit() throws IOException {
        return commit(false);
    }

    /**
     * Runs under the file's FileLock and reloads the record first. It returns true only when the
     * buffer went through the chunk path; a direct write to disk returns false. On an exception
     * the buffer and hasPendingChanges stay set.
     */
    public boolean commit(boolean forceCommit) throws IOException {
        boolean res = false;
        if (getHasPendingChanges() || forceCommit) {
            boolean startedTx = false;
            FileLock fileLock = new FileLock(remoteFile);
            try {
                fileLock.acquire();
                // commit any changes into the local file as chunks.
                // update (in memory) the local and server sizes based
                // on the data written.
                fetchLatestRemoteFile();

                // Make sure we don't write if we don't have anything
                // to write
                if (this.bytesInBuffer <= 0) {
                    synchronized (this) {
                        hasPendingChanges = false;
                    }
                    return res;
                }

                boolean cached = remoteFile.isCached();
                // The chunk path runs unless writing to temp, or unless the file is cached,
                // unchunked and written from the file system; those cases write straight to disk.
                if (!writeToTemp && (!cached ||
                        ((remoteFile.getIsChunked() ||
                                !fromFileSystem)))) {

                    DBServer.getInstance().startTransaction();
                    startedTx = true;

                    FSLogger fsLog = FSLogger.getLog();
                    synchronized (this) {

                        if (this.bytesInBuffer <= 0) {
                            synchronized (this) {
                                hasPendingChanges = false;
                            }
                            return res;
                        } else {
                            try {
                                log.debug("Committing for file " + remoteFile.getName() + " from " + virtualPositionToWrite + " for " + this.bytesInBuffer + " bytes");
                                res = true;
                                fetchLatestRemoteFile();

                                // A file-system write past the end first grows the file with
                                // setSize, so the gap exists before chunks are parsed.
                                if (fromFileSystem && (virtualPositionToWrite > remoteFile.getLatestSize())) {
                                    log.info("need to 0 fill since we're writing to a location that hasn't been written to yet");
                                    log.info("going to 0 fill " + (virtualPositionToWrite - remoteFile.getLocalSize()) + " from " + remoteFile.getLocalSize());
                                    setSize(virtualPositionToWrite);
                                }

                                // The buffered range is split into local chunks, which already
                                // have real positions, and remote chunks, which have no local data
                                // yet.
                                ChunkParser chunkParser =
                                        new ChunkParser(remoteFile,
                                                virtualPositionToWrite,
                                                this.bytesInBuffer,
                                                true);
                                List<LocalDataChunk> localChunks =
                                        chunkParser.getLocalChunks();
                                int committed = 0;

                                // Local chunks are overwritten in place only for file-system
                                // writes or cached files.
                                if (fromFileSystem || cached) {
                                    synchronized (localChunks) {
                                        for (DataChunk chunk : localChunks) {
                                            getRealFile().seek(
                                                    chunk.getRealPosition());
                                            // The buffer offset is the chunk's virtual position
                                            // minus the buffer start. For example, a buffer at
                                            // 1000 and a chunk at 1200 read from buffer index 200.
                                            getRealFile().write(bufferedWrite,
                                                    (int) (chunk
                                                            .getVirtualPosition() - virtualPositionToWrite),
                                                    (int) chunk.getSize());
                                            log.debug("wrote localchunk of size " + chunk.getSize() +
                                                     " at " + chunk.getRealPosition());
                                            byte [] buffer = null;
                                            // The journal receives the written bytes only for
                                            // file-system writes; other writes journal a null
                                            // buffer.
                                            if (fromFileSystem) {
                                                buffer = bufferedWrite;
                                            }
                                            BufferInfo info = new BufferInfo(buffer, 
                                                    chunk.getVirtualPosition() - virtualPositionToWrite,
                                                    chunk.getSize());
                                            fsLog.journal(remoteFile, handle,
                                                    chunk.getVirtualPosition(),
                                                    chunk.getRealPosition(),
                                                    info,
                                                    FileSystemCallback.OP.WRITE_FILE_DATA, 
                                                    !fromFileSystem);
                                            committed += chunk.getSize();
                                        }
                                    }
                                }

                                List<RemoteDataChunk> remoteChunks =
                                        chunkParser.getRemoteChunks();
                                for (DataChunk chunk : remoteChunks) {
                                    // Data for remote chunks is appended at the current end of the
                                    // real file. The chunk record maps the virtual position to
                                    // that real position, so file order and virtual order can
                                    // differ.
                                    long writePosition = getRealLength();
                                    getRealFile().seek(writePosition);
                                    // Extends the last chunk when it ends exactly at this virtual
                                    // position; otherwise a new zero-size chunk is created at the
                                    // real end. Either way it grows by the chunk size and is
                                    // saved.
                                    Chunk toWrite =
                                            actualChunkToWrite(
                                                    chunk.getVirtualPosition(),
                                                    null);

                                    log.debug("wrote remotechunk of size " + chunk.getSize() +
                                             " at " + writePosition);
                                    getRealFile().write(bufferedWrite,
                                            (int) (chunk.getVirtualPosition() - virtualPositionToWrite),
                                            (int) chunk.getSize());
                                    byte [] buffer = null;
                                    if (fromFileSystem) {
                                        buffer = bufferedWrite;
                                    }
                                    BufferInfo info = new BufferInfo(buffer, 
                                            chunk.getVirtualPosition() - virtualPositionToWrite,
                                            chunk.getSize());
                                    fsLog.journal(remoteFile, handle,
                                            chunk.getVirtualPosition(),
                                            writePosition,
                                            info,
                                            FileSystemCallback.OP.WRITE_FILE_DATA, 
                                            !fromFileSystem);

                                    committed += chunk.getSize();
                                    toWrite.extendSize(chunk.getSize());
                                    toWrite.save();
                                }

                                remoteFile.setIsChunked(true);
                                remoteFile.refreshLocalSize();
                                remoteFile.decrementDeflatedCount(true);
                            } catch (IndexOutOfBoundsException e) {
                                log.error("error commiting data");
                                // Buffer offset errors leave here as a plain IOException.
                                throw new IOException();
                            }
                        }
                    }
                } else {
                    log.debug("committing directly to disk " + this.bytesInBuffer + " from " + virtualPositionToWrite);
                    writeDirectlyToDisk(bufferedWrite, bytesInBuffer, virtualPositionToWrite);
                    log.debug("commiting directly to disk");
                }

                if (fromFileSystem) {
                    if (!cached) {
                        remoteFile.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.toString(),
                                true);
                    }
                    // The upload is scheduled 4000 ms after this commit.
                    remoteFile.setNextUploadTime(
                            System.currentTimeMillis() + 4000);
                    remoteFile.setChangedFromFS();
                }

                if (!writeToTemp && !remoteFile.save()) {
                    log.error("Save failed for " + remoteFile.getName());
                }

                isContentChanged = true;
                // The write buffer is released only after a successful commit.
                unsetWriteInfo();

            } finally {
                fileLock.release();
                if (startedTx) {
                    DBServer.getInstance().finishTransaction();
                }
            }

            // Only need to set this if it was successful
            synchronized (this) {
                hasPendingChanges = false;
            }
        }
        return res;
    }

    // internal use only!
    public int readWithPosition(byte[] buf, long position, int len,
                                boolean internalRead)
            throws IOException {
        return readWithPosition(buf, position, len, 0, internalRead);
    }

    /**
     * Returns -1 for a deleted file or a read past the end. It returns 0 when the data is still
     * not local after queuing, and the byte count otherwise.
     */
    protected int readWithPosition(byte[] buf, long position, int len,
                                   int offset, boolean internalRead)
            throws IOException {
        if (len == 0) {
            return 0;
        }
        int retValue = 0;
        fetchLatestRemoteFile();
        
        if (remoteFile.getIsDeleted()) {
            return -1;
        }
        // Unchunked cached files and watched children are read straight from the real file at the
        // same position.
        if ((!remoteFile.getIsChunked() && remoteFile.isCached()) ||
                remoteFile.isWatchedChild()) {
            retValue = readDirectlyFromDisk(buf, position, len, offset);
        } else {
            prefetch(position, len, true);

            if (cpForReads == null) {
                retValue = -1;
            } else if (!cpForReads.hasDataLocally()) {
            	log.info("We didn't have the data we expected to see." + cpForReads);
                retValue = 0;
            } else {
                retValue = readAndPopulateBuffer(buf, len, offset, position);
            }
        }
        return retValue;
    }

    // True when little of the data after offset is available locally.
    public boolean shouldPrefetch(long offset) {
        if (!remoteFile.isCached() && cpForReads != null &&
                remoteFile.getCategory() ==
                        FileCategory.Music.getValue()) {
            if (cpForReads.hasDataLocally()) {
                return false;
            }
            List<Chunk> chunks = cpForReads.getOverlappedChunks();
            if (chunks == null) {
                // make sure we have the latest chunks from the db
                cpForReads.parseChunks();
                chunks = cpForReads.getOverlappedChunks();
            }
            // pos walks through the chunks that run on without a gap from offset. For example,
            // chunks [0,1000] and [1000,300000] with offset 500 end at 300000, giving 299 500
            // bytes, which is below 512 000.
            long pos = offset;
            for (Chunk c : chunks) {
                if (c.getPositionEnd() < pos) {
                    continue;
                } else if (c.getPositionStart() < pos &&
                        c.getPositionEnd() >= pos) {
                    pos = c.getPositionEnd();
                } else if (c.getPositionStart() == pos) {
                    pos = c.getPositionEnd();
                } else {
                    break;
                }
            }
            long bytesRemaining = pos - offset;
            // if playing last little bit, return false
            if (bytesRemaining == 0 || pos == remoteFile.getServerSize()) {
                return false;
            }
            return bytesRemaining < 512000;
        }
        return false;
    }

    /**
     * True when the real file can be opened for reading.
     */
    public static boolean exists(RemoteFile rf) {
        StreamingRandomAccessFile sraf = null;
        try {
            sraf = new StreamingRandomAccessFile(rf, "r");
            sraf.getRealFile();

        } catch (IOException io) {
            log.error("error reading file", io);
            return false;
        } finally {
            if (sraf != null) {
                try {
                    sraf.close();
                } catch (IOException io) {
                    log.error("Error closing file", io);
                    return false;
                }
            }
        }
        return true;
    }

    // move/copy
    public void setSize(long size) throws IOException {
        // Runs under the file's FileLock. Size 0 drops every chunk; other sizes grow or shrink the
        // real file and its chunk records. Nothing changes when the size already matches.
        long realLength;
        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();

        fetchLatestRemoteFile();

        // get latest size
        realLength = remoteFile.getLatestSize();

        try {
            boolean cached = remoteFile.isCached();

            // shrink/size
            if (size == 0) {
                // 1. use one RandomAccessFile to truncate the file, if the
                // local file exists and isn't 0 bytes in size already.
                if (realLength != 0 &&
                        remoteFile.getLocalFile().exists()) {
                    getRealFile().setLength(size);
                }

                // 2. delete all acquired chunks and DB records
                Chunk.deleteChunksForFile(remoteFile.getId(), false);

                // 3. remoteFile setIsChunked false
                remoteFile.setIsChunked(false);

                // 4. set IsLocalChanged field and set equal to true.
                remoteFile.setChangedFromFS();

                // All of this if for not cached files.
                remoteFile.removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_EDIT.
                        toString());
                remoteFile.removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.
                        toString());

                // 5. update remoteFile in DB
                remoteFile.setLocalSize(size);
                remoteFile.save();
            }

            // biggerify/shrinky dinky - don't do anything if the sizes are
            // equal
            else if (size != realLength) {
                if (remoteFile.getIsChunked()) {
                    if (size > realLength) {
                        // #1 increase file size to desired value.
                        // increase end point of Last Chunk, or, create a new
                        // Chunk.
                        long numBytesToAdd = size - realLength;
                        // For example, growing from 1000 to 1500 adds 500 bytes. A last chunk
                        // ending at 1000 is extended to 1500; otherwise a new 500-byte chunk at
                        // real and virtual position 1000 is created.
                        getRealFile().setLength(size);

                        Chunk lastChunk = Chunk.getLastChunk(
                                remoteFile.getId());
                        if (lastChunk != null &&
                                lastChunk.getPositionEnd() == realLength) {
                            // #3 extend the last chunk
                            lastChunk.setPositionEnd(size);
                            lastChunk.save();
                        } else {
                            // #2 create new chunk, putting everything into the
                            // local file
                            new Chunk(remoteFile.getId(),
                                    realLength /* realPosition */,
                                    realLength /* actualChunk Start */,
                                    numBytesToAdd /* chunk size */).save();
                        }

                        if (!cached) {
                            // only the local size needs to be updated here;
                            // the chunk records are left as they are.
                            remoteFile.setLocalSize(
                                    remoteFile.getLocalSize() + numBytesToAdd);
                        }

                    } else if (size < realLength) {

                        // #1 truncate local file to the size (which is smaller
                        // than serverSize. if chunks exist, the new EOF could
                        // be in the middle of a chunk, or right at a boundary,
                        // or in a non-chunked region. But we must take the
                        // realPosition size (which is the end of all chunks),
                        // and truncate to that size.
                        // #2 change data chunk (end point at MAX(end point of
                        // other chunks, size of truncation)
                        long dataRemoved = 0;
                        long truncationSize;


                        Chunk overlappedChunk = Chunk.getOverlappedChunk(
                                remoteFile.getId(),
                                size);
                        // For example, truncating to 1000 through a chunk ending at 1200 removes
                        // 200 bytes, and that chunk now ends at 1000.
                        if (overlappedChunk != null) {
                            // point of truncation overlaps with existing chunk
                            dataRemoved = overlappedChunk.getPositionEnd() -
                                    size;

                            overlappedChunk.setPositionEnd(size);
                            overlappedChunk.save();

                            Chunk.deleteLargerChunks(remoteFile.getId(), size);
                            // TODO: error prone and assumes everything lines up
                            // in
                            // the chunks, etc.
                            truncationSize = overlappedChunk.getRealPosition() +
                                    overlappedChunk.getSize();
                        } else {
                            // point of truncation doesn't overlap chunks
                            truncationSize = size;
                        }

                        getRealFile().setLength(truncationSize);

                        if (!cached && (dataRemoved > 0)) {
                            remoteFile.setLocalSize(
                                    remoteFile.getLocalSize() - dataRemoved);
                        }
                    }
                } else {
                    getRealFile().setLength(size);
                }

                remoteFile.setChangedFromFS();

                // A cached file takes the new size as its local size; otherwise the size is kept
                // in the FS_DEFLATED_SIZE attribute.
                if (cached) {
                    remoteFile.setLocalSize(size);
                } else {
                    remoteFile.setExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString(), size);
                }

                remoteFile.save();
            }
        } finally {
            fileLock.release();
        }
    }

    /**
     * Clamps the read to the file size and reuses cpForReads between calls. The size is the local
     * size for internal-only reads and the latest size otherwise.
     */
    private void prefetch(long position, int len, boolean isRead)
            throws IOException {
        log.debug("Read for file " + remoteFile + " from " + position + " to read " + len + " bytes");

        long fileSize = internalOnly ? remoteFile.getLocalSize()
                : remoteFile.getLatestSize();

        if (position > fileSize) {
            // requested data beyond the end of the file
            cpForReads = null;
            return;
        }

        // For example, fileSize 1000, position 900 and len 500 give readTo 100. The cast is in
        // range because the result is smaller than len.
        int readTo =
                ((position + len > fileSize) ? (int) (fileSize - position) : len);

        log.debug("Bytes To read " + readTo + ", and fileSize = " + fileSize);
        if (readTo == 0) {
            cpForReads = null;
            return;
        }

        if (cpForReads == null) {
            cpForReads = new ChunkParser(remoteFile, position, readTo,
                    internalOnly);
        } else {
            cpForReads.setNewChunkParams(readTo, position);
        }
        cpForReads.parseChunks();

        // Internal-only reads never go to the network, so missing data here is flagged as a
        // critical error.
        if (internalOnly && !cpForReads.hasDataLocally()) {
            log.error("shouldn't ever get into the case of not having data locally when internal only" + cpForReads);
            log.error("Failing file is: " + remoteFile);
            MiscSettings.setHasCriticalErrors(true);
            throw new IOException("For internal only data must be available");
        }

        if (!cpForReads.hasDataLocally()) {

            //before grabbing more data through the stream, make sure we have the space
            if (DiskSpaceManager.getInstance().needToFail()) {
                // Space is checked before more data is streamed into the file.
                throw new FsException(FsException.ErrorCode.ENOSPACE, "Not enough space");
            }

            queue(isRead);
        }

    }

    public void close() throws IOException {

        try {
            // Buffered writes are committed before the real file is closed.
            commit();
            checkAndCloseRealFile();
            isOpen = false;
        } catch (Throwable t) {
            throw t;
        }
    }

    public boolean isOpen() {
        return isOpen;
    }

    private void checkAndCloseRealFile() throws IOException {
        if (realFile != null) {
            realFile.close();
            realFile = null;
            // Closing resets the InputStream position to 0.
            vpForInputStream = 0;
        }
    }

    /**
     * Frees local data and keeps metadata. Acquired metadata chunks are read into memory, the file
     * is deleted, and they are written back. Unless forced, it gives up while the deflate time has
     * not passed or the file is open.
     */
    public boolean deflate(boolean forceDeflate) {
        boolean isDeleted = false;

        FileLock fileLock = new FileLock(remoteFile);
        try {
            fileLock.acquire();

            fetchLatestRemoteFile();

            if (!forceDeflate && (!remoteFile.hasDeflateTimePassed() ||
                    remoteFile.getDeflatedCount() > 0)) {
                // Note that the deflated count can be greater than zero if
                // someone has opened the file, after we checked to see if the
                // time had passed and then before we check to see if the count
                // is > 0.
                log.info("Could not deflated because file is still in use");
                return isDeleted;
            }
            log.info("deflating " + remoteFile);

            List<Chunk> metadataChunks =
                    Chunk.getAllMetadataChunksForFile(remoteFile);
            // Entries line up by index with metadataChunks; null marks a chunk that was not
            // acquired or could not be read.
            ArrayList<byte[]> metadataContent = null;

            // Save all metadata if needed and do it outside of the data
            // deletion loop.
            if (!remoteFile.isWatchedChild() && !forceDeflate &&
                    metadataChunks != null && metadataChunks.size() > 0) {
                metadataContent = new ArrayList<byte[]>();
                for (Chunk c : metadataChunks) {
                    try {
                        if (c.getAcquired()) {
                            byte[] bytes = new byte[(int) c.getSize()];

                            readWithPosition(bytes, c.getPositionStart(),
                                    (int) c.getSize(), true);
                            metadataContent.add(bytes);
                        } else {
                           // keep the list aligned with metadataChunks
                           metadataContent.add(null);
                        }
                    } catch (IOException e) {
                        // This can be the case where a previous call to deflate
                        // has failed. We need to make sure that the chunk data
                        // isn't corrupted. If we catch this exception, we need
                        // to set the acquired field to false in the db.
                        // TODO: Another option here would be to mark these
                        // chunks as corrupted and then give priority in deflate
                        // to chunks with corruption and delete them first.
                        log.error("The expected chunk data was not found. It's possible that the previous deflate operation had failed.");
                        c.setAcquired(false);
                        c.save();
                        metadataContent.add(null);
                    }
                }
            }

            // Now, delete the file.
            isDeleted = delete(false, forceDeflate, false);

            // If the copy has been made and the delete was successful, write
            // the saved metadata back.
            if (!remoteFile.isWatchedChild() && isDeleted && !forceDeflate &&
                    metadataChunks != null &&
                    metadataChunks.size() > 0) {
                for (int execCount = 0; execCount < metadataChunks.size();
                     execCount++) {
                    Chunk c = metadataChunks.get(execCount);
                    if (c.getAcquired()) {
                        byte [] bytes = metadataContent.get(execCount);
                        if (bytes != null) {
                            // This goes through the write buffer, so the data reaches disk at the
                            // next commit, a forced commit or close.
                            write(bytes, bytes.length, c.getPositionStart());
                        }
                    } else {
                        // If it's not acquired, the file and chunk is empty
                        // (0's) (a delete), currently.
                        continue;
                    }
                }
            }

            if (!isDeleted) {
                log.error("Delete of the file, during the deflation process, failed for file " +
                    remoteFile);
                return isDeleted;
            }
        } catch (IOException io) {
            // We might have chunk corruption so just log the error.
            log.error("Could not properly deflate file with metadata chunks. ",
                    io);
        } finally {
            fileLock.release();
        }
        return isDeleted;
    }

    public boolean delete() {
        return delete(true, false, false);
    }

    /**
     * deleteRecords is passed to the chunk deletion. forceDeleteChunks clears chunk state even
     * when the file could not be deleted. Without deleteWatched, a watched child's file is kept
     * but still counted as deleted.
     */
    public boolean delete(boolean deleteRecords, boolean forceDeleteChunks,
                          boolean deleteWatched) {
        boolean deleted = false;
        boolean watchedSkip = false;

        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();
        try {
            File realFile = remoteFile.getLocalFile();

            try {
                // The handle is closed first so the file is not held open during the delete; a
                // failure to close is ignored.
                checkAndCloseRealFile();

            } catch (IOException io) {
            }

            // in any case, we want to deflate this file (set values from local
            // to server if it's a piggy). Otherwise, we want to actually delete
            // this puppy.

            // This isn't great since we are going through this code even if
            // we aren't going to do anything :(.
            watchedSkip = remoteFile.isWatchedChild() && !deleteWatched;
            // A watched child is deleted only if it is unmodified since it was last recorded and
            // is not marked locally changed.
            deleted = watchedSkip || !realFile.exists();
            if (!deleted) {
                if (remoteFile.isWatchedChild()) {
                    if ((realFile.lastModified() == remoteFile.getLocalLastModified()) &&
                            !remoteFile.getIsLocalChanged()) {
                        deleted = FileUtility.delete(realFile,
                                remoteFile.isWatchedChild());
                    }
                } else {
                    deleted = FileUtility.delete(realFile, remoteFile.isWatchedChild());
                }
            }

            if (!remoteFile.getIsDir() && (deleted || forceDeleteChunks)) {
                // From here the result is whether the chunk records were deleted.
                deleted = Chunk.deleteChunksForFile(remoteFile.getId(),
                        deleteRecords);
                if (!deleted) {
                    log.warn("Couldn't delete chunks for file " + remoteFile);
                }
                remoteFile.resetLocalFileVars();
                remoteFile.setIsChunkComplete(false);
                remoteFile.setIsChunked(false);
            }
        } finally {
            fileLock.release();
        }

        return deleted;
    }

    /**
     * Within one watched tree, or with neither side watched, this is a rename. Crossing a watched
     * boundary copies the data.
     */
    public boolean move(StreamingRandomAccessFile dest)
            throws IOException {

        // 4 main cases to consider: whether src & dest are watched
        // 1. both files are not watched children
        // 2. src not watched child, but dest is.
        // 3. both watched children
        // 4. src watched child, dest not watched child

        boolean bothDestAndSourceUnwatched = (!getRemoteFile().isWatchedChild() &&
                !dest.getRemoteFile().isWatchedChild());

        boolean srcDeflatedDestWatched = (!getRemoteFile().isWatchedChild() &&
                dest.getRemoteFile().isWatchedChild());

        boolean bothSrcAndDestWatched =
                (getRemoteFile().isWatchedChild() && dest.getRemoteFile().isWatchedChild());

        boolean srcWatchedDestNotWatched =
                (getRemoteFile().isWatchedChild() &&
                        !dest.getRemoteFile().isWatchedChild());

        boolean result = false;
        if (bothDestAndSourceUnwatched) {
            result = simpleRename(dest);
        } else if (srcDeflatedDestWatched) {  // create a new watched file
            result = walkThroughRename(dest);
        } else if (bothSrcAndDestWatched) {
            long srcWatchedId = getRemoteFile().getWatchedAncestorId();
            long destWatchedId = dest.getRemoteFile().getWatchedAncestorId();
            if (srcWatchedId == destWatchedId) {
                result = simpleRename(dest);
            } else {
                result = walkThroughRename(dest);
            }
        } else if (srcWatchedDestNotWatched) {
            result = walkThroughRename(dest);
        }
        return result;
    }

    /**
     * Locks the source, then the destination, and releases them in reverse order.
     */
    private boolean simpleRename(StreamingRandomAccessFile dest) {
        boolean success = true;

        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();

        FileLock fileLock2 = new FileLock(dest.getRemoteFile());
        fileLock2.acquire();

        try {
            // A source without a local file still succeeds; only its chunk records move.
            if (remoteFile.getLocalFile().exists()) {

                // 1. move the actual file. If destination file exists, delete
                // that first.
                dest.getRemoteFile().getLocalFile().getParentFile().mkdirs();
                // Any existing destination is deleted first, because File.renameTo may fail when
                // the target exists.
                FileUtility.delete(dest.getRemoteFile().getLocalFile(),
                        dest.getRemoteFile().isWatchedChild());
                success =
                        remoteFile.getLocalFile().renameTo(dest.getRemoteFile().getLocalFile());
            }

            // 2. move the Chunks to the new id.
            if (success) {
                if (remoteFile.getIsDir() ||
                        Chunk.changeFileId(remoteFile.getId(), dest.remoteFile.getId())) {
                    success = true;
                } else {
                    log.error("WARNING: LOCAL FILE RENAME SUCCEEDED BUT RENAMING THE CHUNK DIDN'T WORK OUT. ");
                    // The file is moved back so that the data and the chunk records stay under the
                    // same id.
                    success = false;
                    // 1.2 move the actual file back to the source
                    if (!dest.remoteFile.getLocalFile().renameTo(remoteFile.getLocalFile()))
                    {
                        log.debug(remoteFile + " was renamed to " + dest +
                                " but the chunks couldn't be moved and the rename back failed");
                    }
                }
            }
        } finally {
            fileLock2.release();
            fileLock.release();
        }

        return success;
    }


    /**
     * For a file, data is copied through the destination's temp path and its chunks are moved. Any
     * local source file left is removed whatever the result.
     */
    private boolean walkThroughRename(StreamingRandomAccessFile dest) {
        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();

        FileLock fileLock2 = new FileLock(dest.getRemoteFile());
        fileLock2.acquire();

        boolean result = false;

        try {
            // 1. If source file / non-dir, copy the data to the destination,
            // delete the source file data, and return.
            // 2. If source file is a dir, first create destination directory
            // within its parents physical directory (b/c java only allows all
            // or nothing DIR rename). Then, recursively copy each child file
            // within this new directory.
            boolean isFile = !getRemoteFile().getIsDir();

            if (isFile) {
                result = safeCopyHelper(dest);

                if (result) {
                    dest.getRemoteFile().setIsChunked(false);
                    dest.getRemoteFile().save();

                    if (result) { 
                          result = Chunk.changeFileId(getRemoteFile().getId(), dest.getRemoteFile().getId());
                    }
                }
                // Remove whatever is left of the source file.
                if (getRemoteFile().getLocalFile().exists()) {
                    getRemoteFile().getLocalFile().delete();
                }
            } else {
                // handle the directory case
                // This will hold all of the files in the directory (move or
                // copy below).
                File newParentDir = dest.getRemoteFile().getParentFile().getLocalFile();

                // The directory is built under a temp directory on the destination's root and then
                // renamed into place.
                File tempParentDir =
                        NativeHelper.getTempDirUnderRoot(newParentDir);

                File tempDirectory = RemoteFile.getTempFile(tempParentDir, getRemoteFile());

                // File location for the destination within the hierarchy
                File newDest = new File(newParentDir,
                        getRemoteFile().getName());
                result =
                        safeCopyHelper(tempDirectory,
                                newDest);

                if (result) {
                    // We don't use setchanged from fs here since it's just a
                    // simple rename (so we don't update any sort of version
                    // fields...)
                    dest.getRemoteFile().setIsChunked(false);
                    dest.getRemoteFile().save();

                    List<RemoteFile> children = getRemoteFile().getChildren(false);
                    result = moveAllChildren(dest.getRemoteFile(),
                            children, newDest,
                            tempParentDir);
                } else {
                    log.error("Error during rename of " + this + " to " +
                            dest + " Could not create " + newDest);
                }
            }
        } finally {
            fileLock.release();
            fileLock2.release();
        }

        return result;
    }

    /**
     * Locks and moves one child at a time and stops at the first failure. Children moved before
     * that failure stay moved. A child that no longer reloads is skipped.
     */
    private boolean moveAllChildren(RemoteFile parent,
                                    List<RemoteFile> children,
                                    File parentLocalFile,
                                    File parentTempDir) {
        boolean result = true;
        FileLock fileLock = null;

        if (children != null) {
            for (RemoteFile child : children) {
                try {
                    // lock around each child -- hoping that we don't get a
                    // race with write/flush etc
                    fileLock = new FileLock(child);
                    fileLock.acquire();

                    // get the latest info for this file, just in case
                    child = child.reload();
                    if (child == null) {
                        continue;
                    }
                    StreamingRandomAccessFile sraf =
                            new StreamingRandomAccessFile(child, "r");
                    File childTempDir = RemoteFile.getTempFile(parentTempDir, child);
                    File childLocalFile = new File(parentLocalFile, child.getName());

                    // A child that is not cached is not copied; safeCopyHelper deletes its local
                    // data instead.
                    result = sraf.safeCopyHelper(childTempDir,
                            childLocalFile);

                    if (result) {
                        RemoteFile dest = parent.findOrCreate(child.getName());
                        dest.copyPropertiesFrom(child);

                        dest.setIsChunked(false);
                        result = dest.save() && child.save();

                        if (result) {
                            if (child.getIsDir()) {

                                List<RemoteFile> grandChildren = child.getChildren(false);
                                result =
                                        sraf.moveAllChildren(
                                                dest,
                                                grandChildren,
                                                childLocalFile,
                                                parentTempDir);
                            }

                            if (result) {
                                // Delete the source child, not the destination.
                                child.deleteLocalAndDb();
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        log.error("moveAllChildren shouldn't fail. Failed on " +
                                child);
                        break;
                    }
                } finally {
                    // release the child file
                    if (fileLock != null) {
                        fileLock.release();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies only regular, fully cached files and returns false for anything else. The copy takes
     * the source digest instead of hashing the data again.
     */
    private boolean copyInternal(StreamingRandomAccessFile dest)
            throws IOException {

        boolean copyResult = false;

        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();

        FileLock fileLock2 = new FileLock(dest.getRemoteFile());
        fileLock2.acquire();

        try {
            boolean srcIsDir = remoteFile.getIsDir();
            boolean destIsDir = dest.remoteFile.getIsDir();

            if (srcIsDir || destIsDir) {
                // This method will only handle copies of files.
                log.error(
                        "This method can only copy files, but attempting to copy directories. ");
                log.error("Attemping to copy " + remoteFile + " to " + dest.remoteFile);
                return copyResult;
            }

            if (!remoteFile.isCached()) {
                log.error("Copy on SRAF should only be called if the file is fully cached.");
                return copyResult;
            }

            // Copy file stream
            File dst = dest.getRemoteFile().getLocalFile();

            // Make sure all the parent dirs are created
            dst.getParentFile().mkdirs();

            // safeCopyStreamHelper closes this stream once it is done.
            copyResult = safeCopyStreamHelper(dst) && dst.exists();
            
            if (dst.exists()) {
                dest.setIsContentChanged(true);

                // The copy is a plain, non-chunked file.
                dest.getRemoteFile().setIsChunked(false);
                dest.getRemoteFile().refreshLocalSize();
                // Reuse the source digest so the copy need not be hashed again.
                dest.getRemoteFile().setLocalDigest(getRemoteFile().getLocalDigest());
            }

        } finally {
            fileLock2.release();
            fileLock.release();
        }

        return copyResult;
    }

    public boolean copyFile(StreamingRandomAccessFile dest)
            throws IOException {
        boolean result = copyInternal(dest);

        return result;
    }

    public boolean copy(File dest)
            throws FileNotFoundException, IOException {
        // Returns true whenever no exception is thrown.
        FileOutputStream output = new FileOutputStream(dest);
        boolean result = true;
        FileLock fileLock = new FileLock(remoteFile);
        fileLock.acquire();

        try {
            FileUtility.copyStream(this, output);
        } finally {
            fileLock.release();
            if (output != null) {
                output.close();
            }
        }
        return result;
    }

    public long getRealLength() throws IOException {
        return getRealFile().length();
    }

    public long getLength() throws IOException {
        return remoteFile.getLatestSize();
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return remoteFile.getName();
    }

    public boolean getHasPendingChanges() {
        return hasPendingChanges;
    }

    public boolean getIsContentChanged() {
        return isContentChanged;
    }

    public void setIsContentChanged(boolean isContentChanged) {
        this.isContentChanged = isContentChanged;
    }

    public boolean save() {
        return remoteFile.save();
    }

    /**
     * Generated on first use. equals and hashCode depend on it, so separate instances compare
     * equal only if they share a handle.
     */
    public String getHandle() {
        if (handle == null) {
            handle = UUID.randomUUID().toString();
        }
        return handle;
    }

    /**
     * getRealFile chooses between the temp file and the local file only once, when it opens the
     * file.
     */
    public void setWriteToTemp(boolean writeToTemp) {
        if (realFile != null) {
            throw new UnsupportedOperationException(
                    "Need to set this field before write starts");
        }
        this.writeToTemp = writeToTemp;
    }

    public RemoteFile getRemoteFile() {
        return remoteFile;
    }

    public void invalidateCachedRead() {
        if (cpForReads != null) {
            cpForReads.invalidate();
        }
    }

    public boolean equals(Object obj) {
        if (obj instanceof StreamingRandomAccessFile) {
            StreamingRandomAccessFile other = (StreamingRandomAccessFile) obj;
            return this.getHandle().equals(other.getHandle());
        }
        return super.equals(obj);
    }

    public int hashCode() {
        return this.getHandle().hashCode();
    }

    /**
     * Opened lazily in this stream's mode. A local size larger than the real file length forces a
     * deflate and a reload before the file is opened.
     */
    private RandomAccessFile getRealFile() throws FileNotFoundException {
        if (realFile == null) {
            File toWriteTo = null;

            if (writeToTemp) {
                toWriteTo = remoteFile.getTempFile();
            } else {
                toWriteTo = remoteFile.getLocalFile();
            }

            if (!writeToTemp) {
                try {
                    if (getRemoteFile().getLocalSize() > 0 &&
                            !getRemoteFile().isWatchedChild()) {
                        // A file missing from disk is treated the same as one that is too short.
                        if (!toWriteTo.exists() ||
                                (getRemoteFile().getLocalSize() > toWriteTo.length())) {
                            // This only happens if there is a bug in the fs
                            // or in the sraf size setter.
                            log.error("Auto deflate: " + getRemoteFile() + " has local size " + getRemoteFile().getLocalSize() + " while the real file's length is " + toWriteTo.length());
                            //Force the deflate here since we are
                            //in the inconsistent state.
                            getRemoteFile().deflate(true);
                            fetchLatestRemoteFile();
                        }
                    }
                } catch (IOException ie) {
                    log.error("Error getting length of cached file.", ie);
                }
            }

            // Make sure all the parent dirs are created
            toWriteTo.getParentFile().mkdirs();
            realFile = new RandomAccessFile(toWriteTo, mode);
        }
        return realFile;
    }

    /**
     * Queues only for files that are not cached. For reads it blocks in enqueueStreamer, then
     * re-parses and throws ServerTimeoutException if the data is still missing and the streamer
     * was not canceled. A null streamer, returned after shutdown, throws nothing here.
     */
    protected void queue(boolean isRead)
            throws ServerTimeoutException, FsException {

        if (!remoteFile.isCached()) {
            StreamerThread st = null;
            // The streamer gets its own copy because cpForReads is re-parameterised by later
            // reads.
            ChunkParser copy = new ChunkParser(cpForReads);
            st =
                    StreamerManager.getInstance().enqueueStreamer(copy,
                            StreamerThread.Source.FS, isRead);
            if (isRead) {
                if (DiskSpaceManager.getInstance().needToFail()) {
                    //we have to fail this operation
                    throw new FsException(FsException.ErrorCode.ENOSPACE, "Not enough space");
                }
                cpForReads.reloadRemoteFile(); // doesn't refresh chunks
                cpForReads.parseChunks();

                if (st != null && !cpForReads.hasDataLocally() && !st.isCanceled()) {
                    log.warn("chunk isn't there: " + cpForReads);
                    throw new ServerTimeoutException("Streamer timed out on " +
                            getRemoteFile());
                }
            }
        }
    }

    /**
     * The last parameter receives the virtual read position and is used only as the journal
     * offset. Local chunks are read in list order into consecutive parts of buf.
     */
    protected int readAndPopulateBuffer(byte[] buf, int len,
                                      int offset, long streamType)
            throws IOException {
        int totalRead = 0;

        if (offset + len > buf.length) {
            throw new IllegalArgumentException();
        }

        log.debug("Reading " + len + " bytes from " + offset);
        int bytesRead = 0;
        FSLogger fsLog = FSLogger.getLog();

        synchronized (cpForReads.getLocalChunks()) {
            for (LocalDataChunk c : cpForReads.getLocalChunks()) {
                // Each chunk gives at most the bytes still wanted. For example, a 4096-byte chunk
                // with 1000 bytes left gives 1000.
                int bytesFromChunk = Math.min((int) c.getSize(), len);

                getRealFile().seek(c.getRealPosition());

                int cnt = 0;
                int readAttempt = 0;
                // Up to three attempts per chunk; a short read after the third throws IOException.
                do {
                    try {
                        cnt = getRealFile().read(buf, offset, bytesFromChunk);

                        // Don't journal reads to internal only files.
                        if (!internalOnly) {
                            fsLog.journal(remoteFile, handle,
                                           streamType + bytesRead,
                                          c.getRealPosition(),
                                          new BufferInfo(null, offset, cnt),
                                          FileSystemCallback.OP.READ_FILE_DATA, 
                                          !fromFileSystem);

                        }
                    } catch (IndexOutOfBoundsException e) {
                        log.error("Shouldn't really be here", e);
                    }

                } while (cnt != bytesFromChunk && ++readAttempt < 3);

                if (cnt != bytesFromChunk) {
                    throw new IOException(
                            "Unable to read all the requested data for: " +
                             getRemoteFile() + "\nTrying to read: " +
                             bytesFromChunk + ", but got: " + cnt);
                }

                bytesRead += cnt;
                len -= cnt;

                offset += cnt;
                totalRead += cnt;
            }
        }

        return totalRead;
    }

    /**
     * A chunk passed in is always used. Otherwise the last chunk is extended if it ends at
     * writePosition; if not, a new zero-size chunk is created at the current real length.
     */
    protected Chunk actualChunkToWrite(long writePosition, Chunk useThisChunk)
    throws IOException {
        // Case #1: we can't extend an existing chunk. If the user passes us a
        // chunk, then that means we have to use that.
        if (useThisChunk != null) {
            return useThisChunk;
        }

        // Case #2: Logic to reuse an existing chunk.  If not, we have to create
        // a new chunk structure, but still use the old data positions, rather
        // than re-using the old chunk with sparseness.
        long realPos = getRealLength();

        Chunk previousChunk = Chunk.getLastChunk(remoteFile.getId());
        boolean canExtendPrev = false;

        if (previousChunk != null &&
                previousChunk.getPositionEnd() == writePosition) {
            canExtendPrev = true;
        }

        Chunk toWrite = null;
        if (canExtendPrev) {
            toWrite = previousChunk;
        } else {
            toWrite = new Chunk(remoteFile.getId(),
                    realPos /* realPosition */,
                    writePosition /* actualChunk Start */,
                    0 /* size */);
        }
        return toWrite;
    }

    private void fetchLatestRemoteFile() {
        // Replaces the cached record with the database copy, so changes made through other handles
        // are seen.
        remoteFile = RemoteFile.getById(remoteFile.getId());
    }

    private void unsetWriteInfo() {
        this.virtualPositionToWrite = -1;
        bytesInBuffer = 0;
        bufferedWrite = null;
    }

    // Do not call this method with reads. readDirectlyFromDisk
    // handles calls to read data directly from file.
    private void writeDirectlyToDisk(byte[] b, int len, long position)
            throws IOException {
        // Virtual and real positions are equal here, and the journal receives no data buffer.
        getRealFile().seek(position);
        getRealFile().write(b, 0, len);
        if (!writeToTemp) {
            remoteFile.refreshLocalSize();
        }
        FSLogger.getLog().journal(remoteFile, handle, position, position, new BufferInfo(null, 0, len),
                FileSystemCallback.OP.WRITE_FILE_DATA, 
                !fromFileSystem);
        isContentChanged = true;
    }

    // offset is the index in buf where the data is read to.
    private int readDirectlyFromDisk(byte[] buf, long position,
                                     int len, int offset)
            throws IOException {
        getRealFile().seek(position);
        int numBytesRead = getRealFile().read(buf, offset, len);
        if (!internalOnly) {
            FSLogger.getLog().journal(remoteFile, handle, position, position,
                    new BufferInfo(null, offset, numBytesRead),
                    FileSystemCallback.OP.READ_FILE_DATA, 
                    !fromFileSystem);
        }
        return numBytesRead;
    }

    private boolean safeCopyHelper(StreamingRandomAccessFile dest) {
        return safeCopyHelper(dest.getRemoteFile().getTempFile(),
                dest.getRemoteFile().getLocalFile());
    }

    /**
     * src is the staging path, which is renamed onto dest on success. A directory is created and
     * renamed; a cached file is streamed in and renamed. Any exception gives false.
     */
    private boolean safeCopyHelper(File src,
                                   File dest) {
        boolean copyResult = true;
        
        FileLock fileLock = new FileLock(getRemoteFile());
        // Get the latest values from the db.
        fetchLatestRemoteFile();
        try {
            if (getRemoteFile().getIsDir()) {
                if(dest.exists()) { //no need for copy.
                    return copyResult;
                }

                src.mkdirs();
                src.setLastModified(getRemoteFile().getLocalLastModified());
                copyResult = src.renameTo(dest);
            } else if (getRemoteFile().isCached()) {
                copyResult = safeCopyStreamHelper(src);
                if (copyResult && src.exists()) {
                    // Be careful of any syncinfo locking that happens here.
                    src.setLastModified(getRemoteFile().getLocalLastModified());
                    copyResult = src.renameTo(dest);
                }
            } else {
                // A file that is not cached has no full local copy, so its local data is deleted
                // instead.
                copyResult = delete(false, false, false);
            }

        } catch (Exception e) {
            copyResult = false;
            log.error("There was an trying to move the local file " + src +
                    " to " + dest + " for " + remoteFile);
        } finally {
            fileLock.release();
        }

        return copyResult;
    }

    private boolean safeCopyStreamHelper(File dest) throws IOException {
        boolean copyResult = true;
        if (getRemoteFile().isCached()) {
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(dest);
                FileUtility.copyStream(this, output);
            } catch (Exception e) {
                log.error("Error copying " + this + " to " + dest, e);
                copyResult = false;
            } finally {
                // This stream is closed as well, which resets its position; later use reopens the
                // real file.
                if (output != null) {
                    output.close();
                }
                // Close the StreamingRandomAccessFile so that we can
                // either delete, deflate, or move the file, if needed.
                close();
            }
        }
        return copyResult;
    }
}
