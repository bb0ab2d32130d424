package com.elrador.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream on its own thread, so that a process's output never fills its pipe.
 */
public class FullStreamReader extends Thread {
    private final InputStream in;
    private final ByteArrayOutputStream contents = new ByteArrayOutputStream();

    /**
     * Starting the thread is left to the caller. Daemon, so an unfinished read never keeps the JVM
     * from exiting.
     */
    public FullStreamReader(InputStream in) {
        this.in = in;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buf = new byte[4096];
        try {
            int read;
            while ((read = in.read(buf)) >= 0) {
                // Locked together with getStreamContents, which can read the buffer while this
                // thread still writes, after an interrupted join.
                synchronized (contents) {
                    contents.write(buf, 0, read);
                }
            }
        } catch (IOException e) {
            // the stream ended with the process
        }
    }

    /**
     * @return what was read, once the stream has ended
     */
    public String getStreamContents() {
        try {
            // If interrupted, the interrupt flag is set again and only what was read so far is
            // returned.
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (contents) {
            return contents.toString();
        }
    }
}
