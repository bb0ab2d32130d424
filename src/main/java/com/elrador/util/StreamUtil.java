package com.elrador.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
    /** copies an input stream to an output stream
     * @param in the InputStream to read from
     * @param out the OutputStream to write to
     * @return the number of bytes copied
     * @throws IOException In case of an I/O problem
     */
    public static long copyStream(InputStream in, OutputStream out)
        throws IOException
    {
        // A null limit copies until end of stream.
        return copyStream(in, out, null);
    }

    /** copies an input stream to an output stream
     * @param in the InputStream to read from
     * @param out the OutputStream to write to
     * @param maxLength the maximum number of bytes to copy
     * @throws IOException In case of an I/O problem
     */
    public static long copyStream(InputStream in, OutputStream out, Long maxLength)
            throws IOException
    {
        // local variables
        byte[] buffer = new byte[4096];
        int read = 0;
        long bytesWritten = 0;

        while ( (read = in.read(buffer)) != -1 ) {
            // Trims the last chunk so at most maxLength bytes are written; e.g. limit 5000 with
            // 4096 written trims a 4096-byte read to 904.
            if (maxLength != null
                && (maxLength - bytesWritten) < read) {
                read = (int) (maxLength - bytesWritten);
            }
            if (read > 0) {
                out.write(buffer, 0, read);
                bytesWritten += read;
            } else {
                // Reached only once the limit is used up, so no further read is made.
                break;
            }
        }
        return bytesWritten;
    }       
}
