/*
 * Stand-in for the client's native folder watcher (a Windows DLL), which cannot run here. It watches each added folder
 * and its subfolders with java.nio's WatchService and reports what happens in them through FolderWatcher.FWCallback,
 * as the native watcher did: additions, edits, removals, and renames as a RENAMED_OLD / RENAMED_NEW pair when an
 * entry leaves and another arrives in the same folder in one batch of events.
 */
package com.elrador.folderwatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class WindowsFolderWatcher {
    private static final int ADDED = FsEvent.Event.FILE_ADDED.ordinal();
    private static final int REMOVED = FsEvent.Event.FILE_REMOVED.ordinal();
    private static final int EDITED = FsEvent.Event.FILE_EDITED.ordinal();
    private static final int RENAMED_OLD = FsEvent.Event.FILE_RENAMED_OLD.ordinal();
    private static final int RENAMED_NEW = FsEvent.Event.FILE_RENAMED_NEW.ordinal();

    private static WatchService service;
    private static Thread thread;
    /** Each watched folder's root, and the id of the folder it belongs to, by the key of each folder watched. */
    private static final Map<WatchKey, Path[]> roots = new HashMap<WatchKey, Path[]>();
    private static final Map<WatchKey, Long> ids = new HashMap<WatchKey, Long>();

    public static synchronized boolean init(String logPath) {
        if (service != null) {
            return true;
        }
        try {
            service = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            return false;
        }
        thread = new Thread(WindowsFolderWatcher::run, "WindowsFolderWatcher");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public static synchronized boolean addFolder(String path, long id) {
        if (service == null) {
            return false;
        }
        Path root = Paths.get(path);
        if (!Files.isDirectory(root)) {
            return false;
        }
        return register(root, root, id);
    }

    private static synchronized boolean register(Path root, Path dir, long id) {
        try (Stream<Path> dirs = Files.walk(dir)) {
            for (Path d : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
                WatchKey key = d.register(service, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
                roots.put(key, new Path[] { root, d });
                ids.put(key, id);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized boolean removeFolder(long id) {
        boolean found = false;
        for (WatchKey key : ids.keySet().toArray(new WatchKey[0])) {
            if (ids.get(key) == id) {
                key.cancel();
                ids.remove(key);
                roots.remove(key);
                found = true;
            }
        }
        return found;
    }

    public static synchronized boolean shutdown() {
        if (service == null) {
            return true;
        }
        try {
            service.close();
        } catch (IOException e) {
            return false;
        }
        service = null;
        roots.clear();
        ids.clear();
        return true;
    }

    private static void run() {
        WatchService watching = service;
        while (true) {
            WatchKey key;
            try {
                key = watching.take();
                // let the events of one change arrive together, so that a rename shows as a pair
                Thread.sleep(50);
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            Path[] paths;
            Long id;
            synchronized (WindowsFolderWatcher.class) {
                paths = roots.get(key);
                id = ids.get(key);
            }
            List<WatchEvent<?>> events = key.pollEvents();
            key.reset();
            if (paths == null) {
                continue;
            }
            report(paths[0], paths[1], id, events);
        }
    }

    private static void report(Path root, Path dir, long id, List<WatchEvent<?>> events) {
        String removed = null;
        for (int i = 0; i < events.size(); i++) {
            WatchEvent<?> event = events.get(i);
            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                FolderWatcher.ForceScan(id);
                continue;
            }
            Path child = dir.resolve((Path) event.context());
            String relPath = root.relativize(child).toString().replace('/', File.separatorChar);
            if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                WatchEvent<?> next = i + 1 < events.size() ? events.get(i + 1) : null;
                if (next != null && next.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    removed = relPath;
                } else {
                    FolderWatcher.FWCallback(REMOVED, id, relPath, null);
                }
            } else if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                if (Files.isDirectory(child)) {
                    register(root, child, id);
                }
                if (removed != null) {
                    FolderWatcher.FWCallback(RENAMED_OLD, id, removed, null);
                    FolderWatcher.FWCallback(RENAMED_NEW, id, relPath, null);
                    removed = null;
                } else {
                    FolderWatcher.FWCallback(ADDED, id, relPath, null);
                }
            } else if (!Files.isDirectory(child)) {
                FolderWatcher.FWCallback(EDITED, id, relPath, null);
            }
        }
    }
}
