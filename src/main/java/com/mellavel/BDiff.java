package com.mellavel;

import com.elrador.util.Digest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * Binary differences in the manner of rsync. The side that holds the old file sends a signature of it (a weak rolling
 * checksum and an MD5 per block); the side that holds the new file answers with a delta that copies the blocks the old
 * file already has and carries only the bytes it lacks; the old side patches its file with the delta.
 */
public class BDiff {
    /**
     * Every signature stores this size. applyPatch computes COPY offsets from this constant, not
     * from the stored value.
     */
    protected static final int BLOCK_SIZE = 2048;

    /**
     * One-byte command tags in the delta. COPY is followed by an int block index, LITERAL by an
     * int length and that many bytes, and END closes the stream.
     */
    private static final byte COPY = 'C';
    private static final byte LITERAL = 'L';
    private static final byte END = 'E';

    /**
     * Writes the signature of a file: its block size, then a weak checksum and an MD5 for each block.
     */
    public static void generateSignature(File basis, File signature) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(basis));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(signature)));
        try {
            out.writeInt(BLOCK_SIZE);
            byte[] block = new byte[BLOCK_SIZE];
            int len;
            // readNBytes fills whole blocks until end of file, so only the last block can be
            // shorter. An empty file gives a signature holding only the block size.
            while ((len = in.readNBytes(block, 0, BLOCK_SIZE)) > 0) {
                out.writeInt(weakSum(block, 0, len));
                out.write(md5(block, 0, len));
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Writes the delta that turns the file the signature was made from into the new file.
     */
    public static void generateDelta(File newFile, File signature, File delta) throws IOException {
        DataInputStream sigIn = new DataInputStream(new BufferedInputStream(new FileInputStream(signature)));
        int blockSize;
        List<byte[]> strong = new ArrayList<byte[]>();
        Map<Integer, List<Integer>> blocksByWeak = new HashMap<Integer, List<Integer>>();
        try {
            blockSize = sigIn.readInt();
            while (true) {
                int weak;
                try {
                    // Records are read until end of file falls on a record boundary. A partial
                    // digest makes readFully throw EOFException.
                    weak = sigIn.readInt();
                } catch (EOFException e) {
                    break;
                }
                byte[] digest = new byte[16];
                sigIn.readFully(digest);
                List<Integer> blocks = blocksByWeak.get(weak);
                if (blocks == null) {
                    blocks = new ArrayList<Integer>();
                    blocksByWeak.put(weak, blocks);
                }
                // The block index is the record's position. Blocks with equal weak sums share a
                // list, so findBlock checks each one's digest.
                blocks.add(strong.size());
                strong.add(digest);
            }
        } finally {
            sigIn.close();
        }

        byte[] data = Files.readAllBytes(newFile.toPath());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(delta)));
        try {
            int literalStart = 0;
            int pos = 0;
            int a = 0, b = 0;
            boolean rolling = false;
            // The sums roll over a window of n bytes as a' = a - out + in and b' = b - n*out + a'.
            // For example, window [1,2] with n=2 has a=3, b=4. Rolling in 3 gives a=5, b=7, the
            // same as weakSum of [2,3]. The sums are masked to 16 bits only when forming the key,
            // and the low bits agree either way.
            while (pos + blockSize <= data.length) {
                if (!rolling) {
                    int sum = weakSum(data, pos, blockSize);
                    a = sum & 0xffff;
                    b = sum >>> 16;
                    rolling = true;
                }
                // The key packs the low 16 bits of b and a in the same layout as weakSum.
                int match = findBlock(blocksByWeak.get(((b & 0xffff) << 16) | (a & 0xffff)), strong, data, pos,
                    blockSize);
                if (match >= 0) {
                    writeLiteral(out, data, literalStart, pos);
                    out.writeByte(COPY);
                    out.writeInt(match);
                    pos += blockSize;
                    literalStart = pos;
                    // After a copy, the checksum is recomputed from scratch at the new position.
                    rolling = false;
                } else {
                    // roll the checksum one byte on
                    int outByte = data[pos] & 0xff;
                    if (pos + blockSize < data.length) {
                        int inByte = data[pos + blockSize] & 0xff;
                        a = a - outByte + inByte;
                        b = b - blockSize * outByte + a;
                    }
                    pos++;
                }
            }
            // a shorter last block of the old file can still match the end of the new one
            if (pos < data.length && data.length - pos < blockSize) {
                // Only the remainder after the last window is compared. For example, 5000 bytes
                // with two copied blocks leave a 904-byte tail.
                int len = data.length - pos;
                int match = findBlock(blocksByWeak.get(weakSum(data, pos, len)), strong, data, pos, len);
                if (match >= 0) {
                    writeLiteral(out, data, literalStart, pos);
                    out.writeByte(COPY);
                    out.writeInt(match);
                    literalStart = data.length;
                }
            }
            // Bytes not covered by a copy go out as a single literal.
            writeLiteral(out, data, literalStart, data.length);
            out.writeByte(END);
        } finally {
            out.close();
        }
    }

    /**
     * Writes the new file that the delta makes of the old one.
     */
    public static void applyPatch(File basis, File delta, File output) throws IOException {
        RandomAccessFile old = new RandomAccessFile(basis, "r");
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(delta)));
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(output));
        try {
            int blockSize = BLOCK_SIZE;
            byte[] buf = new byte[blockSize];
            while (true) {
                byte command = in.readByte();
                if (command == END) {
                    break;
                } else if (command == COPY) {
                    // The offset is a long so that index times block size cannot overflow int. The
                    // old file's last block may be shorter, so the length is clipped to the file
                    // end.
                    long offset = (long) in.readInt() * blockSize;
                    old.seek(offset);
                    int len = (int) Math.min(blockSize, old.length() - offset);
                    old.readFully(buf, 0, len);
                    out.write(buf, 0, len);
                } else if (command == LITERAL) {
                    byte[] literal = new byte[in.readInt()];
                    in.readFully(literal);
                    out.write(literal);
                } else {
                    throw new IOException("Corrupt delta");
                }
            }
        } finally {
            old.close();
            in.close();
            out.close();
        }
    }

    /**
     * A weak-sum hit is confirmed by the digest. Returns the first block index whose digest
     * matches, or -1.
     */
    private static int findBlock(List<Integer> candidates, List<byte[]> strong, byte[] data, int pos, int len) {
        if (candidates == null) {
            return -1;
        }
        byte[] digest = md5(data, pos, len);
        for (int block : candidates) {
            if (Arrays.equals(strong.get(block), digest)) {
                return block;
            }
        }
        return -1;
    }

    private static void writeLiteral(DataOutputStream out, byte[] data, int from, int to) throws IOException {
        // An empty range writes nothing, so back-to-back copies carry no zero-length literals.
        if (to > from) {
            out.writeByte(LITERAL);
            out.writeInt(to - from);
            out.write(data, from, to - from);
        }
    }

    /** The rsync weak checksum of a block: the two 16-bit sums a and b in one int. */
    private static int weakSum(byte[] data, int off, int len) {
        // b lands in the high and a in the low 16 bits. For example, bytes [1,2] give a=3 and
        // b=2*1+1*2=4, so the result is 0x00040003.
        int a = 0, b = 0;
        for (int i = 0; i < len; i++) {
            a += data[off + i] & 0xff;
            b += (len - i) * (data[off + i] & 0xff);
        }
        return ((b & 0xffff) << 16) | (a & 0xffff);
    }

    private static byte[] md5(byte[] data, int off, int len) {
        Digest digest = new Digest();
        digest.update(Arrays.copyOfRange(data, off, off + len));
        return digest.digest();
    }
}
