/*
 * Counts photos and albums in a plist-style library with a small state machine fed by every SAX
 * event. Each event records its type and tag name, then calls nextState; text accumulates in
 * _characters from one start tag to the next. A Master key followed by a true tag marks the
 * current entry as master, so its PhotoCount integer becomes the photo count. A PhotoCount under
 * any other entry adds one album. Closing the plist tag throws FinishedProcessingException, so
 * callers read the counts after catching it.
 */
package com.elrador.util.xml.iphoto;

import com.elrador.util.xml.FinishedProcessingException;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class IPhotoXmlHandler extends DefaultHandler {
  
  public static enum State {
    START, FOUND_PHOTO_COUNT, FOUND_MASTER
  }
  
  public static enum EventType {
    START_ELEMENT, END_ELEMENT, CHARACTERS
  }
  
  private State _currentState;
  private EventType _eventType;
  private String _qName;
  private String _characters;
  private boolean _isMaster;
  private long _photoCount;
  private long _albumCount;
  
  public IPhotoXmlHandler() {
    _currentState = State.START;
    _characters = "";
    
    _qName = "";
    _isMaster = false;
    _photoCount = 0;
    _albumCount = 0;
  }
  
  public long getPhotoCount() {
    return _photoCount;
  }
  
  public long getAlbumCount() {
    return _albumCount;
  }
  
  @Override
  public void endElement(String uri, String localName, String name)
      throws FinishedProcessingException {
    _eventType = EventType.END_ELEMENT;
    _qName = name;
    
    if (_qName.equals("plist")) {
      throw new FinishedProcessingException();
    }
    
    nextState();
  }

  @Override
  public void startElement(String uri, String localName, String name, Attributes attributes)
      throws FinishedProcessingException {
    _eventType = EventType.START_ELEMENT;
    _qName = name;
    // Clearing here means an end tag sees only the text of the element just closed, such as 42 for
    // <integer>42</integer>.
    _characters = "";
    
    nextState();
  }
  
  @Override
  public void characters(char[] ch, int start, int length)
      throws FinishedProcessingException {
     _eventType = EventType.CHARACTERS;
     _characters += new String(ch, start, length);
     nextState();
  }
  
  private void nextState() throws FinishedProcessingException {
    switch (_currentState) {
      case START:
        if (!_qName.equals("key")) {
          return;
        }
        
        if (_eventType == EventType.END_ELEMENT) {
          // AlbumId starts a new entry, so the previous entry's master flag is dropped.
          if (_characters.equals("AlbumId")) {
            _isMaster = false;
            _currentState = State.START;
          } else if (_characters.equals("Master")) {
            _currentState = State.FOUND_MASTER;
          } else if (_characters.equals("PhotoCount")) {
            _currentState = State.FOUND_PHOTO_COUNT;
          }  
        }
        
        break;
        
      case FOUND_MASTER:
        if (_eventType == EventType.START_ELEMENT) {
          _isMaster = _qName.equals("true");
          _currentState = State.START;
        }
        
        break;
        
      case FOUND_PHOTO_COUNT:
        if (!_qName.equals("integer")) {
          return;
        }
        
        if (_eventType == EventType.END_ELEMENT) {
          if (_isMaster) {
            // A later master entry overwrites an earlier count; non-integer text throws
            // NumberFormatException out of the parse.
            _photoCount = Integer.parseInt(_characters);
          } else {
            _albumCount++;
          }

          _currentState = State.START;
        }
        
        break;
    }
  }
}
