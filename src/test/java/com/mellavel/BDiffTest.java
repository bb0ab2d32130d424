/*
 * Checks the BDiff signature-delta-patch cycle on 100,000 seeded random bytes with three kinds of
 * edit: one flipped bit near the start, five bytes inserted in the middle, and a shortened end
 * whose last byte is changed. roundTrip writes both versions to temp files, builds the old file's
 * signature, computes the new file's delta against it, and patches the old file. It requires an
 * exact result and a delta under a quarter of the new file's size.
 */
package com.mellavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class BDiffTest {
    /** The delta from the old file's signature, applied to the old file, gives the new file, and is small. */
    static void roundTrip(byte[] oldBytes, byte[] newBytes) throws Exception {
        File old = File.createTempFile("old", null);
        File changed = File.createTempFile("new", null);
        File signature = File.createTempFile("sig", null);
        File delta = File.createTempFile("delta", null);
        File patched = File.createTempFile("patched", null);
        Files.write(old.toPath(), oldBytes);
        Files.write(changed.toPath(), newBytes);

        BDiff.generateSignature(old, signature);
        BDiff.generateDelta(changed, signature, delta);
        BDiff.applyPatch(old, delta, patched);

        assertArrayEquals(newBytes, Files.readAllBytes(patched.toPath()));
        // With integer division, a 100,005-byte new file allows a delta of at most 25,000 bytes.
        // The message reports the actual size on failure.
        assertTrue("delta of " + delta.length() + " bytes", delta.length() < newBytes.length / 4);
    }

    @Test
    public void changesInTheHeadMiddleAndEndGoThroughASmallDelta() throws Exception {
        byte[] old = new byte[100000];
        new Random(7).nextBytes(old);

        byte[] head = old.clone();
        // XOR with 1 flips only the lowest bit of byte 3.
        head[3] ^= 1;
        roundTrip(old, head);

        byte[] middle = new byte[old.length + 5];
        // The result is the first 50,000 bytes, then "EXTRA" at offsets 50,000 to 50,004, then the
        // remaining 50,000 bytes shifted by five, for 100,005 bytes in all.
        System.arraycopy(old, 0, middle, 0, 50000);
        System.arraycopy("EXTRA".getBytes("UTF-8"), 0, middle, 50000, 5);
        System.arraycopy(old, 50000, middle, 50005, 50000);
        roundTrip(old, middle);

        // This copy is 99,990 bytes: the old prefix with the lowest bit of its last byte flipped.
        byte[] end = new byte[old.length - 10];
        System.arraycopy(old, 0, end, 0, end.length);
        end[end.length - 1] ^= 1;
        roundTrip(old, end);
    }
}
