package com.elrador.media;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/*
 * helper class to dispatch progress updates to listeners
 */      
public class MediaProgressDispatcher
{
    //VARIABLES
    private List<MediaProgressListener> listeners = new LinkedList<MediaProgressListener>();
        
    public MediaProgressDispatcher()
    {
        
    }
    
    public void addProgressListener(MediaProgressListener pl)
    {
        synchronized(listeners)
        {
            listeners.add(pl);
        }
    }
    
    public void removeProgressListener(MediaProgressListener pl)
    {
        synchronized(listeners)
        {
            listeners.remove(pl);
        }
    }   
    
    /**
     * Call this when scanning new folder
     * @param folder the folder that's being scanned
     */
    public void dispatchScanFolder(File folder)
    {
        // The lock is held while listeners run. A listener must not add or remove listeners from
        // inside updateScanFolder, or the iteration fails. Other threads block until the dispatch
        // ends.
        synchronized(listeners)
        {
            for (MediaProgressListener l : listeners)
            {
                l.updateScanFolder(folder);
            }
        }
    }   
}
