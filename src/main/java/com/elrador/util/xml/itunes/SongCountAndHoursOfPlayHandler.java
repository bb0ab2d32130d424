/*
 * Scans a plist as a SAX stream and totals audio tracks, their play time and the number of
 * playlists, while building a small set of folders that hold the songs. startElement, endElement
 * and characters store each event in shared fields and call nextState, a state machine that takes
 * one step per event. Within a track dictionary it captures the Kind and Total Time values. When
 * the Location value ends and the next <key> starts, a track whose kind contains "audio" is
 * counted, its time is added and aggregateSong merges its folder into the roots. The closing
 * </plist> stops parsing by throwing FinishedProcessingException.
 */
package com.elrador.util.xml.itunes;

import com.elrador.configuration.AppSettings;
import com.elrador.util.FileUtility;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SongCountAndHoursOfPlayHandler extends DefaultHandler
{
    /**
     * Each state reacts to the event after the one that entered it; an event that matches no rule
     * leaves the state unchanged.
     */
    public enum State
    {
        START,
        FOUND_KEY,
        FOUND_KIND,
        FOUND_TRACKS,
        FOUND_TRACK_DICT,
        FOUND_TOTAL_TIME,
        FOUND_TRACK_LOCATION_KEY,
        FOUND_TOTAL_TIME_INTEGER,
        FOUND_KIND_STRING,
        FOUND_PLAYLISTS,
        FOUND_TRACK_LOCATION_VALUE,
        READING_TOTAL_TIME_VALUE,
        READING_KIND_VALUE,
        READING_TRACK_LOCATION_VALUE,
        SEARCHING_FOR_NEXT_SONG,
        SAVED_TOTAL_TIME_VALUE,
        SAVED_KIND_VALUE,
        SAVED_TRACK_LOCATION_VALUE,
        FOUND_FIRST_DICT_END,
        FOUND_TRACKS_END,
        DONE; 
    }

    public enum EventType
    {
        START_ELEMENT,
        END_ELEMENT,
        CHARACTERS;
    }

    /**
     * The last event's kind, element name and text chunk; text events leave _qName at the last
     * element seen.
     */
    private State      _currentState;
    private EventType  _eventType;
    private String     _qName;
    private String     _characters;

    /**
     * Values of the current track, cleared at the </dict> after a recorded Location; Kind and
     * Total Time count for a track only if they come before its Location.
     */
    private String _currentTotalTime;
    private String _currentKind;
    private String _currentTrackLocation;

    /**
     * Running totals read through the getters; _songRoots holds folders, not song files.
     */
    private long    _totalTracks;
    private long    _totalMillisecondsOfPlay;
    private long    _playlistCount;
    private Set<File> _songRoots;

    public SongCountAndHoursOfPlayHandler()
    {
        _currentState = State.START;
        _characters = "";
        _qName = "";
        _currentTotalTime = "";
        _currentKind = "";
        _totalTracks = 0;
        _playlistCount = 0;
        _totalMillisecondsOfPlay = 0;
        _songRoots = new HashSet<File>();
    }

    public long getSongCount()
    {
        return _totalTracks;
    }

    public float getHoursOfPlay() {
        // Converts milliseconds to hours: 5,400,000 ms / 3,600,000 = 1.5.
        return ((float) _totalMillisecondsOfPlay)/(3600*1000);
    }

    public long getPlaylistCount()
    {
        return _playlistCount;
    }

    public Set<File> getSongRoots() {
      return _songRoots;
    }

    public void endElement(String uri, String localName, String qName) throws FinishedProcessingException
    {
        _eventType = EventType.END_ELEMENT;
        _qName = qName;
        // Checked before nextState, so </plist> stops parsing whatever the current state.
        if (_qName.equals("plist") && _eventType == EventType.END_ELEMENT)
        {
            throw new FinishedProcessingException();
        }
        nextState();
    }
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws FinishedProcessingException
    {
        _eventType = EventType.START_ELEMENT;
        _qName = qName;
        nextState();
    }
    public void characters(char[] ch, int start, int length) throws FinishedProcessingException
    {
        _eventType = EventType.CHARACTERS;
        _characters = new String(ch, start, length);
        nextState();
    }

    private void nextState() throws FinishedProcessingException
    {
        switch(_currentState)
        {

            case START:
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.FOUND_KEY;
                }
                break;

            case FOUND_KEY:
                // Compares only the latest text chunk, so a key name must arrive whole in one
                // characters call. With no match the state stays FOUND_KEY, and later chunks,
                // including values, are tested until one of the four names appears.
                if (_characters.equals("Total Time"))
                {
                    _currentState = State.FOUND_TOTAL_TIME;
                }
                else if (_characters.equals("Kind"))
                {
                    _currentState = State.FOUND_KIND;
                }
                else if (_characters.equals("Playlist Items")) {
                      // Counts each Playlist Items key, then skips everything up to the closing
                      // </array> of that list.
                      _playlistCount++;
                    _currentState = State.FOUND_PLAYLISTS;
                }
                else if (_characters.equals("Location"))
                {
                    _currentState = State.FOUND_TRACK_LOCATION_KEY;
                }
                break;

            case FOUND_PLAYLISTS:
                if (_qName.equals("array") && _eventType == EventType.END_ELEMENT) {
                    _currentState = State.START;
                }
                break;


            case FOUND_KIND:
                if (_qName.equals("string") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.FOUND_KIND_STRING;
                }
                break;

            case FOUND_KIND_STRING:
                // The first chunk inside <string> starts the kind, later chunks are appended, and
                // any other event ends it.
                if (_eventType == EventType.CHARACTERS)
                {
                    _currentKind = _characters;
                    _currentState = State.READING_KIND_VALUE;
                }
                else
                {
                    _currentState =State.FOUND_KIND_STRING;
                }
                break;

            case READING_KIND_VALUE:

                if (_eventType == EventType.CHARACTERS)
                {
                    _currentKind = _currentKind + _characters;
                    _currentState = State.READING_KIND_VALUE;
                }
                else
                {
                    _currentState = State.SAVED_KIND_VALUE;
                }
                break;


            case SAVED_KIND_VALUE:

                // Keeps the kind and resumes at the next <key> start.
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.START;
                }
                break;


            case FOUND_TRACK_LOCATION_KEY:
                // Only the element name is tested, so either the <string> start or text under it
                // moves on; the event after that seeds the location.
                if (_qName.equals("string"))
                {
                    _currentState = State.FOUND_TRACK_LOCATION_VALUE;
                }
                else
                {
                    _currentState = State.FOUND_TRACK_LOCATION_KEY;
                }
                break;

            case FOUND_TRACK_LOCATION_VALUE:

                _currentTrackLocation = _characters;
                _currentState = State.READING_TRACK_LOCATION_VALUE;
                break;

            case READING_TRACK_LOCATION_VALUE:
                if (_eventType == EventType.CHARACTERS)
                {
                    _currentTrackLocation += _characters;
                }
                else
                {
                    // A location that parses as a URI becomes an absolute file path; if parsing
                    // fails and the text begins with "://", "file" is prepended and parsing is
                    // tried again. If both attempts fail, the raw text is kept as the path.
                    URI trackURI = null;
                    try // to make a URI out of the track location
                    {
                        trackURI = new URI(_currentTrackLocation);
                    }
                    catch (Exception e)
                    {
                        if (_currentTrackLocation.startsWith("://", 0))
                        {
                            try // with "://", make a URI out of "file" prepended to _currentTrackLocation
                            {
                                _currentTrackLocation = "file" + _currentTrackLocation;
                                trackURI = new URI(_currentTrackLocation);
                            }
                            catch (Exception e1)
                            {
                            }
                        }
                    }

                    if (null != trackURI)
                    {
                        _currentTrackLocation = (new File(trackURI.getPath())).getAbsolutePath();
                    }

                    _currentState = State.SAVED_TRACK_LOCATION_VALUE;
                }
                break;



            case SAVED_TRACK_LOCATION_VALUE:
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    // record it here
                    if (0 <= _currentKind.indexOf("audio")) {
                        _totalTracks++;
                        try
                        {
                            // Integer.parseInt accepts only int-range digits; an empty or
                            // oversized value prints the error and adds no time, but the track is
                            // still counted and aggregated.
                            long totalTime =  Integer.parseInt(_currentTotalTime);
                            _totalMillisecondsOfPlay += totalTime;
                        }
                        catch (NumberFormatException e)
                        {
                            System.out.println("NumberFormatException: "+e.getMessage());
                        }
                        aggregateSong(new File(_currentTrackLocation));
                    }

                    _currentState = State.SEARCHING_FOR_NEXT_SONG;
                }

                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.SEARCHING_FOR_NEXT_SONG;
                }
                break;

            case FOUND_TOTAL_TIME:

                // Waits for the <integer> start; text chunks inside it then build the time in
                // milliseconds.
                if (_qName.equals("integer") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.FOUND_TOTAL_TIME_INTEGER;
                }
                break;

            case FOUND_TOTAL_TIME_INTEGER:
                if (_eventType == EventType.CHARACTERS)
                {
                    _currentTotalTime = _characters;
                    _currentState = State.READING_TOTAL_TIME_VALUE;
                }
                else
                {
                    _currentState =State.FOUND_TOTAL_TIME_INTEGER;
                }
                break;

            case READING_TOTAL_TIME_VALUE:

                if (_eventType == EventType.CHARACTERS)
                {
                    _currentTotalTime += _characters;
                    _currentState = State.READING_TOTAL_TIME_VALUE;
                }
                else
                {
                    _currentState = State.SAVED_TOTAL_TIME_VALUE;
                }

                break;


            case SAVED_TOTAL_TIME_VALUE:

                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.START;
                }
                break;

            case SEARCHING_FOR_NEXT_SONG:

                // The track's </dict> clears its values so the next track starts empty.
                if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
                {

                    _currentTrackLocation = "";
                    _currentTotalTime = "";
                    _currentKind = "";
                    _currentState = State.FOUND_FIRST_DICT_END;
                }
                break;


            case FOUND_FIRST_DICT_END:


                if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
                {
                    // End of the selected <dict>.
                    _currentState = State.START;
                }
                else
                {
                    // Some other End of a <dict> for a song
                    // reset.
                    _currentState = State.START;
                }

                break;

            case DONE:
                throw new FinishedProcessingException();

            default:
                break;
        }
    }

    /**
     * Filesystem roots for folders that we don't want to track because we think they are likely
     * to produce bad results.
     *
     * TODO: This code assumes that the user's "home" directory is one of the disallowed roots.
     */
    private static Set<File> _cachedDisallowedRoots = null;
    /**
     * Built on first use and reused after that. It holds the root that FileUtility.getRoot gives
     * for the config directory and, when the property is set, the user.home folder.
     */
    private static Set<File> disallowedRoots()
    {
        if (null == _cachedDisallowedRoots) {
            _cachedDisallowedRoots = new HashSet<File>();

            // Here are some default values to avoid -- we should add more here.
            _cachedDisallowedRoots.add(FileUtility.getRoot(AppSettings.getConfigDirectory()));

            String home_dir = System.getProperty("user.home");
            if (null != home_dir)
            {
                _cachedDisallowedRoots.add(new File(home_dir));
            }
        }

        return _cachedDisallowedRoots;
    }

    /** Merges the song's location into the source root directories. */
    private void aggregateSong(File song) {
        File match = null;
        File root = null;

        // Roots are tried in set order. A root that already contains the song ends the method with
        // no change. The first root whose common ancestor with the song is allowed is swapped for
        // that ancestor, e.g. roots {/m/a} and song /m/b/s.mp3 become {/m} when the ancestor found
        // is /m.
        for (File songRoot : _songRoots) {
            if (FileUtility.isChild(songRoot, song)) {
                return; // Song already recorded: another song in the same directory
            } else {
                File commonAncestor = FileUtility.getCommonAncestor(songRoot, song);
                // An ancestor equal to a disallowed folder, such as the home folder, is rejected,
                // and the loop moves on to the next root.
                if (null != commonAncestor && !disallowedRoots().contains(commonAncestor)) {
                    match = songRoot;
                    root = commonAncestor;
                    break;
                }
            }
        }

        if (null != match && null != root) { // Replace old root with a more inclusive one
            _songRoots.remove(match);
            _songRoots.add(root);
        } else { // Create new root for this song
            // With no containing or mergeable root, the song's parent folder becomes a new root.
            _songRoots.add(song.getParentFile());
        }

    }
}
