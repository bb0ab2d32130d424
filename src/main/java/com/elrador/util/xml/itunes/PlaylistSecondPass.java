/*
 * Walks a plist as a SAX stream and, for each track dictionary, collects its ID, Size and Location
 * text so that tracks listed by a PlaylistFirstPass get a name and size record. Each of
 * startElement, endElement and characters stores the event kind, element name or text chunk in
 * shared fields and then calls nextState, which moves one step through State per event. Character
 * events leave _qName at the last element seen, so checks on _qName alone also match text inside
 * that element. The first pass must already hold its results before parsing starts. A
 * FinishedProcessingException, thrown from DONE or from endDocument, ends the walk.
 */
package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PlaylistSecondPass extends DefaultHandler
{
    /**
     * Each state reacts to the event after the one that entered it, so a state often consumes one
     * event before the next check begins.
     */
    public enum State
    {
        START,
        FOUND_KEY,
        FOUND_TRACKS_KEY,
        FOUND_TRACK_ID,
        FOUND_TRACK_VALUE,
        READING_TRACK_VALUE,
        SAVED_TRACK_ID,
        FOUND_TRACK_SIZE_KEY,
        FOUND_TRACK_SIZE_VALUE,
        SAVED_TRACK_SIZE_VALUE,
        FOUND_TRACK_LOCATION_KEY,
        FOUND_TRACK_LOCATION_VALUE,
        READING_TRACK_SIZE_VALUE,
        SAVED_TRACK_LOCATION_VALUE,
        FOUND_TRACK_DICT_END,
        READING_TRACK_ID,
        READING_TRACK_LOCATION_VALUE,
        READING_KEY_VALUE,
        SAVED_KEY_VALUE,
        DONE;
    }

    public enum EventType
    {
        START_ELEMENT,
        END_ELEMENT,
        CHARACTERS;
    }

    /**
     * The last event's kind, element name and text chunk; _qName and _characters keep their old
     * values across events of the other kinds.
     */
    private State      _currentState;
    private EventType  _eventType;
    private String     _qName;
    private String     _characters;

    /**
     * Text of the current track gathered so far. ID and size are copied into the result when a
     * Location value ends; the size is cleared then, while the ID is kept until the next one is
     * read.
     */
    private String _currentTrackID;
    private String _currentTrackSize;
    private String _currentTrackLocation;
    private String _currentKeyValue;

    /**
     * Track ID mapped to a map holding "name" (the file name from Location) and "size" (the Size
     * text); only substituteTrackNameAndSizeForID adds to it.
     */
    private HashMap<String, Object> _tracksInPlaylistsWithInfo;

    PlaylistFirstPass _firstPass;

    public PlaylistSecondPass(PlaylistFirstPass firstPassResults)
    {
        // We expect firstPassResults to be populated.
        _firstPass  = firstPassResults;
        _currentState = State.START;
        _characters = "";
        _qName = "";
        _currentTrackID = "";
        _currentTrackSize = "";
        _currentTrackLocation = "";
        _currentKeyValue = "";

        _tracksInPlaylistsWithInfo = new HashMap<String, Object>();
    }

    /**
     * Returns the map itself rather than a copy; it is complete only once parsing has stopped.
     */
    public HashMap<String, Object> getTracksInAPlaylist()
    {
        return _tracksInPlaylistsWithInfo;
    }

    /**
     * Records only IDs contained in the first pass's getAllTracksInPlaylists(); a repeated ID
     * replaces its earlier record. Example: ID "42", name "a.mp3" and size "4096" store 42 ->
     * {name=a.mp3, size=4096}.
     */
    public void substituteTrackNameAndSizeForID(String trackID,
                            String trackName,
                            String trackSize)
    {
        if (_firstPass.getAllTracksInPlaylists().contains(trackID))
        {
            Map<String, Object> trackInfo = new HashMap<String, Object>();
            trackInfo.put("name", trackName);
            trackInfo.put("size", trackSize);
            _tracksInPlaylistsWithInfo.put(trackID, trackInfo);
        }

    }

    private void nextState() throws FinishedProcessingException
    {
        switch(_currentState)
        {

            case START:

                // Only the opening of a key element starts a match; every other event is skipped
                // here.
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.FOUND_KEY;
                }
                break;

            case FOUND_KEY:

                // Whatever event follows the <key> start seeds the key with the latest chunk, and
                // further chunks are appended, so key text split across several characters calls
                // is rebuilt.
                _currentKeyValue = _characters;
                _currentState = State.READING_KEY_VALUE;
                break;

            case READING_KEY_VALUE:

                if (_eventType == EventType.CHARACTERS)
                {
                    _currentKeyValue += _characters;
                    _currentState = State.READING_KEY_VALUE;
                }
                else
                {
                    // The first non-text event, normally </key>, ends the key and is consumed
                    // here, so the key is judged on the event after it.
                    _currentState = State.SAVED_KEY_VALUE;
                }
                break;

            case SAVED_KEY_VALUE:
                // Matching is exact and only Tracks, Location and Size lead anywhere; any other
                // key returns to START and its value is ignored.
                if (_currentKeyValue.equals("Tracks"))
                {
                    _currentState = State.FOUND_TRACKS_KEY;
                }
                else if (_currentKeyValue.equals("Location"))
                {
                    _currentState = State.FOUND_TRACK_LOCATION_KEY;
                }
                else if (_currentKeyValue.equals("Size"))
                {
                    _currentState = State.FOUND_TRACK_SIZE_KEY;
                }
                else
                {
                    _currentState = State.START;
                }
                break;

            case FOUND_TRACKS_KEY:

                // After the Tracks key, the next <key> start is taken as the key holding a track's
                // ID.
                if (_qName.equals("key") && _eventType == EventType.START_ELEMENT)
                {
                    _currentState = State.FOUND_TRACK_ID;
                }
                else
                {
                    _currentState = State.FOUND_TRACKS_KEY;
                }
                break;


            case FOUND_TRACK_ID:

                _currentTrackID = _characters;
                _currentState = State.READING_TRACK_ID;
                break;

            case READING_TRACK_ID:
                if (_eventType == EventType.CHARACTERS)
                {
                    _currentTrackID += _characters;
                }
                else
                {
                    _currentState = State.START;
                }
                break;

            case FOUND_TRACK_SIZE_KEY:

                // Only the element name is tested, so either the <integer> start or text under it
                // moves on; the event after that seeds the size, and chunks are appended until
                // another event returns to START.
                if (_qName.equals("integer"))
                {
                    _currentState = State.FOUND_TRACK_SIZE_VALUE;
                }
                else
                {
                    _currentState = State.FOUND_TRACK_SIZE_KEY;
                }
                break;

            case FOUND_TRACK_SIZE_VALUE:
                
                _currentTrackSize = _characters;
                _currentState = State.READING_TRACK_SIZE_VALUE;
                break;

            case READING_TRACK_SIZE_VALUE:
                if (_eventType == EventType.CHARACTERS)
                {
                    _currentTrackSize += _characters;
                }
                else
                {
                    _currentState = State.START;
                }
                break;


            case FOUND_TRACK_LOCATION_KEY:
                
                // A text chunk under <string> is taken at once as the start of the location; a
                // start or end event for string instead waits one more event for the text.
                if (_qName.equals("string") && _eventType == EventType.CHARACTERS)
                {
                    _currentTrackLocation = _characters;
                    _currentState = State.READING_TRACK_LOCATION_VALUE;
                }
                else if (_qName.equals("string"))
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
                        String trackFileName = (new File(trackURI.getPath())).getName();
                        substituteTrackNameAndSizeForID(new String(_currentTrackID), 
                                                        trackFileName,
                                                        new String(_currentTrackSize));
                    }
                    // Cleared so that a later track without a Size key does not get this size; the
                    // ID is not cleared.
                    _currentTrackSize = "";

                    _currentState = State.SAVED_TRACK_LOCATION_VALUE;
                }
                break;

            case SAVED_TRACK_LOCATION_VALUE:
                // After the value, events are skipped until a </dict>, which is taken as the end
                // of this track's dictionary.
                if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
                {
                    _currentState = State.FOUND_TRACK_DICT_END;
                }
                else
                {
                    _currentState = State.SAVED_TRACK_LOCATION_VALUE;
                }
                break;


            case FOUND_TRACK_DICT_END:

                if (_qName.equals("dict") && _eventType == EventType.END_ELEMENT)
                {
                    // this dict is the only <dict> inside the <dict> block
                    // for a single track, so we are done this pair of <dict>s
                    _currentState = State.DONE;
                }
                else
                {
                    // there is at least one other key/value pair inside
                    // the current <dict> </dict> pair for this track.
                    // Therefore, we record the following key/value now
                    // (by resetting back to the point where once we detect
                    // the key has been found, the next value will be recorded).
                    _currentState = State.FOUND_TRACK_ID;
                }
                break;

            case DONE:
                // Any event that reaches DONE stops parsing.
                throw new FinishedProcessingException();

            default:
                break;
        }
    }

    public void endElement(String uri, String localName, String qName) throws FinishedProcessingException
    {
        _eventType = EventType.END_ELEMENT;
        _qName = qName;
        nextState();
    }
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws FinishedProcessingException
    {
        _eventType = EventType.START_ELEMENT;
        _qName = qName;
        nextState();
    }
    /**
     * A chunk covers only ch[start, start+length); a parser may split one text node over several
     * calls, which the READING_ states join.
     */
    public void characters(char[] ch, int start, int length) throws FinishedProcessingException
    {
        _eventType = EventType.CHARACTERS;
        _characters = new String(ch, start, length);
        nextState();
    }

    public void endDocument() throws FinishedProcessingException
    {
        // Reaching the document end stops the walk the same way DONE does, through the exception.
        throw new FinishedProcessingException();
    }
}
