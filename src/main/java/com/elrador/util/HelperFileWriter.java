package com.elrador.util;

import com.elrador.configuration.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes small files in the configuration directory (such as the ports the servers listen on) for the helper
 * programs to read.
 */
public class HelperFileWriter {
    protected static Log log = LogFactory.getLog(HelperFileWriter.class);

    public static void register(String name, String value) {
        try {
            // Truncates any earlier content, so the file holds only the latest value.
            FileOutputStream out = new FileOutputStream(getFile(name));
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, so callers go on without the helper file.
            log.error("Could not write helper file " + name, e);
        }
    }

    public static void unregister(String name) {
        // The result of delete is ignored: a file that is already gone is not an error.
        getFile(name).delete();
    }

    private static File getFile(String name) {
        return new File(AppSettings.getConfigDirectory(), name);
    }
}
