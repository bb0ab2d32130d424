/*
 * Exposes a window of another stream. The first read or skip discards offset bytes of the base
 * stream. After that, reads are capped so that at most length bytes come through before end of
 * stream is reported.
 */
package com.elrador.io;

import java.io.IOException;
import java.io.InputStream;

public class PartialInputStream extends InputStream {

  private InputStream baseStream;
  private long length;
  private long offset;
  /**
   * Bytes handed out so far within the window; compared against length to find what remains.
   */
  private long bytesRead;
  /**
   * Set after the offset skip so that later calls do not skip again.
   */
  private boolean skipped;

  public PartialInputStream(InputStream baseStream, long offset, long length) {
    this.baseStream = baseStream;
    this.offset = offset;
    this.length = length;
    this.bytesRead = 0;
    this.skipped = false;
  }

  @Override
  public int read() throws IOException {
    skipToOffset();
    int bytesToRead = bytesToRead(1);
    if (bytesToRead > 0) {
      int byteRead = baseStream.read();
      if (byteRead > -1) {
        ++bytesRead;
      }
      return byteRead;
    }
    // When the window is used up, bytesToRead is -1, so the caller sees end of stream.
    return bytesToRead;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    skipToOffset();
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read(byte[] buffer, int off, int len) throws IOException {
    skipToOffset();
    int bytesToRead = bytesToRead(len);
    if (bytesToRead <= 0) {
      return bytesToRead;
    }
    int bytesRead = baseStream.read(buffer, off, bytesToRead);
    if (bytesRead > 0) {
      this.bytesRead += bytesRead;
    }
    return bytesRead;
  }

  @Override
  public long skip(long n) throws IOException {
    skipToOffset();
    long bytesSkipped = baseStream.skip(n);
    bytesRead += bytesSkipped;
    return bytesSkipped;
  }

  @Override
  public void close() throws IOException {
    baseStream.close();
  }

  /**
   * Clamps a request to what is left of the window, or returns -1 when nothing is left. For
   * example, length 10 with 7 bytes read and maxBytes 8192 gives 3.
   */
  private int bytesToRead(int maxBytes) {
    long remaining = length - bytesRead;
    if (remaining == 0) {
      return -1;
    } else {
      return (remaining > maxBytes) ? maxBytes : (int) remaining;
    }
  }

  /**
   * Runs the offset skip lazily on first access, so a stream that is built but never read leaves
   * the base stream untouched.
   */
  private void skipToOffset() throws IOException {
    if (skipped) {
      return;
    }
    baseStream.skip(offset);
    skipped = true;
  }
}
