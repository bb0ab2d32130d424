/*
 * Locates the iTunes library XML under the folders returned by NativeHelper.getMusicFolder and
 * parses it with one shared SAX parser held by a lazily created single instance. getPlaylists runs
 * two parses in a fixed order: PlaylistFirstPass records each playlist's ordered track IDs, then a
 * PlaylistSecondPass built from that first pass supplies track data keyed by track ID. Both are
 * joined into _playlists only when the second parse stops by throwing FinishedProcessingException.
 * The count, hours and song-root getters treat -1 or null as "not computed yet" and fill them
 * through calculateSongCountAndHoursOfPlay. hasChanges compares the file's modification time with
 * the last time it reported.
 */
package com.elrador.util.xml.itunes;

import com.elrador.os.NativeHelper;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/*
 * Reads tracks in playlists organized by playlist into ArrayLists with data stored in HashMaps.
 */
public class ITunesPlaylistReader
{
    private Log log = LogFactory.getLog(ITunesPlaylistReader.class);
    /**
     * Shared by every parse; the methods that use it are synchronized, so only one parse runs on
     * it at a time.
     */
    private SAXParser _parser;
    private static ITunesPlaylistReader _instance;

    /**
     * Each entry is a map holding "name" and "rawTracks", where "rawTracks" is the list of
     * track-data maps in playlist order.
     */
    private ArrayList<HashMap<String, Object>> _playlists;
    /**
     * Modification time last reported by hasChanges; it starts at 0, so the first check against an
     * existing file reports a change.
     */
    private long _lastModified;

    /**
     * -1 means not computed, and it stays -1 after a failed parse, so the getter tries the parse
     * again on its next call.
     */
    private long _songCount;

    private long _playlistCount;

    private float _hoursOfPlay;

    /**
     * null means not computed; like the counters, it is set only when the handler ends the parse.
     */
    private Set<File> _songRoots;

    /**
     * Creates the instance on first use under the class lock, so concurrent first calls share one
     * parser.
     */
    public static synchronized ITunesPlaylistReader getInstance()
      throws ParserConfigurationException, SAXException
    {
        if (_instance == null)
            _instance = new ITunesPlaylistReader();

        return _instance;
    }

    private ITunesPlaylistReader()
      throws ParserConfigurationException, SAXException
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        // Turning off external entities keeps the parser from loading files or URLs named by the
        // document.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        _lastModified = 0;
        _parser = spf.newSAXParser();
        // -1 and null are sentinels that make each getter trigger the parse on first use.
        _playlistCount = -1;
        _songCount = -1;
        _hoursOfPlay = -1f;
        _songRoots = null;
        
    }


    /**
     * Re-parses the file on every call; if no library file exists, it returns whatever the last
     * successful call stored, which is null before any success.
     */
    public ArrayList<HashMap<String, Object>> getPlaylists()
        throws IOException, SAXException
	{
    	readAndParseItunesXml();
        return _playlists;
	}

    /**
     * Returns songcount - this is not the size of _playlists - that is the number of playlists
     *
     * @return songCount
     */
    public long getSongCount() {
        if (-1 == _songCount) {
            calculateSongCountAndHoursOfPlay();
        }
        // Math.max turns the -1 sentinel into 0 when the file is missing or the parse failed.
        return Math.max(0, _songCount);
    }


    public long getPlaylistCount() {
        if (-1 == _playlistCount) {
            calculateSongCountAndHoursOfPlay();
        }
        return Math.max(0, _playlistCount);
    }


    public float getHoursOfPlay() {
        // The exact float comparison works because the sentinel is assigned as the literal -1f and
        // is never computed.
        if (-1f == _hoursOfPlay) {
            calculateSongCountAndHoursOfPlay();
        }
        return Math.max(0f, _hoursOfPlay);
    }


    public Set<File> getSongRoots() {
        if (null == _songRoots) {
            calculateSongCountAndHoursOfPlay();
        }
        // A fresh empty set is returned rather than null when the roots could not be computed.
        return null == _songRoots ? new HashSet<File>() : _songRoots;
    }

    /**
     * Parses the iTunes XML to compute song count, playlist count, hours of play and song roots
     */
    public synchronized void calculateSongCountAndHoursOfPlay() {
        // Results are copied only in the FinishedProcessingException branch; a parse that reaches
        // the end normally, or fails, leaves the earlier values unchanged.
        SongCountAndHoursOfPlayHandler handler =
            new SongCountAndHoursOfPlayHandler();
        File iTunesXmlFile = getITunesXmlFile();
        if (iTunesXmlFile == null || !iTunesXmlFile.exists()) {
            return;
        }

        try {
            _parser.parse(iTunesXmlFile, handler);
        } catch(FinishedProcessingException e) {
            _songCount = handler.getSongCount();
            _hoursOfPlay = handler.getHoursOfPlay();
            _playlistCount = handler.getPlaylistCount();
            _songRoots = handler.getSongRoots();
        } catch (SAXException e) {
        	log.error("Error processing iTunes Xml", e);
        } catch (IOException e) {
        	log.error("Error processing iTunes Xml", e);
        }
    }


    /**
     * Returns true only when itunes contents has changed
     */
    public boolean hasChanges() {
        // Has a side effect: a true result stores the new time, so an immediate second call
        // returns false until the file is modified again.
        File iTunesXmlFile = getITunesXmlFile();
        if (iTunesXmlFile == null || !iTunesXmlFile.exists()) {
            return false;
        }

        if (iTunesXmlFile.lastModified() > _lastModified) {
            _lastModified = iTunesXmlFile.lastModified();
            return true;
        }
        
        return false;
    }


    private File getITunesXmlFile() {
        // For each music folder, "iTunes Music Library.xml" is tried before "iTunes Library.xml".
        // If neither exists in any folder, the last path tried is returned anyway, or null if
        // there are no folders. Callers therefore check exists().
        File[] musicFolder = NativeHelper.getMusicFolder();
        File xmlFile = null;
    	for (File mf : musicFolder) {
    		xmlFile = new File(new File(mf, "iTunes"), "iTunes Music Library.xml");
    		if(xmlFile.exists()){
    			break;
    		}
    		xmlFile = new File(new File(mf, "iTunes"), "iTunes Library.xml");
    		if(xmlFile.exists()){
    			break;
    		}
    	}
    	return xmlFile;
    }


    private synchronized void readAndParseItunesXml()
      throws SAXException, IOException
    {
    	
        File iTunesXmlFile = getITunesXmlFile();
        if (iTunesXmlFile == null || !iTunesXmlFile.exists()) {
        	return;
        }

        PlaylistFirstPass playlistFirstPass = new PlaylistFirstPass();
        PlaylistSecondPass playlistSecondPass = null;

        try {
            // The first pass reads the whole document without stopping, and the second pass is
            // built from its collected results, so the two parses must run in this order.
            _parser.parse(iTunesXmlFile, playlistFirstPass);

            playlistSecondPass = new PlaylistSecondPass(playlistFirstPass);

            _parser.parse(iTunesXmlFile, playlistSecondPass);
        } catch (FinishedProcessingException e) {
            // The outer map is a HashMap keyed by playlist ID, so _playlists comes out in hash
            // order, not document order.
            HashMap<String, Object> allPlaylistsWithOrderedTracks = playlistFirstPass.getPlaylistsWithOrderedTracks();

            HashMap<String, HashMap<String, Object>> trackInfos = (HashMap) playlistSecondPass.getTracksInAPlaylist();

            _playlists = new ArrayList<HashMap<String, Object>>();

            for (Map.Entry<String, Object> currentPlaylist : allPlaylistsWithOrderedTracks.entrySet())
            {
                HashMap<String, Object> playlistInfo = (HashMap<String, Object>) currentPlaylist.getValue();
                
                HashMap<String, Object> playlist = new HashMap<String, Object>();
                ArrayList<HashMap<String, Object>> tracks = new ArrayList<HashMap<String, Object>>(); 

                HashMap<String, Object> trackInfo;
                ArrayList<String> orderedTracks = (ArrayList<String>)playlistInfo.get("orderedTracks");
                // Track order follows the first pass's list, and a track repeated in a playlist is
                // added once per occurrence.
                for (String trackKey : orderedTracks) {
                	trackInfo = trackInfos.get(trackKey);
                	if(null != trackInfo){
                		tracks.add(trackInfo);
                	} else {
                		// Track IDs without data from the second pass are logged and dropped, so a
                		// playlist can hold fewer tracks than its ordered ID list.
                		log.error("***************Got a null value for trackInfo");
                	}
                }
                playlist.put("rawTracks", tracks);
                playlist.put("name", playlistInfo.get("name"));
                _playlists.add(playlist);
            }
        }
    }
}
