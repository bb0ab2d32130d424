/*
 * Keeps the iTunes playlists and the server's copies in step through the database. exportAndDiff
 * runs on a timer that handleImporterRegistration sets up. It reads the local playlists, stores
 * them as LOCAL_CHANGED rows, compares them with the SYNCHRONIZED rows to build a Changeset, and
 * uploads it. The server's reply then writes server ids and states back to the database.
 * updateServerChanges stores playlists that changed on the server. uploadPlaylistDiff repeats the
 * diff, without checking for removals, only when a newer uploaded file has appeared. The shared
 * _changeset is built and uploaded while holding the singleton's monitor.
 */
package com.elrador.media.itunes;

import com.elrador.app.RunnableManager;
import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;
import com.elrador.util.APINotification;
import com.elrador.util.SafeRunnable;
import com.elrador.util.xml.itunes.ITunesPlaylistReader;
import com.elrador.util.xml.itunes.Playlist;
import com.elrador.util.xml.itunes.RemoteIdCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.elrador.util.JSONWriter;

public class PlaylistManager {

  /**
   * Synchronized so that two threads calling at the same time cannot each create an instance.
   */
  public static synchronized PlaylistManager getInstance() {
    if (instance == null) {
      instance = new PlaylistManager();
    }
    return instance;
  }

  /**
   * A runnableId of -1 means nothing is registered, so turning the setting on twice registers only
   * one scan, and turning it off unregisters the scan and resets the marker.
   */
  public void handleImporterRegistration() {
    if (MiscSettings.getSyncPlaylists()) {
      if (runnableId != -1) {
        return;
      }
      runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
        public void safeRun() {
          exportAndDiff();
        }
      }, SCAN_INTERVAL, false);
    } else {
      if (runnableId != -1) {
        RunnableManager.getInstance().unregisterRunnable(runnableId);
        runnableId = -1;
      }
    }
  }

  /**
   * Each change becomes a SERVER_CHANGED playlist and raises a media event; changes for which
   * findOrCreate returns null are skipped.
   */
  public void updateServerChanges(List<Map<String, Object>> changes) {
    synchronized (this) {
      for (Map<String, Object> change : changes) {
        Playlist serverPlaylist = Playlist.findOrCreate(change,
            Playlist.State.SERVER_CHANGED);
        if (serverPlaylist != null) {
          _log.info("change downloaded for " + serverPlaylist.getName());
          APINotification.getInstance().addMediaEvent(serverPlaylist.getName(), true);
          serverPlaylist.save();
        }     
      }
    }
  }

  private boolean playlistChanged() throws Exception {    
    return (ITunesPlaylistReader.getInstance().hasChanges());
  }

  /**
   * The whole pass holds the monitor, so a diff and upload cannot interleave with
   * updateServerChanges or with uploadPlaylistDiff. Any exception is logged and ends the pass; the
   * timer runs it again at the next interval.
   */
  public void exportAndDiff() {
    synchronized (this) {
      try {
        if (!playlistChanged()) return;
        ITunesPlaylistReader reader = ITunesPlaylistReader.getInstance();              
        // Clears the previous pass's LOCAL_CHANGED rows before reimporting, so rows left over from
        // earlier passes are not diffed again.
        DBServer.getInstance().executeUpdate(SQL.DELETE_PLAYLISTS_BY_STATE.getQuery(),"Could not delete unsynced playlists",Playlist.State.LOCAL_CHANGED.ordinal());
        long start = System.currentTimeMillis();
        
        ArrayList<HashMap<String, Object>> localPlaylists = reader.getPlaylists();
        
        long elapsedTimeMillis = System.currentTimeMillis()-start;  
        _log.info("elapsed time in miliseconds (parsing playlist xml): " + elapsedTimeMillis);
        // A null result from the reader skips both the diff and the upload.
        if (localPlaylists != null) {
          Thread.yield();
          for (HashMap<String, Object> hash : localPlaylists) {
            Playlist localPlaylist = Playlist.findOrCreate(hash,
                Playlist.State.LOCAL_CHANGED);
            if (localPlaylist != null) {
              localPlaylist.save();
            }
          }

          // True here, so synchronized playlists no longer present in iTunes are queued for
          // deletion.
          boolean checkForRemovedPlaylists = true;
          Thread.yield();
          diffPlaylists(checkForRemovedPlaylists);
          uploadChanges();
        }
      } catch (Exception e) {
        _log.error(
            "Exception while exporting playlists.  Disabling diffs.", e);
      }
    }
  }

  /**
   * Replaces _changeset, dropping any operations that were never uploaded. Track maps are turned
   * into server ids through the cache, which is loaded first and cleared at the end. Example:
   * synced [5,7], and local tracks resolve to 5, 7 and -1. The result is tracks [5,7], so the
   * playlist is unchanged but not fully resolved. Its local row is kept so a later diff can retry
   * the unresolved track.
   */
  protected void diffPlaylists(boolean checkForRemovedPlaylists) {
    long start = System.currentTimeMillis();  
    RemoteIdCache.getInstance().loadCache();
    
    _changeset = new Changeset();

    List<Playlist> synchronizedPlaylists = Playlist
        .getPlaylists(Playlist.State.SYNCHRONIZED);
    List<Playlist> localPlaylists = Playlist
        .getPlaylists(Playlist.State.LOCAL_CHANGED);

    for (Playlist localPlaylist : localPlaylists) {
      boolean changedPlaylist = false;
      boolean tracksFullyResolved = true;
      Playlist syncPlaylist = null;

      // With no synchronized match, a new SYNCHRONIZED playlist is built from the local name and
      // server id, with no tracks yet.
      if (!synchronizedPlaylists.contains(localPlaylist)) {
        syncPlaylist = new Playlist(localPlaylist.getName(),
            localPlaylist.getServerID(), Playlist.State.SYNCHRONIZED);
      } else {
        syncPlaylist = synchronizedPlaylists.get(synchronizedPlaylists
            .indexOf(localPlaylist));
      }

      List<Map<String, Object>> localTracks = localPlaylist.getRawTracks();
      List<Long> synchronizedTracks = syncPlaylist.getTracks();

      List<Long> tracks = new ArrayList<Long>();
      for (Map localTrack : localTracks) {
        Long id = RemoteIdCache.getInstance().getRemoteId(localTrack);
        // A negative id means the track has no server id yet; it is left out of the upload and
        // marks the playlist as incomplete.
        if (id < 0) {
          tracksFullyResolved = false;
          continue;
        } else {
          changedPlaylist = changedPlaylist || !synchronizedTracks.contains(id);
        }
        tracks.add(id);
      }

      // The count check catches removals that the containment test misses. For example, synced
      // [1,2,3] against local [1,2] passes every contains check but differs in size.
      changedPlaylist = changedPlaylist || (tracks.size() != synchronizedTracks.size());
      syncPlaylist.setTracks(tracks);
      if (changedPlaylist) {
        _changeset.update(syncPlaylist, localPlaylist);
      } else {
        if (tracksFullyResolved) {
          // Unchanged and fully resolved means the local row adds nothing, so it is removed.
          localPlaylist.delete();
        }
      }
      Thread.yield();
    }

    // A synchronized playlist with no local counterpart is queued as a delete.
    if (checkForRemovedPlaylists) {
      for (Playlist syncedPlaylist : synchronizedPlaylists) {
        if (!localPlaylists.contains(syncedPlaylist)) {
          _changeset.delete(syncedPlaylist);
        }
      }
    }
    RemoteIdCache.getInstance().killCache();
    long elapsedTimeMillis = System.currentTimeMillis()-start;  
    _log.info("elapsed time in miliseconds (diffing playlists): " + elapsedTimeMillis);  
  }
    
  /**
   * Order matters here. The latest uploaded file's remote id is read first, and the diff runs only
   * if that id grew since the last call. Any pending changeset is then uploaded. The finally block
   * stores the current id as the previous one even when the upload fails.
   */
  public void uploadPlaylistDiff(){
	  setCurrentRemoteIdOfLastFileUploaded();
	  try {
		  if (filesHaveBeenUploaded()) {
			  synchronized (this){
				  diffPlaylists(false);
			  }
		  }
		  uploadChanges();
	  } catch (RemoteServerException e) {
		  _log.error("Couldn't connect to server to upload playlist changes.");
	  } finally
	  {
		  setPreviousRemoteIdOfLastFileUploaded();
	  }
  }
  
  /**
   * Empty or null changesets are not sent. After a successful upload the reply is applied and the
   * changeset cleared. If the upload throws, the changeset stays until the next diff replaces it.
   */
  protected synchronized void uploadChanges() throws RemoteServerException {
	if (null != _changeset && _changeset.getOperations().size()>0) {
  	  applyChangesToDB(ServerAPI.getInstance().uploadPlaylistChangeset(_changeset.toParams()));
  	  _changeset = null;
  	}
  }
  
  PlaylistManager() {}

  /**
   * When no uploaded file is found, the current id keeps its earlier value.
   */
  public void setCurrentRemoteIdOfLastFileUploaded(){
	  long start = System.currentTimeMillis();
	  RemoteFile mostRecentlyUploaded = DBServer.getInstance().read(RemoteFile.class, SQL.GET_LATEST_UPLOADED_FILE.prepared(), "could not get last uploaded file");
	  if(mostRecentlyUploaded != null)
		  this._currentRemoteIdOfLastFileUploaded = mostRecentlyUploaded.getRemoteId();
	  long elapsedTimeMillis = System.currentTimeMillis()-start;  
	  _log.info("elapsed time in miliseconds (checking for new uploads): " + elapsedTimeMillis);  
  }
  
  public void setPreviousRemoteIdOfLastFileUploaded(){
	  this._previousRemoteIdOfLastFileUploaded = this._currentRemoteIdOfLastFileUploaded;
  }

  /**
   * Strictly greater, so the same latest file never triggers a second diff.
   */
  public boolean filesHaveBeenUploaded(){
	  return this._currentRemoteIdOfLastFileUploaded > this._previousRemoteIdOfLastFileUploaded;
  }

  // 1. get an array list of the playlist file, old local playlist, new server-id
  // 2. update local playlists with new server ids
  // 3. delete previous local playlists that just resulted in creation of a new playlist.
  protected void applyChangesToDB(Map<String, Object> uploadResponse) {
    // Without playlist_info in the reply, nothing is written, although the caller still clears the
    // changeset.
    Map<String, Object> createdPlaylists = (Map) uploadResponse.get("playlist_info");
    if (createdPlaylists == null) return;

    if (null != _changeset) {
      for (Hashtable operation : (ArrayList<Hashtable>) _changeset.getOperations()) {
        OperationType action = (OperationType) operation.get("operation");
        switch (action) {
        case UPDATE:
          Playlist newPlaylist = (Playlist) operation.get("new_playlist");
          Playlist oldPlaylist = (Playlist) operation.get("old_playlist");
          _log.info("Applying operation to db: update " + oldPlaylist.getName());
          // The server id is looked up by playlist name and falls back to Playlist.NO_ID when the
          // reply has no entry for that name.
          long serverID = APIHelper.getLongValue(
              (Map) createdPlaylists.get(newPlaylist.getName()), "server_id",
              Playlist.NO_ID);
          newPlaylist.setServerID(serverID);
          newPlaylist.setState(Playlist.State.SYNCHRONIZED.ordinal());
          newPlaylist.save();
          // The local row is deleted only when its raw track count equals the uploaded count,
          // meaning every track resolved. Otherwise it is kept for the next diff.
          if (oldPlaylist.getRawTracks().size() == newPlaylist.getTracks()
              .size()) {
            oldPlaylist.delete();
          }
          break;
        case DELETE:
          Playlist playlist = (Playlist) operation.get("playlist");
          _log.info("Applying operation to db: delete " + playlist.getName());
          playlist.delete();
          break;
        }
      }
    }
  }

  /**
   * Each operation is a Hashtable holding an OperationType under "operation", plus the playlists
   * it concerns.
   */
  private class Changeset {
    private ArrayList _operations;

    Changeset() {
      _operations = new ArrayList();
    }

    public void update(Playlist newSyncPlaylist, Playlist oldPlaylist) {
      PlaylistManager._log.info("creating || updating playlist: " + newSyncPlaylist.getName());
      // A playlist that is not on the server and has no tracks has nothing to create, so no
      // operation is queued.
      if (!newSyncPlaylist.onServer()
          && newSyncPlaylist.getTracks().size() == 0)
        return;
      Hashtable h = new Hashtable();
      h.put("new_playlist", newSyncPlaylist);
      h.put("old_playlist", oldPlaylist);
      h.put("operation", OperationType.UPDATE);
      _operations.add(h);
    }

    public void delete(Playlist playlist) {
      PlaylistManager._log.info("deleting playlist: " + playlist.getName());
      Hashtable h = new Hashtable();
      h.put("playlist", playlist);
      h.put("operation", OperationType.DELETE);
      _operations.add(h);  
    }

    public ArrayList getOperations() {
      return _operations;
    }

    /**
     * Builds one map per UPDATE or DELETE, with operation_type, name and server_id; updates also
     * carry the track ids. The list is returned as JSON for the upload call.
     */
    public String toParams() {
      ArrayList allPlaylists = new ArrayList();
      for (Hashtable operation : (ArrayList<Hashtable>) _changeset
          .getOperations()) {
        OperationType action = (OperationType) operation.get("operation");
        Hashtable playlistInfo = new Hashtable();
        Playlist playlist;

        switch (action) {
        case UPDATE:
          playlist = (Playlist) operation.get("new_playlist");
          playlistInfo.put("operation_type", "update");
          playlistInfo.put("name", playlist.getName());
          playlistInfo.put("tracks", playlist.getTracks());
          playlistInfo.put("server_id", playlist.getServerID());
          allPlaylists.add(playlistInfo);
          break;
        case DELETE:
          playlist = (Playlist) operation.get("playlist");
          playlistInfo.put("operation_type", "delete");
          playlistInfo.put("name", playlist.getName());
          playlistInfo.put("server_id", playlist.getServerID());
          allPlaylists.add(playlistInfo);
          break;
        }
      }
      return new JSONWriter().write(allPlaylists);
    }
  }

  // MEMBERS
  Changeset _changeset;

  private static PlaylistManager instance = null;
  private static Log _log = LogFactory.getLog(PlaylistManager.class);
  private long runnableId = -1;
  /**
   * Both ids start at 0, so the first call diffs only if an uploaded file with a remote id above 0
   * exists.
   */
  private long _currentRemoteIdOfLastFileUploaded = 0;
  private long _previousRemoteIdOfLastFileUploaded = 0;

  enum OperationType {
    ADD, UPDATE, DELETE;
  }

  /**
   * In milliseconds: 3600000 ms is one hour between scans.
   */
  private static long SCAN_INTERVAL = 3600000;
}
