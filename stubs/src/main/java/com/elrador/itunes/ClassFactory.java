/*
 * Stand-in for iTunes' COM class factory (iTunes and COM cannot run here). createiTunesApp() hands out one in-memory
 * iTunes that keeps the files added to its library and its user playlists for as long as the program runs. A track is
 * named after its file, without the extension. When its preferences file (iTunesPrefs.xml beside the library XML)
 * holds <key>Copy files to iTunes Media folder when adding to library</key><true/>, an added file is first copied
 * into the album's folder of its music folder.
 */
package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.ComThread;
import com4j.EventCookie;

import com.elrador.os.NativeHelper;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ClassFactory {
    private static final Library ITUNES = new Library();

    public static IiTunes createiTunesApp() {
        return ITUNES;
    }

    /** The in-memory iTunes, with its library and its playlists. */
    public static class Library extends ComObject implements IiTunes, IITSource, IITPlaylistCollection {
        final Playlist library = new Playlist(this, "Library");
        final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();

        public IITSource librarySource() {
            return this;
        }

        public IITLibraryPlaylist libraryPlaylist() {
            return library;
        }

        public synchronized IITPlaylist createPlaylist(String name) {
            Playlist playlist = new Playlist(this, name);
            playlists.put(name, playlist);
            return playlist;
        }

        public void quit() {
        }

        public IITPlaylistCollection playlists() {
            return this;
        }

        public synchronized IITPlaylist itemByName(String name) {
            return name.equals(library.name) ? library : playlists.get(name);
        }

        /** The names of the user playlists. */
        public synchronized List<String> playlistNames() {
            return new ArrayList<String>(playlists.keySet());
        }

        /** The files of the library, or of the named playlist. */
        public synchronized List<String> files(String playlistName) {
            Playlist playlist = playlistName == null ? library : playlists.get(playlistName);
            List<String> files = new ArrayList<String>();
            if (playlist != null) {
                for (Track track : playlist.tracks) {
                    files.add(track.path);
                }
            }
            return files;
        }
    }

    static class Playlist extends ComObject implements IITUserPlaylist, IITLibraryPlaylist {
        final Library owner;
        final String name;
        final List<Track> tracks = new ArrayList<Track>();

        Playlist(Library owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        public void delete() {
            synchronized (owner) {
                owner.playlists.remove(name);
            }
        }

        public IITOperationStatus addFile(String filePath) {
            synchronized (owner) {
                Track track = owner.library.find(filePath);
                if (track == null) {
                    track = new Track(owner, copiesAddedFiles() ? copyIntoMusicFolder(filePath) : filePath);
                    owner.library.tracks.add(track);
                }
                if (this != owner.library) {
                    tracks.add(track);
                }
                return new Status(track);
            }
        }

        Track find(String path) {
            for (Track track : tracks) {
                if (track.path.equals(path)) {
                    return track;
                }
            }
            return null;
        }
    }

    static class Track extends ComObject implements IITTrack {
        final Library owner;
        final String path;
        final String name;

        Track(Library owner, String path) {
            this.owner = owner;
            this.path = path;
            String fileName = new File(path.replace('\\', '/')).getName();
            String title = id3(new File(path), 3);
            this.name = title != null ? title
                : fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        }

        public void delete() {
            synchronized (owner) {
                owner.library.tracks.remove(this);
                for (Playlist playlist : owner.playlists.values()) {
                    playlist.tracks.remove(this);
                }
            }
        }
    }

    /** Whether iTunes' preferences file says to copy the files added to the library. */
    static boolean copiesAddedFiles() {
        for (File musicFolder : NativeHelper.getMusicFolder()) {
            try {
                File prefs = new File(new File(musicFolder, "iTunes"), "iTunesPrefs.xml");
                if (prefs.isFile() && Files.readString(prefs.toPath()).matches(
                        "(?s).*<key>Copy files to iTunes Media folder when adding to library</key>\\s*<true/>.*")) {
                    return true;
                }
            } catch (IOException e) {
            }
        }
        return false;
    }

    /** Copies the file into its album's folder (from its ID3v1 tag) of iTunes' music folder; the copy's path. */
    static String copyIntoMusicFolder(String filePath) {
        File root = ((ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes)).getRoot();
        File file = new File(filePath);
        String album = id3(file, 63);
        File copy = new File(new File(root, album == null || album.isEmpty() ? "Unknown Album" : album), file.getName());
        try {
            copy.getParentFile().mkdirs();
            FileUtility.copy(file, copy);
            return copy.isFile() ? copy.getPath() : filePath;
        } catch (IOException e) {
            return filePath;
        }
    }

    /** The 30-byte field at that offset of a file's ID3v1 tag (its last 128 bytes, starting "TAG"), or null. */
    static String id3(File file, int offset) {
        if (!file.isFile() || file.length() < 128) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] tag = new byte[128];
            in.seek(file.length() - 128);
            in.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
                return null;
            }
            return new String(tag, offset, 30, StandardCharsets.ISO_8859_1).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** A finished add operation. */
    static class Status extends ComObject implements IITOperationStatus, IITTrackCollection {
        final Track track;

        Status(Track track) {
            this.track = track;
        }

        public boolean inProgress() {
            return false;
        }

        public IITTrackCollection tracks() {
            return this;
        }

        public IITTrack itemByName(String name) {
            return track.name.equals(name) ? track : null;
        }
    }

    /** What every COM object answers that this stand-in has no use for. */
    abstract static class ComObject implements Com4jObject {
        public int getPtr() {
            return 0;
        }

        public long getPointer() {
            return 0;
        }

        public long getIUnknownPointer() {
            return 0;
        }

        public ComThread getComThread() {
            return null;
        }

        public void dispose() {
        }

        public <T extends Com4jObject> boolean is(Class<T> type) {
            return type.isInstance(this);
        }

        public <T extends Com4jObject> T queryInterface(Class<T> type) {
            return type.isInstance(this) ? type.cast(this) : null;
        }

        public <T> EventCookie advise(Class<T> type, T receiver) {
            return null;
        }

        public void setName(String name) {
        }
    }
}
