/*
 * Static helpers for local files: listing, sizing, deleting, copying, moving, unzipping and MD5
 * digests, plus path, root and time utilities. Symlink checks, recycling, macOS tree copies and
 * root lists come from NativeHelper, so behaviour varies by platform. move first tries a rename.
 * If that fails, it falls back to copyFile or a per-child recursive move, and then removes the
 * source with delete, which recurses through deleteDir. copyFile, copyStreamToFile and unzip all
 * move bytes through copyStream, and user-facing errors are translated through i18n.
 */
package com.elrador.util;

import com.twmacinta.util.MD5InputStream;
import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class FileUtility
{
    protected static I18n i18n = I18nFactory.getI18n(FileUtility.class, "com.elrador.i18n.Messages");

    private static Log log = LogFactory.getLog(FileUtility.class);

    /**
     * Chunk size in bytes (102400) used for each read in copyStream and computeDigest.
     */
    private static int BUFFER_SIZE = 100 * 1024;

    /**
     * Returns only the immediate subdirectories. The result is null when root is null or missing,
     * and also when listFiles itself fails.
     */
    public static File[] listDirs(File root)
    {
        if (root != null && root.exists())
        {
            return root.listFiles(new FileFilter()
            {
                public boolean accept(File fname)
                {
                    return fname.isDirectory();
                }
            });
        }
        return null;
    }

    public static void reveal(RemoteFile rfile)
    {
        if (rfile == null)
            return;

        NativeHelper.revealFile(rfile);
    }

    public static void revealDrive()
    {
        if (AppSettings.getMountedDrive() != null)
            reveal(RemoteFile.getRemoteRoot());
    }

    /**
     * Sums file lengths recursively. A symlinked directory counts as 0, so links to directories
     * are never followed; if listFiles fails, that directory also counts as 0.
     */
    public static long folderSize(File dir)
    {
        long size = 0;
        if (!NativeHelper.isSymlink(dir.getAbsolutePath()))
        {
            File[] fileArray = dir.listFiles();
            if (fileArray != null)
            {
                for (File file : fileArray)
                {
                    if (file.isDirectory())
                        size += folderSize(file);
                    else
                        size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Walks up child's parents and compares each with parent using File.equals, which compares
     * abstract paths without resolving them, so a relative and an absolute form of one folder do
     * not match. A file counts as a child of itself.
     */
    public static boolean isChild(File parent, File child)
    {
        while (child != null)
        {
            if (child.equals(parent))
            {
                return true;
            }
            child = child.getParentFile();
        }
        return false;
    }

    public static boolean delete(File file)
    {
        return delete(file, false);
    }

    /**
     * With reserved set, files and directories go to the recycle bin through NativeHelper instead
     * of being removed. A symlink is removed as a link, so its target stays. A path that does not
     * exist counts as success.
     */
    public static boolean delete(File file, boolean reserved)
    {
        boolean ret = true;
        if (NativeHelper.isSymlink(file.getPath()))
        {
            try
            {
                NativeHelper.deleteSymlink(file.getPath());
            }
            catch (IOException e)
            {
                ret = false;
            }
        }
        else if (file.isDirectory())
            ret = FileUtility.deleteDir(file, reserved);
        else
        {
            if (file.exists())
            {
                if (reserved)
                {
                    ret = NativeHelper.recycle(file);

                }
                else
                {
                    ret = file.delete();
                }
            }
            else
                ret = true;
        }

        if (ret == false)
        {
            // The fresh exception records the caller's stack in the log entry.
            log.error("Local file delete failed for " + file, new Exception());
        }

        return ret;
    }

    /**
     * Recycling moves the whole directory in one call. Otherwise each child is deleted with
     * reserved false, and the first failure stops the walk, leaving the remaining children and the
     * directory in place.
     */
    protected static boolean deleteDir(File file, boolean reserved)
    {
        if (reserved)
        {
            return NativeHelper.recycle(file);
        }

        File[] list = file.listFiles();
        if (list != null)
        {
            for (File f : list)
            {
                if (!delete(f))
                {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * A src that is neither a directory nor a file, such as a missing path, is ignored without
     * error.
     */
    public static void copy(File src, File dst) throws IOException
    {
        if (NativeHelper.isSymlink(src.getPath()))
        {
            throw new IOException(i18n.tr("Cannot complete copy.  Cannot copy symlinks."));
        }

        if (src.isDirectory())
        {
            copyFiles(src, dst);
        }
        else if (src.isFile())
        {
            copyFile(src, dst);
        }
    }

    /**
     * On macOS the whole tree is copied natively and the code below is skipped. Elsewhere, a plain
     * file at dst is replaced by a directory, and a null listing is treated as empty.
     */
    protected static void copyFiles(File src, File dst) throws IOException
    {
        if (Platform.isMacOS())
        {
            NativeHelper.copyFiles(src, dst);
            return;
        }

        if (dst.exists() && !dst.isDirectory())
            dst.delete();

        if (!dst.exists())
            dst.mkdirs();

        File[] children = src.listFiles();
        if (children == null)
            children = new File[] {};
        for (int i = 0; i < children.length; i++)
        {
            File child = children[i];
            if (child.getName().equals(".") || child.getName().equals(".."))
            {
                continue;
            }
            File dstChild = new File(dst, child.getName());
            if (child.isDirectory())
            {
                copyFiles(child, dstChild);
            }
            else
            {
                // A directory standing where a file is expected is deleted first; File.delete only
                // removes an empty directory, so with a non-empty one the copy below throws.
                if (dstChild.exists() && !dstChild.isFile())
                    dstChild.delete();
                copyFile(child, dstChild);
            }
        }
    }

    /**
     * A missing src returns without copying or error. An existing dst is overwritten.
     */
    protected static void copyFile(File src, File dst) throws IOException
    {
        FileInputStream from = null;
        FileOutputStream to = null;
        if (!src.exists())
            return;
        try
        {
            from = new FileInputStream(src);
            to = new FileOutputStream(dst);
            copyStream(from, to);

            // The timestamp is set only after the content is written, because writing updates
            // dst's modified time; a negative source time is replaced with the current time.
            long modifiedTime = src.lastModified();
            if (modifiedTime < 0)
            {
                modifiedTime = System.currentTimeMillis();
            }
            dst.setLastModified(modifiedTime);
        }
        finally
        {
            if (from != null)
                from.close();
            if (to != null)
                to.close();
        }
    }

    public static void copyStreamToFile(InputStream in, long offset, long size, File outFile)
            throws IOException
    {
        copyStreamToFile(in, offset, size, outFile, true);
    }

    /**
     * With closeInputStream false, the caller still owns in and can keep reading it after the
     * copy. outFile is created or truncated, and it is closed even when the copy fails.
     */
    public static void copyStreamToFile(InputStream in, long offset, long size, File outFile,
            boolean closeInputStream) throws IOException
    {
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(outFile);
            copyStream(in, offset, size, out);
        }
        finally
        {
            if (in != null && closeInputStream)
                in.close();
            if (out != null)
                out.close();
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        copyStream(in, 0, -1, out);
    }

    /**
     * Skips offset bytes, then copies in chunks of at most BUFFER_SIZE. A size of -1 copies to end
     * of stream; otherwise each read is capped at the bytes left. Example: size 256000 reads
     * 102400, 102400, then 51200 bytes, and the following read asks for 0 bytes, gets 0 and ends
     * the loop.
     */
    public static void copyStream(InputStream in, long offset, long size, OutputStream out)
            throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        int lenRead = 0;
        in.skip(offset);

        boolean useSize = (size != -1);
        while (lenRead != -1 || (useSize && size > 0))
        {
            long bufferLen = buffer.length;
            if (useSize && bufferLen > size)
            {
                bufferLen = size;
            }

            lenRead = in.read(buffer, 0, (int) bufferLen);
            // A result of 0 or -1 ends the copy, and this is also how a sized copy stops once size
            // reaches 0.
            if (lenRead <= 0)
                break;
            out.write(buffer, 0, lenRead);

            if (useSize)
            {
                size = size - lenRead;
            }
        }
    }

    /**
     * Moves with ignoreFailure true, so a source left behind by the final delete still returns
     * true; only copy or child-move errors give false, and they are logged.
     */
    public static boolean moveNoThrow(File src, File dst)
    {
        try
        {
            move(src, dst, true);
            return true;
        }
        catch (IOException e)
        {
            log.error("error moving " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
            return false;
        }
    }

    public static void move(File src, File dst) throws IOException
    {
        move(src, dst, false);
    }

    public static void move(File src, File dst, boolean ignoreFailure) throws IOException
    {
        // A successful rename finishes the move. renameTo can fail, for example across file
        // systems, and the copy path below then takes over.
        if (src.renameTo(dst))
            return;

        if (NativeHelper.isSymlink(src.getPath()))
        {
            throw new IOException(i18n.tr("Cannot complete move.  Symlinks cannot be moved."));
        }

        // A non-directory is copied; if src is missing, copyFile copies nothing and the delete
        // below still succeeds.
        if (!src.isDirectory())
        {
            copyFile(src, dst);
        }
        else
        {
            dst.mkdirs();
            File[] children = src.listFiles();
            if (children == null)
                children = new File[] {};

            // detect whether or not there has been any forward progress
            while (true)
            {
                // Each pass moves every listed child and then lists src again. The loop ends once
                // the listing is empty and throws if a pass leaves the count unchanged.
                int oldCount = children.length;
                if (oldCount == 0)
                {
                    break;
                }

                for (File child : children)
                {
                    File dstChild = new File(dst, child.getName());
                    // Child moves use ignoreFailure false, so a child whose source cannot be
                    // deleted throws at once, even when the outer call passed true.
                    move(child, dstChild);
                }
                children = src.listFiles();
                if (children == null)
                    children = new File[] {};

                int newCount = children.length;
                if (oldCount == newCount)
                {
                    throw new IOException(i18n
                            .tr("Cannot complete move.  Please close all programs."));
                }
            }
        }
        // ignoreFailure only suppresses a failed delete of the source at this step; the content is
        // already at dst either way.
        if (!FileUtility.delete(src) && !ignoreFailure)
            throw new IOException(i18n.tr(
                    "Cannot complete move because {0} is currently open.  Please close all programs.",
                    src.getName()));
    }

    /**
     * Directories and missing paths give the empty string.
     */
    public static String getExtension(File file)
    {
        if (file.isFile())
            return getExtension(file.getName());
        return "";
    }

    /**
     * Returns the lowercased text after the last dot, so Report.TAR.GZ gives gz, .bashrc gives
     * bashrc and a name without a dot gives "". Locale.ENGLISH keeps the lowercasing free of
     * locale-specific rules such as the Turkish dotted i.
     */
    public static String getExtension(String fileName)
    {
        String ext = "";
        int i = fileName.lastIndexOf(".");

        if (i != -1)
            ext = fileName.substring(i + 1).toLowerCase(Locale.ENGLISH);

        return ext;
    }

    /**
     * Both conversions shift by the same millisecond offset from timeDiff, so each one exactly
     * undoes the other.
     */
    public static long windowsTimeToUnixTime(long wTime)
    {
        return wTime - timeDiff();
    }

    public static long unixTimeToWindowsTime(long unixTime)
    {
        return unixTime + timeDiff();
    }

    /**
     * clear() drops the current-time fields, so each UTC instant depends only on the year, month
     * and day set here, and the result is their gap in milliseconds.
     */
    private static long timeDiff()
    {
        Calendar windowsTime = Calendar.getInstance();
        windowsTime.clear();
        windowsTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        windowsTime.set(1601, 1, 1);
        Calendar unixTime = Calendar.getInstance();
        unixTime.clear();
        unixTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        unixTime.set(1970, 1, 1);

        return unixTime.getTimeInMillis() - windowsTime.getTimeInMillis();
    }

    /**
     * Picks the longest matching root from NativeHelper's list, so a nested mount wins over the
     * drive containing it. With no match, the method climbs to the top parent of file's path,
     * which for a relative path is its first segment.
     */
    public static File getRoot(File file)
    {
        return getRoot(file, NativeHelper.getAllRoots());
    }

    private static File getRoot(File file, List<File> allRoots)
    {
        if (file == null)
            return null;
        File root = null;
        int maxLength = 0;
        for (File f : allRoots)
        {
            String path = f.getAbsolutePath();
            if (isChild(f, file) && path.length() > maxLength)
            {
                maxLength = path.length();
                root = f;
            }
        }
        if (root == null)
        {
            File rootDir = file;
            while (rootDir.getParentFile() != null)
            {
                rootDir = rootDir.getParentFile();
            }
            root = rootDir;
        }
        return root;
    }

    /**
     * The roots are fetched once for both lookups; both files must be non-null, because getRoot
     * returns null for a null file and equals is then called on it.
     */
    public static boolean sameRoot(File file1, File file2)
    {
        List<File> allRoots = NativeHelper.getAllRoots();
        return (getRoot(file1, allRoots).equals(getRoot(file2, allRoots)));
    }

    /**
     * Returns null when the roots differ. Otherwise the deeper file is lifted to the other's
     * depth, then both climb together until they are equal. Example: /a/b/c (depth 3) and /a/d
     * (depth 2); /a/b/c becomes /a/b, and /a/b and /a/d then both climb to /a.
     */
    public static File getCommonAncestor(File file1, File file2)
    {
        if (!sameRoot(file1, file2))
            return null;

        int depth1 = fileDepth(file1);
        int depth2 = fileDepth(file2);

        if (depth1 > depth2)
        {
            do
            {
                file1 = file1.getParentFile();
            } while (fileDepth(file1) > depth2);
        }
        else
        {
            if (depth2 > depth1)
            {
                do
                {
                    file2 = file2.getParentFile();
                } while (fileDepth(file2) > depth1);
            }
        }

        while (!file1.equals(file2))
        {
            file1 = file1.getParentFile();
            file2 = file2.getParentFile();
        }
        return file1;
    }

    /**
     * Counts the parent steps to the top of the path: / is 0, /a is 1, /a/b is 2, and a single
     * relative name is 0.
     */
    public static int fileDepth(File file)
    {
        int depth = 0;
        while (file != null)
        {
            file = file.getParentFile();
            if (file != null)
                depth++;
        }
        return depth;
    }

    /**
     * Only on Windows are backslashes replaced with forward slashes; null is returned unchanged.
     */
    public static String getCleanPath(String path)
    {
        if (path != null && Platform.isWindows())
        {
            return path.replace('\\', '/');
        }
        return path;
    }

    /**
     * Extracts every entry under unzipTo, creating missing folders. It returns false if an entry
     * was skipped or an error occurred, and files already written stay in place.
     */
    public static boolean unzip(File zipFilePath, File unzipTo)
    {
        unzipTo.mkdirs();

        boolean success = true;
        ZipFile zipFile = null;
        try
        {
            zipFile = new ZipFile(zipFilePath);
            Enumeration entries = zipFile.entries();
            ZipEntry entry = null;
            while (entries.hasMoreElements())
            {
                entry = (ZipEntry) entries.nextElement();

                // The stream is opened before the checks, so each branch that skips copying closes
                // it itself.
                BufferedInputStream in = new BufferedInputStream(zipFile.getInputStream(entry));

                File newFile = new File(unzipTo, entry.getName());
                // skip entries that would be written outside the target folder
                if (!isChild(unzipTo.getCanonicalFile(), newFile.getCanonicalFile()))
                {
                    in.close();
                    log.error("Skipping zip entry outside target folder: " + entry.getName());
                    success = false;
                    continue;
                }
                if (entry.isDirectory())
                {
                    in.close();
                    newFile.mkdirs();
                    continue;
                }
                // Files can be listed without entries for their folders, so each file's parent
                // folders are created here.
                newFile.getParentFile().mkdirs();

                copyStreamToFile(in, 0, -1, newFile, true);
            }
        }
        catch (IOException e)
        {
            log.error("error reading zip file", e);
            success = false;
        }
        catch (Exception e)
        {
            success = false;
            log.error("Error reading zip file " + e);
        }
        finally
        {
            if (zipFile != null)
            {
                try
                {
                    zipFile.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return success;
    }

    /**
     * Returns null when the file cannot be opened; the InputStream overload then takes ownership
     * of the stream.
     */
    public static String computeDigest(File file)
    {
        InputStream is;
        try
        {
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
        return computeDigest(is);

    }

    /**
     * MD5InputStream updates the digest as it reads, so draining the stream to its end is enough
     * to get the hex result. Any failure returns null, and the wrapper is closed on every path
     * once created.
     */
    public static String computeDigest(InputStream is)
    {
        MD5InputStream md5in = null;
        try
        {
            byte[] buffer = new byte[BUFFER_SIZE];

            md5in = new MD5InputStream(is);
            while (md5in.read(buffer) != -1)
            {
            }
            return md5in.getMD5().asHex();
        }
        catch (Exception e)
        {
            log.error("Failed to compute digest. ", e);
            return null;
        }
        finally
        {
            if (md5in != null)
            {
                try
                {
                    md5in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    // mac trash dir for root folder
    public static File MAC_TRASH = new File(new File("/"), ".trashes");
}
