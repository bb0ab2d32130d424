/*
 * Finds the music folder recorded in the iTunes library XML. The file is searched for under
 * NativeHelper.getMusicFolder in the same order as the playlist reader, then parsed with an
 * XmlHandler that is given a single data request. The matching result, a file URL, is turned into
 * a File. Parsing happens at most once per instance: the parsed flag is set on every exit, so
 * after a failure getMusicDataPath keeps returning null without trying again.
 */
package com.elrador.util.xml.itunes;

import com.elrador.os.NativeHelper;
import com.elrador.util.xml.FinishedProcessingException;
import com.elrador.util.xml.XmlDataRequest;
import com.elrador.util.xml.XmlHandler;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/*
 * Reads the iTunes music folder location from the iTunes library XML.
 */
public class ITunesXmlReader
{
    /**
     * The only request handed to XmlHandler; processItems looks up its result under this same
     * object.
     */
    private static XmlDataRequest MUSIC_FOLDER = new XmlDataRequest(XmlDataRequest.XmlType.DATA, "key", "Music Folder", "string");
    private Log log = LogFactory.getLog(ITunesXmlReader.class);
    private SAXParser parser;
    private File iTunesMusicFolder;
    private boolean parsed;

    private List<XmlDataRequest> elements;

    public ITunesXmlReader()
      throws ParserConfigurationException, SAXException
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        // External general and parameter entities are disabled so the document cannot pull in
        // outside content.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        parser = spf.newSAXParser();
        parsed = false;
        iTunesMusicFolder = null;
        // The request list is built once and reused by each handler created in
        // readAndParseItunesXml.
        elements=new ArrayList<XmlDataRequest>();
        elements.add(MUSIC_FOLDER);
    }


    /**
     * Returns null if the file was not found, the parse did not finish through
     * FinishedProcessingException, or the URL could not be converted.
     */
    public File getMusicDataPath() {
        if (!parsed) {
            readAndParseItunesXml();
        }
        return iTunesMusicFolder;
    }


    private synchronized void readAndParseItunesXml() {
    	try {
	        File[] musicFolder = NativeHelper.getMusicFolder();
	        File xmlFile = null;
	        boolean found = false;
	    	// "iTunes Music Library.xml" wins over "iTunes Library.xml" within a folder, and the
	    	// first folder with either file ends the search.
	    	for (File mf : musicFolder) {
	    		xmlFile = new File(new File(mf, "iTunes"), "iTunes Music Library.xml");
	    		if(xmlFile.exists()){
	    			found = true;
	    			break;
	    		}
	    		xmlFile = new File(new File(mf, "iTunes"), "iTunes Library.xml");
	    		if(xmlFile.exists()){
	    			found = true;
	    			break;
	    		}
	    	}	    	
	    	if (!found) {
	    		log.warn("Itunes XML file is not found.");
	    		return;
	    	}
	
	        XmlHandler handler = new XmlHandler(elements);
	        try {
	            parser.parse(xmlFile, handler);
	        } catch (FinishedProcessingException e) {
	            // Results are read only when the handler ends the parse by throwing
	            // FinishedProcessingException.
	            processItems(handler.getResults());
	        } catch (SAXException e) {
	        	log.error("Error processing iTunes Xml", e);
	        } catch (IOException e) {
	        	log.error("Error processing iTunes Xml", e);
	        }
    	} finally {
    		// Set in finally so every exit, including the not-found return, counts as parsed and
    		// blocks later attempts.
    		parsed = true;
    	}    	
    }


    private void processItems(
            Hashtable<XmlDataRequest, StringBuilder> results) {
        String musicFolderPath = results.get(MUSIC_FOLDER).toString();
        if (musicFolderPath != null) {
            try {
                String fixedPath = musicFolderPath.replaceFirst("file://localhost", "file:");
                iTunesMusicFolder = new File(new URI(fixedPath));
            } catch (Exception e) {
                // Any conversion failure, such as bad URI syntax or a URI that File rejects,
                // leaves the folder unset.
                iTunesMusicFolder = null;
            }
        }
        
    }


}
