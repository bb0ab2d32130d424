/*
 * Keeps one process-wide map from a song's name-plus-size string to its remote ID, loaded from the
 * database's music-category audio files. Name and size maps such as those built by
 * PlaylistSecondPass can then be matched to remote IDs. getInstance hands out the shared instance.
 * loadCache must run before getRemoteId, and killCache drops the map until the next load.
 */
package com.elrador.util.xml.itunes;

import com.elrador.cache.FileCategory;
import com.elrador.db.AudioFile;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoteIdCache
{
    private static RemoteIdCache instance;
    private Log _log = LogFactory.getLog(getClass());
    
    private Map<String, Long> _audioFileCache;

    public static synchronized RemoteIdCache getInstance()
    {
        if (null == instance)
        {
            instance = new RemoteIdCache();
        }
        return instance;
    }

    RemoteIdCache()
    {
        _audioFileCache = new HashMap<String, Long>();
    }

    public synchronized void loadCache()
    {
        // A fresh map replaces the old one before filling. Files with the same name and server
        // size share one key, and the last one read wins.
        _audioFileCache = new HashMap<String, Long>();
        DBServer dbServer = DBServer.getInstance();
        List dbAllFiles = 
                    dbServer.readList(AudioFile.class,
                                      SQL.GET_FILES_BY_CATEGORY.prepared(),
                                      "could not get all audio files",
                                      FileCategory.Music.getValue());

        Long cacheableRemoteId = null;
        for (Iterator it = dbAllFiles.iterator(); it.hasNext(); )
        {
            AudioFile audioFile = (AudioFile)it.next();

            cacheableRemoteId = new Long(String.valueOf(audioFile.getRemoteId()));
            _audioFileCache.put(nameAndSize(audioFile), cacheableRemoteId);
            Long gotCachedRemoteId = _audioFileCache.get(nameAndSize(audioFile));
        }
    }

    public synchronized void killCache()
    {
        _audioFileCache = null;
        System.gc();
    }

    public synchronized Long getRemoteId(Map<String, Object> storedSongNameSize)
    {
        // Returns -1 when no entry matches.
        Long value =  _audioFileCache.get(nameAndSize(storedSongNameSize));
        if (null != value)
        {
            return value;
        }
        else
        {
            return new Long(-1);
        }
    }

    public String nameAndSize(Map<String, Object> storedSongNameSize)
    {
        // Joins name and size text with no separator: "a.mp3" and "4096" give "a.mp34096". Lookups
        // hit only when this matches nameAndSize(AudioFile) for the same file.
        Object lhs = storedSongNameSize.get("name");
        String rhs = (String)(storedSongNameSize.get("size"));
        return lhs+rhs;
    }

    public String nameAndSize(AudioFile audioFile)
    {
        String size = String.valueOf(audioFile.getServerSize());
        return (audioFile.getName()+size);
    }

}
