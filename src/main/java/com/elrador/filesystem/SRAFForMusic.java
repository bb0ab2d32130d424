/*
 * In null mode, reads of a music file return real bytes only for the leading ID3v2 tag and the
 * trailing ID3v1 tag, and a repeating placeholder pattern for everything between them; writes are
 * dropped and prefetching is off. The constructor works out the two tag boundaries once from the
 * file's metadata chunks, and readWithPosition and fill both use them. Outside null mode every
 * call goes straight to the parent class.
 */
package com.elrador.filesystem;

import com.elrador.configuration.MiscSettings;
import com.elrador.file.RemoteFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In null mode, serves only the ID3 metadata of a music file and fills the
 * audio range in between with placeholder frames.
 */
class SRAFForMusic extends StreamingRandomAccessFile {

    /**
     * Bytes copied at the start of each TOTAL_SIZE-byte period of the placeholder pattern.
     */
    private static final byte[] FRAME_HEADER = new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0xb0, (byte) 0x40, (byte) 0x00, (byte) 0x00};
    /**
     * Length of one period of the placeholder pattern: the header bytes, then FRAME_VAL up to this
     * size.
     */
    private static final int TOTAL_SIZE = 626;
    private static final int NOT_AVAILABLE = -1;
    private static byte FRAME_VAL = -1;

    /**
     * End of the ID3v2 chunk and start of the ID3v1 chunk; each stays NOT_AVAILABLE when no
     * matching acquired chunk is found.
     */
    private long id3v2PosEnd;
    private long id3v1PosBegin;

    private static Log log = LogFactory.getLog(SRAFForMusic.class);

    protected SRAFForMusic(RemoteFile rf, String mode, boolean trick, boolean optimize) {
        super(rf, mode, trick, optimize);
        List<Chunk> metadataChunks = Chunk.getAllMetadataChunksForFile(rf);
        this.id3v2PosEnd = NOT_AVAILABLE;
        this.id3v1PosBegin = NOT_AVAILABLE;
        
        // With no metadata chunks both bounds stay NOT_AVAILABLE, so a null-mode read fills the
        // whole block with placeholder bytes.
        if (metadataChunks == null) {
            return;
        }
        for (Chunk chunk : metadataChunks) {
            // An unacquired chunk is skipped in null mode, which leaves its bound NOT_AVAILABLE.
            if (!chunk.getAcquired() && MiscSettings.getInNullMode()) {
                log.error("we shouldn't be trying to import" + rf + " that isn't acquired yet.");
                continue;
            }
            if (chunk.isa(Chunk.META_ID3V1)) {
                this.id3v1PosBegin = chunk.getPositionStart();
            }
            else if (chunk.isa(Chunk.META_ID3V2)) {
                this.id3v2PosEnd = chunk.getPositionEnd();
            }
        }
    }
    
    @Override
    public boolean shouldPrefetch(long pos) {
        if (MiscSettings.getInNullMode()) {
            /* Prefetching is disabled in null mode. */
            return false;
        }
        return super.shouldPrefetch(pos);
    }
    @Override
    public int readWithPosition(byte[] b, long pos, int blocksize, boolean force) throws IOException {
        if(MiscSettings.getInNullMode() == false) {
            return super.readWithPosition(b, pos, blocksize, force);
        } 
        
        /**
         * In null mode only the metadata is read from the file; the range
         * between the ID3v2 and ID3v1 tags is filled with placeholder frames.
         */
        int bytesToRead = blocksize;
        
        int bytesRead = 0;
        int bOffset= 0;
        /* 1. read from random access file [start-id3v2PosEnd] */
        if(pos < id3v2PosEnd) {
            // Clamp to the tag end: with id3v2PosEnd 1000, pos 900 and blocksize 200, only 100
            // bytes come from the file.
            int blocksizeR = Math.min((int)(id3v2PosEnd-pos), bytesToRead);
            int ret = super.readWithPosition(b, pos, blocksizeR, force);
            if(ret==-1)
                return ret;
            bytesRead+=ret;
            pos +=ret;
            bOffset = ret;
        }
        if(bytesRead == bytesToRead)
            return bytesRead;
        
        /* 2. in null mode, fill in with placeholder frames to satisfy the size of chunk constraint */
        if(id3v1PosBegin == NOT_AVAILABLE || pos < id3v1PosBegin) {
            int bytesLeftToRead = bytesToRead - bytesRead;
            // Without an ID3v1 bound, the placeholder runs to the end of the block; otherwise it
            // stops at id3v1PosBegin. Continuing the example with id3v1PosBegin 5000, pos is now
            // 1000 and the other 100 bytes are placeholder, so 200 is returned.
            int fillIn = id3v1PosBegin == NOT_AVAILABLE ? bytesLeftToRead : Math.min((int)(id3v1PosBegin-pos), bytesLeftToRead);
            int ret = fill(b, pos, bOffset, fillIn);
            bytesRead+=ret;
            pos += ret;
            bOffset += ret;
        }
        
        if(bytesRead == bytesToRead) 
            return bytesRead;
        
        /* 3. read from random access file [id3v1PosBegin- */
        if(id3v1PosBegin != NOT_AVAILABLE && pos >= id3v1PosBegin) {
            // This overload writes at bOffset, after the bytes already placed by steps 1 and 2.
            int ret = super.readWithPosition(b, pos, bytesToRead-bytesRead, bOffset, force);
            if(ret==-1)
                return ret;
            bytesRead+=ret;
            pos += ret;
            bOffset += ret;
        }
        
        if(bytesRead != bytesToRead) 
            log.warn("Bytes read doesnt' match bytes to read");
        
        return bytesRead;
    }
    
    @Override
    public void write(byte[] b, int len, long offset) throws IOException {
        // In null mode writes are discarded without error.
        if (!MiscSettings.getInNullMode()) {
            super.write(b, len, offset);
        }
    }
    
    /**
     * The phase of the pattern comes from how far start lies past id3v2PosEnd, so for a given
     * id3v2PosEnd a file position maps to the same byte on every read. Example: with id3v2PosEnd
     * 100 and start 728, startoff is 2, so header bytes 2 to 5 are copied and filler follows. When
     * id3v2PosEnd is NOT_AVAILABLE the phase counts from -1.
     */
    protected int fill(byte[] buffer, long start, int bOffset, int len) {
        if (bOffset + len > buffer.length) {
            throw new IllegalArgumentException();
        }
        int bytesLeftToFill = len;
        int startoff = (int) ((start - id3v2PosEnd) % TOTAL_SIZE);
        
        while (len > 0) {
            int fillLen = 0;
            if (startoff < FRAME_HEADER.length) {
                fillLen = Math.min(FRAME_HEADER.length - startoff, len);
                System.arraycopy(FRAME_HEADER, startoff, buffer, bOffset, fillLen);
            }
            else {
                fillLen = Math.min(TOTAL_SIZE - startoff, len);
                Arrays.fill(buffer, bOffset, bOffset + fillLen, FRAME_VAL);
            }
            len -= fillLen;
            // Wraps to 0 at the end of a period, so the next pass copies the header again.
            startoff = (startoff + fillLen) % TOTAL_SIZE;
            bOffset += fillLen;
        }
        return bytesLeftToFill;
    }
}
