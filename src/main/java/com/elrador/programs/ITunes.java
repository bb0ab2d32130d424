/*
 * Treats iTunes as a music source and drives it over COM. Library statistics and scan roots come
 * from the shared playlist reader, with any failure turned into zero or an empty set. Root,
 * exclusions and blacklist are derived from the music data path, read once from the iTunes XML
 * settings. The import, playlist, quit and open-check methods each create their own COM
 * application object, poll any pending add every 250 ms until it finishes, and dispose of the COM
 * objects in finally blocks.
 */
package com.elrador.programs;

import com.elrador.WindowsAPI;
import com.elrador.configuration.ZumoDriveSongInfo;
import com.elrador.file.RemoteFile;
import com.elrador.itunes.ClassFactory;
import com.elrador.itunes.IITLibraryPlaylist;
import com.elrador.itunes.IITOperationStatus;
import com.elrador.itunes.IITTrack;
import com.elrador.itunes.IITUserPlaylist;
import com.elrador.itunes.IiTunes;
import com.elrador.os.NativeHelper;
import com.elrador.ui.iTunes.ImportHelper;
import com.elrador.ui.iTunes.ImportProgressDispatcher;
import com.elrador.ui.iTunes.PlaylistImportProgressDispatcher;
import com.elrador.util.FileUtility;
import com.elrador.util.GenericContants;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.ITunesXmlReader;

import com4j.ComException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ITunes extends MusicProgram {
    protected static I18n i18n = I18nFactory.getI18n(
            ITunes.class,"com.elrador.i18n.Messages");
    private static Log log = LogFactory.getLog(ITunes.class);
    /**
     * Number of add attempts importFileIntoITunes(String) makes before it returns null.
     */
    private static final int TOTAL_TRIES = 2;
    /**
     * Polling interval in milliseconds while waiting for an asynchronous iTunes add to finish.
     */
    private static final long ITUNES_SLEEP_TIME = 250;

    /**
     * Set on the first read of the iTunes XML that yields a path; it stays null after a parse
     * error, so the next call reads the file again.
     */
    protected File cachedITunesPath = null;
    protected IiTunes iTunes = null;

    @Override
    public boolean isInstalled() {
        return WindowsAPI.isITunesInstalled();
    }

    /**
     * @return List of actually imported file IDs, or null on cancel or failure
     */
    @SuppressWarnings("deprecation")
    public List<Long> importTracksIntoPlaylist(
            String playlistName, List<Long> fileIds,
            PlaylistImportProgressDispatcher dispatcher, ImportHelper helper) {
        // The COM objects are held in locals so the finally block can release whatever was created
        // before a failure.
        IiTunes iTunes = null;
        IITUserPlaylist playlist = null;
        try {
            iTunes = initITunesComController();
            // Any playlist with the same name is deleted and a new one is created, so each call
            // replaces the playlist's contents rather than appending to it.
            playlist = (IITUserPlaylist) iTunes.librarySource().playlists().itemByName(playlistName);
            if (playlist != null) playlist.delete();
            playlist = (IITUserPlaylist) iTunes.createPlaylist(playlistName);
            if (fileIds != null) {
                dispatcher.setPlaylistInfo(playlistName, fileIds.size());
            }
            List<Long> importedIds = new ArrayList<Long>();
            // Files with no remote record or no physical path are skipped and left out of the
            // result. Cancellation is checked per file and discards the whole result as null.
            for (Long id : fileIds) {
                RemoteFile file = RemoteFile.getByRemoteId(id);
                if (file == null || file.getPhysicalPath() == null) {
                    continue;
                }
                if (helper.isCanceled()) {
                    return null;
                }
                IITOperationStatus localFile = playlist.addFile(file.getPhysicalPath());
                // addFile works asynchronously, so this loop sleeps 250 ms and re-checks
                // inProgress. Each track therefore finishes before its id is recorded and the next
                // file is added; an interrupted sleep is ignored.
                while (true) {
                    try {
                        Thread.sleep(ITUNES_SLEEP_TIME);
                    }
                    catch (Exception e) {
                    }
                    if (!localFile.inProgress()) {
                        break;
                    }
                }
                importedIds.add(id);
                dispatcher.filesFinished(1);
            }
            return importedIds;
        }
        catch (ComException e) {
            log.error("COM Error importing into iTunes", e);
        }
        catch (Exception e) {
            log.error("Error importing into iTunes", e);
        }
        finally {
            // Runs on every exit, including the early null return on cancel.
            if (playlist != null) {
                playlist.dispose();
            }
            if (iTunes != null) {
                iTunes.dispose();
            }
        }
        // Reached only after a caught exception, so a failure returns null just as a cancel does.
        return null;
    }



    /**
     * Returns true for an empty list, when every file has been handled, or on cancel. It returns
     * false after three failed attempts, since nTotalTries goes 1, 2, 3 and the loop stops once it
     * is no longer below 3.
     */
    public boolean importFilesIntoITunes(
            ImportHelper helper, List<RemoteFile> files,
            ImportProgressDispatcher dispatcher) {

        if (files.size() == 0) {
            return true;
        }

        IiTunes iTunes = null;
        IITLibraryPlaylist lib = null;

        int nTotalTries = 0;
        boolean succeeded = false;
        // Retries resume at the file where the previous attempt stopped
        int i = 0;
        // Each attempt opens a new COM application object and library playlist, and both are
        // disposed in finally before any retry.
        do {
            try {
                iTunes = initITunesComController();
                lib = iTunes.libraryPlaylist();


                for (; i < files.size(); i++) {
                    if (helper.isCanceled()) {
                        return true;
                    }
                    // Each file is reloaded before use; a missing record or physical path is
                    // logged and skipped without ending the attempt.
                    RemoteFile file = files.get(i).reload();
                    if (file == null) {
                        log.error("skipping import due to file is null");
                        continue;
                    }
                    if (file.getPhysicalPath() == null) {
                        log.warn("skipping import" + file.getName());
                        continue;
                    }

                    // Progress is reported before the add is issued, so a file counts as finished
                    // as soon as its add starts.
                    dispatcher.filesFinished(1);
                    IITOperationStatus localFile = importFileIntoITunes(lib, file.getPhysicalPath());
                    while (true) {
                        try {
                            Thread.sleep(ITUNES_SLEEP_TIME);
                        }
                        catch (Exception e) {
                        }
                        if (!localFile.inProgress()) {
                            break;
                        }
                    }
                }
                succeeded = true;

            }
            catch (ComException e) {
                log.error("COM Error importing into iTunes", e);
            }
            catch (Exception e) {
                log.error("Error importing into iTunes", e);
            }
            finally {
                log.info("Safe releasing iTunes dispatcher");
                if (lib != null) {
                    lib.dispose();
                }
                if (iTunes != null) {
                    iTunes.dispose();
                }
            }
            // A failed attempt waits one second. If that sleep is interrupted, continue jumps to
            // the while condition, so a retry still follows while attempts remain.
            if (!succeeded) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {
                    continue;
                }
            }
        } while (!succeeded && ++nTotalTries < 3);
        return succeeded;
    }

    /**
     * Imports a bundled test song and checks musicDir for a folder named after its album. If the
     * folder exists, iTunes copies imported files (COPY) and the folder is deleted; otherwise the
     * result is NOT_COPY. The test track is then removed from the library. NOT_FOUND is returned
     * when the import gives no status, the track can't be found by name, or an error occurs before
     * the setting is decided.
     */
    public GenericContants.ITunesCopySettings detectITunesCopyFlag(File musicDir) throws InterruptedException {
        IITOperationStatus testMp3 = null;
        GenericContants.ITunesCopySettings currentPref = GenericContants.ITunesCopySettings.NOT_FOUND;
        try {
            testMp3 = importFileIntoITunes(ZumoDriveSongInfo.getTestMp3File().getAbsolutePath());
            if (testMp3 == null) {
                return currentPref;
            }
            // Gives iTunes a second to register the added track before it is looked up by name.
            Thread.sleep(1000);
            IITTrack testFile = testMp3.tracks().itemByName(ZumoDriveSongInfo.getTestMp3TrackName());
            if (testFile == null) {
                return currentPref;
            } else {
                File delete = new File(musicDir, ZumoDriveSongInfo.getTestMp3AlbumName());
                if (delete.exists()) {
                    FileUtility.delete(delete);
                    currentPref = GenericContants.ITunesCopySettings.COPY;
                } else {
                    currentPref = GenericContants.ITunesCopySettings.NOT_COPY;
                }
                testFile.delete();
            }

        }
        catch (ComException e) {
            log.error("COM Error importing into iTunes", e);
        }
        catch (Exception e) {
            log.error("Error when detecting iTunes copy settings", e);
        }
        finally {
            if (testMp3 != null) {
                testMp3.dispose();
            }
        }
        return currentPref;
    }

    /**
     * Synchronized so COM application objects are created one at a time; every caller shown here
     * disposes of the object it receives.
     */
    private synchronized IiTunes initITunesComController() {
        return ClassFactory.createiTunesApp();
    }

    private IITOperationStatus importFileIntoITunes(IITLibraryPlaylist lib, String path) {
        return lib.addFile(path);
    }

    /**
     * Connects to iTunes only to ask it to quit; any failure is logged, not thrown.
     */
    public void quit() {
        IiTunes iTunes = null;
        try {
            iTunes = initITunesComController();
            iTunes.quit();
        }
        catch (ComException e) {
            log.error("COM Error importing into iTunes", e);
        }
        catch (Exception e) {
            log.error("unexpected Exception ", e);
        }
        finally {
            if (iTunes != null) {
                iTunes.dispose();
            }
        }
    }

    /**
     * Returns true when a COM application object can be created and false when creation throws;
     * the object is released at once.
     */
    public boolean isITunesOpen() {
        IiTunes iTunes = null;
        try {
            iTunes = initITunesComController();
            return true;
        }
        catch (ComException e) {
            log.error("COM Error importing into iTunes", e);
        }
        catch (Exception e) {
            log.error("unexpected Exception ", e);
        }
        finally {
            if (iTunes != null) {
                iTunes.dispose();
            }
        }
        return false;
    }

    /**
     * Starts the executable found by the native lookup without waiting for it to exit; a null or
     * empty path is only logged.
     */
    public void openITunes() {

        String executablePath = WindowsAPI.pathToItunesExe();
        if (executablePath == null || executablePath.equals("")) {
            log.info("Couldn't find the path to itunes. Shouldn't happen");
        } else {
            try {
                NativeHelper.runCommandWithoutWait(new String[]{executablePath});
            } catch (IOException e) {
                log.error("error while opening itunes", e);
            }
        }
    }

    /**
     * Adds one file to the library and sleeps one second after every try, successful or not. With
     * TOTAL_TRIES 2, currentTry goes 1, then 2, then stops, so at most two tries are made. Returns
     * the pending status, or null if every try failed or the COM setup threw.
     */
    public IITOperationStatus importFileIntoITunes(String path) {
        IiTunes iTunes = null;
        IITLibraryPlaylist lib = null;
        try {
            iTunes = initITunesComController();
            lib = iTunes.libraryPlaylist();
            int currentTry = 1;
            IITOperationStatus testMp3 = null;
            do {
                try {
                    testMp3 = importFileIntoITunes(lib, path);
                } catch (ComException e) {
                    log.error("COM could not import test file into iTunes. Try #" + currentTry, e);
                } catch (Exception e) {
                    log.error("Could not import test file into iTunes. Try #" + currentTry, e);
                } finally {
                    Thread.sleep(1000);
                }
            } while (testMp3 == null && currentTry++ < TOTAL_TRIES);
            return testMp3;
        }
        catch (Exception e) {
            log.error("Error importing temp song into iTunes ", e);
        }
        finally {
            if (lib != null) {
                lib.dispose();
            }
            if (iTunes != null) {
                iTunes.dispose();
            }
        }
        return null;
    }


    @Override
    public String getIconPath() {
        return "wizard/media/itunes_icon_medium.png";
    }

    /**
     * Parse errors leave the path null. getBlacklist checks for that, while getRoot and
     * getExclusions then resolve their folder names as relative paths.
     */
    protected File getITunesPath() {
        if (cachedITunesPath == null) {
            try {
                cachedITunesPath = new ITunesXmlReader().getMusicDataPath();
            }
            catch (SAXException e) {
            }
            catch (ParserConfigurationException e) {
            }
        }
        return cachedITunesPath;
    }

    @Override
    public String getProgramName() {
        return i18n.tr("iTunes");
    }

    /**
     * These three statistics all come from the shared playlist reader, and any exception yields 0
     * instead of propagating.
     */
    @Override
    public float getHoursOfPlay() {
        try {
            return ITunesPlaylistReader.getInstance().getHoursOfPlay();
        }
        catch (Exception e) {
        }
        return 0;
    }

    @Override
    public long getPlaylistCount() {
        try {
            return ITunesPlaylistReader.getInstance().getPlaylistCount();
        }
        catch (Exception e) {
        }
        return 0;
    }

    @Override
    public long getSongCount() {
        try {
            return ITunesPlaylistReader.getInstance().getSongCount();
        }
        catch (Exception e) {
        }
        return 0;
    }

    @Override
    public File getRoot() {
        File root = new File(getITunesPath(), "Music");
        // Prefer the Music subfolder when it exists, otherwise use the iTunes folder itself
        if (root.exists()) {
            return root;
        } else {
            return getITunesPath();
        }
    }

    @Override
    public boolean doScan() {
        return true;
    }

    /**
     * Scan roots are the song folders found by the playlist reader; on error, an empty set means
     * nothing is scanned.
     */
    @Override
    public Set<File> getScanRoots() {
        try {
            return ITunesPlaylistReader.getInstance().getSongRoots();
        }
        catch (Exception e) {
        }
        return new HashSet<File>();
    }

    /**
     * Movies and TV Shows inside the iTunes data folder are excluded from the music scan.
     */
    @Override
    public Set<File> getExclusions() {
        Set<File> roots = new HashSet<File>();
        File iTunesPath = getITunesPath();
        roots.add(new File(iTunesPath, "Movies"));
        roots.add(new File(iTunesPath, "TV Shows"));
        return roots;
    }

    @Override
    public String getRootIconPath() {
        return "wizard/media/itunes.png";
    }


    @Override
    public Set<File> getBlacklist() {
        // Album Artwork is looked up next to the iTunes data folder, through its parent, not
        // inside it.
        Set<File> blacklist = new HashSet<File>();
        if (getITunesPath() != null) {
            blacklist.add(new File(getITunesPath().getParent(), "Album Artwork"));
        }
        return blacklist;
    }

    /**
     * Deletes the named playlist; any failure along the way is logged and not thrown.
     */
    public void safeDeletePlaylist(String playlistName) {
        IiTunes iTunes = null;
        IITUserPlaylist playlist = null;
        try {
            iTunes = initITunesComController();
            playlist = (IITUserPlaylist) iTunes.librarySource().playlists().itemByName(playlistName);
            deletePlaylist(playlist);
        }
        catch (Exception e) {
            log.error("Error importing into iTunes", e);
        }
        finally {
            if (playlist != null) {
                playlist.dispose();
            }
            if (iTunes != null) {
                iTunes.dispose();
            }
        }
    }

    /**
     * An IllegalStateException from delete is logged, and the playlist object is disposed whether
     * or not the delete succeeded.
     */
    @SuppressWarnings("deprecation")
    private void deletePlaylist(IITUserPlaylist playlist) {
        try {
          playlist.delete();
        } catch (IllegalStateException e) {
            log.error("could not delete playlist " + e);
        } finally {
            playlist.dispose();
        }
    }
}
