package com.elrador.ui.iTunes;

import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.ActivityDetector;
import com.elrador.media.itunes.ItunesImportFileOp;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.programs.ITunes;
import com.elrador.programs.MediaProgram;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.util.xml.itunes.Playlist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains methods to handle the import of various aspects of a library.  Ex: files, playlist, etc.
 */
public class ImportHelper {
  /**
   * ITUNES_TIME_TO_WAIT goes to ActivityDetector; TIME_TO_SLEEP is the pause in milliseconds
   * between polls.
   */
  private static final long ITUNES_TIME_TO_WAIT = 5000;
  private static final int BATCH_SIZE = 500;
  private static final int TIME_TO_SLEEP = 5000;
  
  private static Log log = LogFactory.getLog(ImportHelper.class);
  /**
   * Set by cancel(). The import loops check it after each batch, so a batch that has started still
   * finishes.
   */
  private boolean isCanceled = false;

  /**
   * Cancels the import process.
   */
  public void cancel() {
    log.info("Canceling import process");
    isCanceled = true;
  }

  /**
   * @return true if the import has been canceled, false otherwise.
   */
  public boolean isCanceled() {
    return isCanceled;
  }

  /**
   * Imports all songs that are ready for import into iTunes, tracking progress with the ImportProgressDispatcher.
   * 
   * @param importProgressDispatcher The object that is in charge of dispatching progress to listeners.
   */
  public void importAllSongs(ImportProgressDispatcher importProgressDispatcher) {
    // Reads ready files in batches of BATCH_SIZE, using the id of the last imported file as the
    // lower bound for the next query.
    int totalImported = 0;  // Count total imports for final logging
    long id = 0;            // Use the last ROWID to use as a lower bound in the batch query
    Set<Long> ids = new HashSet<Long>();
    List<RemoteFile> lastBatchFiles = getFilesToImport(id, BATCH_SIZE);
    List<RemoteFile> filesToImport = new ArrayList<RemoteFile>();
    // The progress total is fixed once from this count and is not updated as later batches arrive.
    int numInDB = numFilesToImport(); // Num files that will be imported at the end
    importProgressDispatcher.setTotal(numInDB);

    log.info("Number of files to import: " + numInDB);

    startChunkDownload();
    boolean done = false;
    try {
      do {
        // Skip watched children that are not cached yet
        for (RemoteFile rf : lastBatchFiles) {
          // Watched children that are not cached yet are left out of this batch.
          if (!rf.isWatchedChild() || rf.isCached()) {
            filesToImport.add(rf);
          }
        }
        int nFiles = filesToImport.size();

        MediaProgram mediaProgram = MediaProgram.getInstance(MediaProgram.Type.iTunes);
        ((ITunes) mediaProgram).importFilesIntoITunes(this, filesToImport, importProgressDispatcher);

        totalImported += nFiles;
        for (RemoteFile file : filesToImport) {
          ids.add(file.getId());
        }
        if (isCanceled) { return; }

        if (nFiles > 0) {
          // The next query starts from the id of the last file imported in this batch. If nothing
          // was imported, the bound stays where it was.
          id = filesToImport.get(nFiles - 1).getId();
        }
        // Check if more files might be downloaded
        int numWaitingToImport = numFilesWaitingToImport();
        lastBatchFiles = getFilesToImport(id, BATCH_SIZE);
        // A short batch while files are still pending means the ready files have run out. Another
        // chunk download is requested, followed by a 5 s wait before querying again.
        if (lastBatchFiles.size() < BATCH_SIZE && numWaitingToImport > 0) {
          startChunkDownload();
          try {
            Thread.sleep(TIME_TO_SLEEP);
          } catch (InterruptedException e) { }
        }
        filesToImport.clear();
        // Continue while there might be more files to add, and we're not done.
        done = (numWaitingToImport <= 0 && lastBatchFiles.size() <= 0) || isCanceled;
      } while (!done);
    } finally {
      // Runs on cancel and on exceptions too, so the method returns only once iTunes stops
      // changing the imported files.
      waitUntilNoActivity(ids);
    }

    log.info("Imported a total of " + totalImported + " files");
  }

  /**
   * Imports new songs into iTunes, tracking progress with the ImportProgressDispatcher.
   * 
   * @param importProgressDispatcher The object that is in charge of dispatching progress to listeners.
   */
  public void importNewSongs(ImportProgressDispatcher importProgressDispatcher) {
    startChunkDownload();
    int totalImported = 0;  // Count total imports for final logging
    Set<Long> ids = new HashSet<Long>();
    boolean done;
    
    try {
      do {
        // Count up how many files still need to be downloaded (and may be imported later)
        int numWaiting = numFilesWaitingToImport();
        // Grab files which are ready to be imported
        List<ItunesImportFileOp> ops = ItunesImportFileOp.getOps();
        log.info("Number of files to import: " + ops.size() + ", waiting: " + numWaiting);
        
        List<RemoteFile> fileOps = new ArrayList<RemoteFile>(ops.size());
        for (ItunesImportFileOp op : ops) {
          RemoteFile f = op.getFile();
          if (f != null) {
            fileOps.add(f);
            ids.add(f.getId());
          }
        }
        totalImported += fileOps.size();
        // The total is recomputed each round as imported so far plus still waiting: 40 imported
        // and 10 waiting gives 50.
        int total = totalImported + numWaiting;
        importProgressDispatcher.setTotal(total);

        MediaProgram mediaProgram = MediaProgram.getInstance(MediaProgram.Type.iTunes);
        boolean success = ((ITunes) mediaProgram).importFilesIntoITunes(this, fileOps, importProgressDispatcher);
        // On failure or cancel the method returns before deleting the ops, so they remain for a
        // later import.
        if (!success) { return; }
        
        if (isCanceled) { return; }
        
        // Delete file ops after import
        for (ItunesImportFileOp op : ops) {
          op.delete();
        }
        
        // Decided before the wait, so the last round still sleeps whenever files were waiting.
        done = (numWaiting <= 0) || isCanceled;
        // Check if more files might be downloaded; if so, wait and start download
        if (numWaiting > 0) {
          startChunkDownload();
          try {
            Thread.sleep(TIME_TO_SLEEP);
          } catch (InterruptedException e) { }
        }
      } while (!done);
    } finally {
      waitUntilNoActivity(ids);
    }
    log.info("Imported a total of " + totalImported + " files");
  }

  public void importChangedPlaylists(PlaylistImportProgressDispatcher importProgressDispatcher) {
    handleChangedPlaylists(importProgressDispatcher, 
                           Playlist.getPlaylists(Playlist.State.SERVER_CHANGED),
                           Playlist.getPlaylists(Playlist.State.SYNCHRONIZED), 
                           Playlist.getPlaylists(Playlist.State.LOCAL_CHANGED));
  }
  
  /**
   * Handles each server-changed playlist. A deleted one is removed from iTunes along with its
   * synced and local copies. Any other one replaces its synced copy with a newly imported
   * playlist. Matching uses Playlist equality through contains/indexOf.
   */
  protected void handleChangedPlaylists(PlaylistImportProgressDispatcher importProgressDispatcher, 
                                        List<Playlist> serverChanged,
                                        List<Playlist> synced, List<Playlist> localChanged) {
    // Holds the PlaylistManager instance lock so these playlist changes do not interleave with
    // other code holding the same lock.
    synchronized (PlaylistManager.getInstance()) {
      for (Playlist sc : serverChanged) {
        if (sc.getDeleted()) {
          // Remove existing instances when deleted
          if (synced.contains(sc)) {
            Playlist s = synced.get(synced.indexOf(sc));
            ITunes it = (ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes);
            log.info("deleting synced playlist: " + s.getName());
            it.safeDeletePlaylist(s.getName());
            s.delete();
            if (localChanged.contains(sc)) {
              Playlist l = localChanged.get(localChanged.indexOf(sc));
              l.delete();
            }
          }
          sc.delete();
        } else {
          if (synced.contains(sc)) {
            // Delete the synced version, since it will be replaced.
            Playlist s = synced.get(synced.indexOf(sc));
            s.delete();
          }
          Playlist newPL = new Playlist(sc.getName(), sc.getServerID(), Playlist.State.SYNCHRONIZED);
          List<Long> tracks = sc.getTracks();
          List<Long> tracksImported = ((ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes)).importTracksIntoPlaylist(sc.getName(), 
                                                                                                                      tracks,
                                                                                                                      importProgressDispatcher,
                                                                                                                      this);
          // Stop when the import returned no result
          if (tracksImported == null) { return; }
          newPL.setTracks(tracksImported);
          newPL.save();
          // After a partial import the server-changed entry is kept, so it is handled again next
          // time. The partly filled synced playlist has already been saved.
          if (tracks.size() == tracksImported.size()) {
            sc.delete();
          }
        }
      }
    }
  }
  
  /*
   * This doesn't really import ALL. It does import all the synced playlists and 
   * server changed playlists.
   */
  protected void importAllPlaylists(PlaylistImportProgressDispatcher importProgressDispatcher) {
    List<Playlist> serverChanged = Playlist.getPlaylists(Playlist.State.SERVER_CHANGED);
    List<Playlist> synced = Playlist.getPlaylists(Playlist.State.SYNCHRONIZED);
    List<Playlist> localChanged = Playlist.getPlaylists(Playlist.State.LOCAL_CHANGED);
    
    // Same monitor as handleChangedPlaylists; Java monitors are reentrant, so the nested lock does
    // not block.
    synchronized (PlaylistManager.getInstance()) {
      for (Playlist s : synced) {
        // Nothing to do here, it'll get taken care of below
        if (serverChanged.contains(s)) {
          continue;
        }

        List<Long> trackList = s.getTracks();
        ((ITunes) MediaProgram.getInstance(MediaProgram.Type.iTunes)).importTracksIntoPlaylist(s.getName(), 
                                                                                  trackList,
                                                                                  importProgressDispatcher,
                                                                                  this);
      }
      
      handleChangedPlaylists(importProgressDispatcher, serverChanged, synced, localChanged);
    }
  }

  /**
   * Waits until an activity detector reports that the given files no longer change.
   *
   * @param ids ids of the imported files
   */
  protected void waitUntilNoActivity(Set<Long> ids) {
    // An empty set returns immediately. Otherwise it polls every TIME_TO_SLEEP, and an interrupt
    // is logged and polling continues.
    if (ids.size() > 0) {
      ActivityDetector ad = new ActivityDetector(ids, ITUNES_TIME_TO_WAIT);
      while (!ad.isListUnChanged()) {
        try {
          Thread.sleep(TIME_TO_SLEEP);
        } catch (InterruptedException e) {
          log.error("Thread interrupted while waiting for iTunes to finish reading", e);
        }
      }
    }
  }
  
	/**
	 * This method gets the number of files that are going to be imported into iTunes
	 * at the end.  At any given time there will be files that are downloaded, and files
	 * that still need time to come in.
	 * 
	 * @return number of files to import
	 */
	protected int numFilesToImport() {
    DBServer dbs = DBServer.getInstance();
    return dbs.read(Integer.class, SQL.GET_ITUNES_NUM_FILES.prepared(), "");
	}
	
	/**
	 * This method gets the number of files that are waiting to be imported into iTunes
	 * at a later time.  During the first sync at least one file is reported as waiting.
	 * 
	 * @return number of files waiting to be imported
	 */
  protected int numFilesWaitingToImport() {
    DBServer dbs = DBServer.getInstance();
    int q1 = dbs.read(Integer.class, SQL.GET_ITUNES_NUM_FILES_NOT_READY.prepared(), "");
    // During the first sync a zero count is reported as 1, which keeps the import loops polling
    // for files still to arrive.
    if (SyncInfo.getInstance().firstSync() && q1 == 0) {
      return 1;
    }
    return q1;
  }

  /**
   * This method gets the files that are ready to be imported into iTunes.
   * 
   * @param startId - lower bound on ROWID of file to be imported
   * @param maxFiles - number of files to pull from the DB at each query
   * @return list of RemoteFile objects ready to be imported.
   */
  protected List<RemoteFile> getFilesToImport(long startId, int maxFiles) {
    DBServer dbs = DBServer.getInstance();
    List<RemoteFile> lastBatchFiles = dbs.<RemoteFile> readList(RemoteFile.class,
        SQL.GET_ITUNES_FILES_READY_TO_IMPORT.prepared(), "Cannot find files to import", startId, startId, maxFiles);
    return lastBatchFiles;
  }
  
  protected static void startChunkDownload() {
    // Enable metadata chunk downloading if it is off, then force a chunk download.
    if (!MiscSettings.getDownloadMetadataChunks()) {
      MiscSettings.setDownloadMetadataChunks(true);
      MiscSettings.save();
    }
    SyncManager.getInstance().forceDownloadChunks();
  }
}
