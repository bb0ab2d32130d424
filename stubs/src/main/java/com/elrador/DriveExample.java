/*
 * Stand-in for the virtual-drive driver's side of the drive (the CBFS driver cannot run here): it starts the
 * program with the arguments it is given, then takes a user's commands on its standard input and makes the calls
 * into FileSystemCallback that the driver makes for them, printing what comes back.
 *
 *   ls PATH | stat PATH | cat PATH [OFFSET [LENGTH]] | put LOCAL_FILE PATH | mkdir PATH | mv PATH NEW_PATH
 *   | rm PATH | df | quit
 */
package com.elrador;

import com.elrador.app.Application;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.FileSystemCallback.OP;
import com.elrador.filesystem.FsException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveExample {
    private static final int BLOCK = 64 * 1024;

    public static void main(final String[] args) throws Exception {
        Thread program = new Thread(() -> Application.main(args), "main");
        program.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                switch (w[0]) {
                    case "ls":
                        System.out.println(call(OP.LIST, w[1], null));
                        break;
                    case "stat":
                        System.out.println(call(OP.GET_ATTR, w[1], null));
                        break;
                    case "cat":
                        long offset = w.length > 2 ? Long.parseLong(w[2]) : 0;
                        int length = w.length > 3 ? Integer.parseInt(w[3]) : Integer.MAX_VALUE;
                        System.out.println(new String(read(w[1], offset, length), StandardCharsets.UTF_8));
                        break;
                    case "put":
                        System.out.println(write(w[2], Files.readAllBytes(Paths.get(w[1]))));
                        break;
                    case "mkdir":
                        System.out.println(call(OP.CREATE_DIR, w[1], null));
                        break;
                    case "mv":
                        System.out.println(call(OP.MOVE, w[1], w[2]));
                        break;
                    case "rm":
                        System.out.println(delete(w[1]));
                        break;
                    case "df":
                        System.out.println(call(OP.GET_SIZES, "/", null));
                        break;
                    case "quit":
                        Application.getInstance().shutdown();
                        return;
                    default:
                        System.out.println("commands: ls, stat, cat, put, mkdir, mv, rm, df, quit");
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    public static Map<String, Object> call(OP op, String path, Object info) {
        return FileSystemCallback.FSCallback(op.ordinal(), path, info);
    }

    /** Opens the file, reads up to length bytes from the offset, and closes it; throws if the drive says no. */
    public static byte[] read(String path, long offset, int length) throws Exception {
        Map<String, Object> opened = call(OP.OPEN, path, "0");
        if (!Integer.valueOf(200).equals(opened.get("status"))) {
            throw new Exception("open " + path + ": " + opened);
        }
        String handle = (String) opened.get("handle");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[BLOCK];
            while (out.size() < length) {
                int want = Math.min(BLOCK, length - out.size());
                Map<String, Object> read = FileSystemCallback.ReadFileData(handle, buf, want, offset + out.size());
                int got = (Integer) read.getOrDefault("bytesRead", 0);
                if (!Integer.valueOf(200).equals(read.get("status"))) {
                    throw new Exception("read " + path + ": " + read);
                }
                if (got <= 0) {
                    break;
                }
                out.write(buf, 0, got);
            }
        } finally {
            call(OP.CLOSE, path, handle);
        }
        return out.toByteArray();
    }

    /**
     * Creates the file, or opens it and cuts it to the new length, writes the bytes and closes it. As the system
     * does for a drive, a write larger than the free space the drive reports is refused with "no space".
     */
    public static Map<String, Object> write(String path, byte[] data) {
        Object kbLeft = call(OP.GET_SIZES, "/", null).get("kbLeft");
        if (kbLeft instanceof Long && data.length > (Long) kbLeft * 1024) {
            Map<String, Object> noSpace = new HashMap<String, Object>();
            noSpace.put("status", 500);
            noSpace.put("error", FsException.ErrorCode.ENOSPACE.ordinal());
            return noSpace;
        }
        Map<String, Object> opened = call(OP.CREATE_FILE, path, null);
        if (!Integer.valueOf(200).equals(opened.get("status"))) {
            return opened;
        }
        String handle = (String) opened.get("handle");
        Map<String, Object> result = opened;
        for (int off = 0; off < data.length; off += BLOCK) {
            int len = Math.min(BLOCK, data.length - off);
            byte[] block = new byte[len];
            System.arraycopy(data, off, block, 0, len);
            result = FileSystemCallback.WriteFileData(handle, block, len, off);
            if (!Integer.valueOf(200).equals(result.get("status"))) {
                break;
            }
        }
        Map<String, Object> eof = new HashMap<String, Object>();
        eof.put("handle", handle);
        eof.put("size", (long) data.length);
        call(OP.SET_EOF, path, eof);
        call(OP.CLOSE, path, handle);
        return result;
    }

    /** Asks whether the entry may go, and deletes it. */
    public static Map<String, Object> delete(String path) {
        Map<String, Object> may = call(OP.CAN_DELETE_FILE, path, null);
        if (!Boolean.TRUE.equals(may.get("can_delete"))) {
            return may;
        }
        return call(OP.DELETE_FILE, path, null);
    }

    @SuppressWarnings("unchecked")
    public static List<String> list(String path) {
        return (List<String>) call(OP.LIST, path, null).get("children");
    }
}
