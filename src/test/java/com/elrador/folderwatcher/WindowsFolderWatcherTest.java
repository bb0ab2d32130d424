package com.elrador.folderwatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elrador.os.NativeHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A linked folder's changes reach FolderWatcher.FWCallback through the folder-watcher stand-in. */
public class WindowsFolderWatcherTest {
    static void expect(FsEvent.Event event, String path) throws InterruptedException {
        WatcherEventInfo info = FolderWatcher.getWatcher().events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no " + event + " event", info);
        assertEquals(event, FsEvent.Event.getEvent(info.getEvent()));
        assertEquals(77L, info.getWatchedFolderInfoId());
        assertEquals(path, info.getPathFromWatchDir());
    }

    @Test
    public void createEditRenameAndDeleteAreReported() throws Exception {
        File folder = Files.createTempDirectory("linked").toFile();
        NativeHelper.initNativeWatcher();
        NativeHelper.addFolder(folder.getAbsolutePath(), 77);

        File file = new File(folder, "a.txt");
        Files.write(file.toPath(), "one".getBytes("UTF-8"));
        expect(FsEvent.Event.FILE_ADDED, "a.txt");
        while (FolderWatcher.getWatcher().events.poll(500, TimeUnit.MILLISECONDS) != null) {
            // the creation may also report the write
        }
        Files.write(file.toPath(), "two".getBytes("UTF-8"));
        expect(FsEvent.Event.FILE_EDITED, "a.txt");
        while (FolderWatcher.getWatcher().events.poll(500, TimeUnit.MILLISECONDS) != null) {
        }
        File renamed = new File(folder, "b.txt");
        assertEquals(true, file.renameTo(renamed));
        expect(FsEvent.Event.FILE_RENAMED_OLD, "a.txt");
        expect(FsEvent.Event.FILE_RENAMED_NEW, "b.txt");
        assertEquals(true, renamed.delete());
        expect(FsEvent.Event.FILE_REMOVED, "b.txt");
        NativeHelper.shutdownWatcher();
    }
}
