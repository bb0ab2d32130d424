/*
 * Supplies an HTTP multipart body from a local file or, when none is given, from a read stream on
 * the remote file, optionally limited to a byte range. writeTo copies the content to the request
 * in buffered chunks. Before each chunk it requests bandwidth from the throttle, and after writing
 * it reports the running total to the dispatcher against the caller-set total size. If transfers
 * are paused or finished, or this file should stop, it aborts the file's active request and
 * throws.
 */
package com.elrador.io;

import com.elrador.exceptions.OperationCanceledException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class RemoteFileBody extends AbstractContentBody {
  private ProgressDispatcher dispatcher;
  private RemoteFile rFile;
  private File lFile;
  private long offset;
  private long length;
  private long totalSize;
  private boolean verboseDispatch;

  public RemoteFileBody(ProgressDispatcher dispatcher, RemoteFile file, long offset, long length) {
    super("application/octet-stream");
    this.dispatcher = dispatcher;
    this.rFile = file;
    this.offset = offset;
    this.length = length;
  }

  public RemoteFileBody(ProgressDispatcher dispatcher, RemoteFile file, File lFile) {
    // Length 0 means the whole file is sent, because only a positive length selects a range.
    this(dispatcher, file, 0, 0);
    this.lFile = lFile;
  }

  public RemoteFileBody(ProgressDispatcher dispatcher, RemoteFile file, File lFile, long offset, long length) {
    this(dispatcher, file, offset, length);
    this.lFile = lFile;
  }

  public void setVerboseDispatch(boolean verbose) {
    this.verboseDispatch = verbose;
  }

  public InputStream getContent() throws IOException, IllegalStateException {
    InputStream inputStream;
    if (lFile != null) {
      inputStream = new FileInputStream(lFile);
    } else {
      inputStream = new StreamingRandomAccessFile(rFile, "r", true);
    }
    // Offset alone has no effect; with length 0 the stream starts at byte 0.
    if (length > 0) {
      return new PartialInputStream(inputStream, offset, length);
    } else {
      return inputStream;
    }
  }

  /**
   * An explicit range wins, then the local file's size, then the remote file's local size, else 0.
   */
  public long getContentLength() {
    if (length > 0) {
      return length;
    } else if (lFile != null) {
      return lFile.length();
    } else if (rFile != null) {
      return rFile.getLocalSize();
    } else {
      return 0;
    }
  }

  /**
   * If left at 0, the base ProgressDispatcher drops every progress report, since it ignores a zero
   * total.
   */
  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  /**
   * This method returns the total size of this uploaded data (across multiple requests).
   */
  public long getTotalSize() {
    return totalSize;
  }

  public void writeTo(OutputStream out) throws IOException {
    if (verboseDispatch && dispatcher != null) {
      // report the file and a zero progress before any data is written
      dispatcher.setCurrentFile(rFile);
      dispatcher.dispatchProgress(0, getTotalSize());
    }
    InputStream in = getContent();
    byte[] buffer = new byte[ServerAPI.BUFFER_SIZE];
    int size;
    long total = 0;
    try {
      // The loop ends when read returns 0 or -1. The cancel check runs after a chunk is read but
      // before it is written.
      while ((size = in.read(buffer)) > 0) {
        if (rFile != null && (SyncManager.getInstance().isTransferPausedOrFinished() || SyncManager.getInstance().shouldStopOperation(rFile))) {
          HttpRequestBase getMethod = ServerAPI.getInstance().getActiveMethods().get(rFile);
          if (getMethod != null) {
            getMethod.abort();
          }
          throw new OperationCanceledException("Upload was paused or cancelled.");
        }

        ThrottleManager.requestBandwidth(size, false);
        out.write(buffer, 0, size);
        total += size;
        if (dispatcher != null) {
          dispatcher.dispatchProgress(total, getTotalSize());
        }
      }
    } finally {
      // Runs even when the cancel exception is thrown, so the file stream is always released.
      if (in != null) {
        in.close();
      }
    }
  }

  @Override
  public String getFilename() {
    return rFile.getName();
  }

  @Override
  public String getCharset() {
    return null;
  }

  @Override
  public String getTransferEncoding() {
    return "identity";
  }

}
