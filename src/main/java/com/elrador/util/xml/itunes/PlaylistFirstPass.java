/*
 * A SAX handler that records, for each playlist in the iTunes XML, the track IDs of its items in
 * document order. Each of startElement, endElement and characters stores the event type plus the
 * element name or text, then calls nextState. That one state machine walks from the "Playlists"
 * key into the playlist array and, for each playlist dict, reads the name, then the ID, then every
 * item's track ID. Each track ID in a playlist whose name is not in a fixed skip list is added
 * both to a set of all listed tracks and to that playlist's ordered list. The handler never throws
 * FinishedProcessingException. Once DONE is reached, the remaining events are ignored, so the
 * parse runs to the end of the document.
 */
package com.elrador.util.xml.itunes;

import com.elrador.util.xml.FinishedProcessingException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PlaylistFirstPass extends DefaultHandler
{
    /**
     * Each track ID found in any kept playlist; a track in several playlists appears once.
     */
    Set<String> _tracksInPlaylists;
    
    /**
     * Keyed by playlist ID text. Each value is a map with "name" and an "orderedTracks" ArrayList
     * of track IDs, so two playlists with the same name stay separate.
     */
    HashMap<String, Object> _playlistsWithOrderedTracks;
    
    public PlaylistFirstPass()
    { 
        _qName = "";
        state = State.START;
        _tracksInPlaylists = new HashSet<String>();
        
        _playlistsWithOrderedTracks = new HashMap<String, Object> ();
        
        _currentPlaylistName = "";
        _currentTrackID = "";
    }
    

    /**
     * The end tag's name also replaces _qName, so states must check eventType to tell an opening
     * tag from a closing one.
     */
    public void endElement(String namespaceURI,String localName,String qName) 
    throws FinishedProcessingException 
    {
        eventType = EventType.END_ELEMENT;
        _qName = qName;
        nextState();
    }

    public void startElement(String namespaceURI,String localName,String qName, Attributes atts)
    {
        eventType = EventType.START_ELEMENT;
        _qName = qName;
        nextState();
    }
    
    /**
     * A parser may split one text node over several characters calls, which is why the READING
     * states append the text. Whitespace between tags also arrives here as events.
     */
    public void characters(char[] ch, int start, int length) 
    {
        eventType = EventType.CHARACTERS;
        _characters = new String(ch, start, length);
        nextState();
    }
    
    public Set<String> getAllTracksInPlaylists() {
        return _tracksInPlaylists; 
    }
    
    public HashMap<String, Object> getPlaylistsWithOrderedTracks() {
        return _playlistsWithOrderedTracks;
    }
    
    /**
     * The name must match a skip entry exactly, including the typographic apostrophe in the decade
     * names. For example, a playlist named "Library" adds nothing, while "Road Trip" creates its
     * entry on its first track and appends every later one.
     */
    private void insertTrackIDAndPlaylistNameAndID(final String trackID, final String playlistName, final String playlistID) {
        // built-in and smart playlists are skipped
        if(!playlistName.equals("Library")
                && !playlistName.equals("Music")
                && !playlistName.equals("Purchased")
                && !playlistName.equals("Classical Music")
                && !playlistName.equals("90\u2019s Music")
                && !playlistName.equals("Recently Played")
                && !playlistName.equals("Recently Added")
                && !playlistName.equals("00\u2019s Music")
                && !playlistName.equals("Movies")
                && !playlistName.equals("Top 25 Most Played")
                ) {
            _tracksInPlaylists.add(trackID);
    
            HashMap<String, Object>  currentPlaylistInfos = (HashMap<String, Object>) _playlistsWithOrderedTracks.get(playlistID);
            if(null == currentPlaylistInfos) {
                currentPlaylistInfos = new HashMap<String, Object>();
                currentPlaylistInfos.put("name", playlistName);
                currentPlaylistInfos.put("orderedTracks", new ArrayList<String>());
                _playlistsWithOrderedTracks.put(playlistID, currentPlaylistInfos);            
            }
            
            ArrayList<String> orderedTracks = (ArrayList<String>)currentPlaylistInfos.get("orderedTracks");
            orderedTracks.add(trackID);
        }
    
    }
    
    
    /**
     * Most states ignore events that do not match and keep waiting, so the machine depends on the
     * element order shown in the structure comment below.
     */
    private void nextState() {
        switch (state)
        {
            case START:
                // Any opening key tag moves on; the key's text is checked in the next state.
                if((_qName.equals("key")) && (eventType == EventType.START_ELEMENT)) 
                    state = State.FOUND_KEY;
                else
                    state = State.START;
                break;
            case FOUND_KEY:
                // Only a single characters event whose text is exactly "Playlists" matches. Other
                // keys' text leaves the state at FOUND_KEY rather than returning to START.
                if(_characters.equals("Playlists"))
                    state = State.FOUND_PLAYLISTS;
                break;
            case FOUND_PLAYLISTS:
                if((_qName.equals("array")) && (eventType == EventType.START_ELEMENT)) 
                    state = State.FOUND_PLAYLISTS_ARRAY;
                break;
            case FOUND_PLAYLISTS_ARRAY:
                if((_qName.equals("dict")) && (eventType == EventType.START_ELEMENT)) 
                    state = State.FOUND_PLAYLIST_DICT;
                break;
            case FOUND_PLAYLIST_DICT:
                // The first key in a playlist dict is taken as the name key without checking its
                // text.
                if((_qName.equals("key")) && (eventType == EventType.START_ELEMENT)) 
                    state = State.FOUND_PLAYLIST_NAME_KEY;
                break;
            case FOUND_PLAYLIST_NAME_KEY:
                if((_qName.equals("string")) && (eventType == EventType.START_ELEMENT))
                    state = State.FOUND_PLAYLIST_NAME_STRING;
                break;
            case FOUND_PLAYLIST_NAME_STRING:
                if (eventType == EventType.CHARACTERS){
                    _currentPlaylistName = _characters;
                    // The name's first text chunk is stored, and later chunks are appended until
                    // the next non-text event ends it.
                    state = State.READING_PLAYLIST_NAME_VALUE;
                } else {
                    state = State.FOUND_PLAYLIST_NAME_STRING;
                }
                break;
            case READING_PLAYLIST_NAME_VALUE:
                if (eventType == EventType.CHARACTERS) {
                    _currentPlaylistName = _currentPlaylistName + _characters;
                    state = State.READING_PLAYLIST_NAME_VALUE;
                } else {
                    state = State.SAVED_PLAYLIST_NAME_VALUE;
                }
                
                break;
            case SAVED_PLAYLIST_NAME_VALUE:
                // The next opening key tag is taken as the playlist ID key, whatever its text.
                if ((_qName.equals("key")) && (eventType == EventType.START_ELEMENT)) 
                    state = State.FOUND_PLAYLIST_ID_KEY;                
                else
                    state = State.SAVED_PLAYLIST_NAME_VALUE;
                break;
            case FOUND_PLAYLIST_ID_KEY:
                if ((_qName.equals("integer")) && (eventType == EventType.START_ELEMENT))
                    state = State.FOUND_PLAYLIST_ID_INTEGER;
                break;
            case FOUND_PLAYLIST_ID_INTEGER:
                if (eventType == EventType.CHARACTERS){
                    _currentPlaylistID = _characters;
                    state = State.READING_PLAYLIST_ID_VALUE;  
                }
                break;
            case READING_PLAYLIST_ID_VALUE:
                if (eventType == EventType.CHARACTERS) {
                    _currentPlaylistID = _currentPlaylistID + _characters;
                    state = State.READING_PLAYLIST_ID_VALUE;
                } else {
                    state = State.SAVED_PLAYLIST_ID_VALUE;
                }
                break;
            // An opening dict is the first item inside the items array. A closing dict means a
            // playlist with no items, so the machine goes back to wait for the next playlist's
            // key.
            case SAVED_PLAYLIST_ID_VALUE:
                if ((_qName.equals("dict")) && (eventType == EventType.START_ELEMENT))
                    state = State.FOUND_PLAYLIST_ITEMS_DICT;
                else if ((_qName.equals("dict")) && (eventType == EventType.END_ELEMENT))
                    state = State.FOUND_PLAYLIST_DICT;
                else
                    state = State.SAVED_PLAYLIST_ID_VALUE;
                break;

            case FOUND_PLAYLIST_ITEMS_DICT:
                // Matches an integer event without checking its type, because it only needs the
                // opening integer tag of an item.
                if (_qName.equals("integer"))
                    state = State.FOUND_TRACK_ID;
                else
                    state = State.FOUND_PLAYLIST_ITEMS_DICT;
                break;
            case FOUND_TRACK_ID:
                // Takes the text of the event after the opening integer tag unconditionally. For
                // example, in <integer>25458</integer> that event is the "25458" text.
                _currentTrackID = _characters;
                state = State.READING_TRACK_ID;                
                break;
            case READING_TRACK_ID:
                if (eventType == EventType.CHARACTERS){
                    _currentTrackID = _currentTrackID + _characters;
                    state = State.READING_TRACK_ID;
                } else {
                    // The record is saved at the first non-text event after the number, which is
                    // normally the closing integer tag. Copies of the strings are passed in.
                    insertTrackIDAndPlaylistNameAndID(new String(_currentTrackID), new String(_currentPlaylistName), new String(_currentPlaylistID));
                    state = State.SAVED_TRACK_ID;
                }
    
                break;
            case SAVED_TRACK_ID:
                // A closing array ends this playlist's items, and another opening dict starts the
                // next item.
                if (_qName.equals("array") && (eventType == EventType.END_ELEMENT)){
                    state = State.SEARCHING_FOR_NEXT_PLAYLIST;
                } else if ((_qName.equals("dict")) && (eventType == EventType.START_ELEMENT))
                    state = State.FOUND_PLAYLIST_ITEMS_DICT;
                else
                    state = State.SAVED_TRACK_ID;
                break;
            case SEARCHING_FOR_NEXT_PLAYLIST:
                    if ((_qName.equals("dict")) && (eventType == EventType.START_ELEMENT)) {
                        // The name is cleared before the next playlist's name text is read.
                        _currentPlaylistName = ""; 
                        state = State.FOUND_PLAYLIST_DICT;
                    } else if (_qName.equals("array") && (eventType == EventType.END_ELEMENT)){
                        // The closing Playlists array ends the walk; DONE falls to default, so no
                        // later event changes anything.
                        state = State.DONE;
                    } else
                        state = State.SEARCHING_FOR_NEXT_PLAYLIST;
                    break;
            default:
                break;
        }
    }
    /*
     * Expected structure of the playlists section:
     *
     * <key>Playlists</key>
     * <array>
     *     <dict>
     *         <key>Name</key>
     *         <string>Library</string>
     *         <key>Playlist ID</key>
     *         <integer>26</integer>
     *         <key>Master</key>
     *         <true/>
     *         <key>Visible</key>
     *         <false/>
     *         <key>Playlist Items</key>
     *         <array>
     *             <dict>
     *                 <key>Track ID</key>
     *                 <integer>25458</integer>
     *             </dict>
     */
    
    private String _qName;
    /**
     * Starts empty and keeps the most recent text across element events, so the comparisons can
     * run before any text has been seen.
     */
    private String _characters = "";
    private String _currentPlaylistName;
    private String _currentPlaylistID;
    private String _currentTrackID;
    private EventType eventType;
    private State state;
    public enum EventType {START_ELEMENT, END_ELEMENT, CHARACTERS}
    /**
     * Only the states assigned in nextState take part in the walk.
     */
    public enum State {START, 
        FOUND_KEY, 
        FOUND_PLAYLISTS, 
        FOUND_PLAYLISTS_ARRAY, 
        FOUND_PLAYLIST_DICT, 
        FOUND_PLAYLIST_NAME_KEY, 
        FOUND_PLAYLIST_NAME_STRING, 
        FOUND_PLAYLIST_NAME_VALUE, 
        READING_PLAYLIST_NAME_VALUE, 
        FOUND_PLAYLIST_ID_KEY,
        FOUND_PLAYLIST_ID_INTEGER,
        FOUND_PLAYLIST_ID_VALUE,
        READING_PLAYLIST_ID_VALUE,
        SAVED_PLAYLIST_ID_VALUE,
        FOUND_PLAYLIST_DICT_END, 
        FOUND_PLAYLIST_ITEMS_DICT, 
        FOUND_TRACK_ID, 
        READING_TRACK_ID, 
        SAVED_TRACK_ID, 
        FOUND_PLAYLIST_ARRAY_END, 
        SAVED_PLAYLIST_NAME_VALUE, 
        SEARCHING_FOR_NEXT_PLAYLIST,
        DONE}
}
