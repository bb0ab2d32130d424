/*
 * Lazily reads photo and album counts from a library file in the platform photo folders, through
 * one shared instance and one SAX parser. The counts start at -1, meaning not yet read; a getter
 * that still sees -1 calls parseXML. parseXML runs IPhotoXmlHandler and copies its counts only
 * when the handler ends the parse with FinishedProcessingException. After a failed parse the
 * counts stay -1, so the getters report 0 and retry on the next call.
 */
package com.elrador.util.xml.iphoto;

import com.elrador.os.NativeHelper;
import com.elrador.util.xml.FinishedProcessingException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class IPhotoXmlReader {
  
  private Log log = LogFactory.getLog(IPhotoXmlReader.class);
  private static IPhotoXmlReader _instance = null;
  private SAXParser _parser;
  private long _photoCount;
  private long _albumCount;
  
  public static synchronized IPhotoXmlReader getInstance() throws ParserConfigurationException, SAXException {
    if (_instance == null) {
      _instance = new IPhotoXmlReader();
    }
    
    return _instance;
  }
  
  private IPhotoXmlReader() throws ParserConfigurationException, SAXException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(false);
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    _parser = factory.newSAXParser();
    
    _photoCount = -1;
    _albumCount = -1;
  }
  
  public long getPhotoCount() {
    if (-1 == _photoCount) {
      parseXML();
    }
    
    return Math.max(0, _photoCount);
  }
  
  public long getAlbumCount() {
    // if the counts haven't been initialized, parse the XML.
    if (-1 == _albumCount) {
      parseXML();
    }

    return Math.max(0, _albumCount);
  }

  /**
   * Synchronized so the single shared parser runs one parse at a time.
   */
  public synchronized void parseXML() {
    IPhotoXmlHandler iPhotoXmlHandler = new IPhotoXmlHandler();
    File iPhotoXmlFile = getIPhotoXmlFile();
    
    try {
      _parser.parse(iPhotoXmlFile, iPhotoXmlHandler);
    } catch (FinishedProcessingException e) {
      // We expect this to be thrown by IPhotoXmlHandler. If it is we have enough info now so just grab it and return.
      _photoCount = iPhotoXmlHandler.getPhotoCount();
      _albumCount = iPhotoXmlHandler.getAlbumCount();
    } catch (SAXException e) {
      log.error("Error processing iPhoto Xml", e);
    } catch (IOException e) {
      log.error("Error processing iPhoto Xml", e);
    }
  }
  
  /**
   * Returns the first existing AlbumData.xml; when none exists it returns the last path tried, or
   * null if there are no folders.
   */
  private File getIPhotoXmlFile() {
    File[] mediaFolders = NativeHelper.getPhotoFolder();
    File smartLibrary = null;
    
    for (File folder: mediaFolders) {
      smartLibrary = new File(new File(folder, "iPhoto Library"), "AlbumData.xml");
      if (smartLibrary.exists()) {
        break;
      }
    }
    
    return smartLibrary;
  }
}
