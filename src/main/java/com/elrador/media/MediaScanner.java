/*
 * Walks directory trees to find folders that hold mostly one kind of media, and reports each
 * folder it enters to progress listeners. The public findMediaFolders clears the three root sets,
 * skips excluded roots, and fills the sets from a recursive pass. For each directory, that pass
 * returns either the directory itself tagged with one MediaType or the union of the roots found
 * below it. Results are cached per scan root in _cachedResults, and each visited directory's total
 * byte size goes into the caller-supplied sizes map. cancel clears isScanning, which each level
 * checks, so the recursion unwinds with empty sets.
 */
package com.elrador.media;

import com.elrador.os.NativeHelper;
import com.elrador.programs.MediaProgram;
import com.elrador.util.FileUtility;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MediaScanner extends MediaProgressDispatcher
{
    //VARIABLES
    protected static Log log = LogFactory.getLog(MediaScanner.class);
    
    private static int EMPTY_THRESHOLD = 5;        // if < 5 files, directory is considered empty
    private static int MIN_SIZE = 200*1024;        // if < 200 KB, directory is considered empty
    /**
     * Folders that are never descended into or counted, filled once at class load from each
     * MediaProgram's blacklist and root.
     */
    private static Set<File> blacklist = new HashSet<File>();
    
    /**
     * Cleared by cancel and never set back to true here, so after a cancel every later call on
     * this instance returns without scanning.
     */
    protected boolean isScanning = true;
    
    protected Set<File> musicRoots = new HashSet<File>();
    protected Set<File> photoRoots = new HashSet<File>();
    protected Set<File> otherRoots = new HashSet<File>();
    
    //FUNCTIONS
    static
    {
        for (MediaProgram program : MediaProgram.getAllPrograms())
        {
            blacklist.addAll(program.getBlacklist());
            if (program.getRoot() != null)
                blacklist.add(program.getRoot());
        }
    }
    
    /**
     * The map is kept, not copied, and the recursive pass writes each visited directory's subtree
     * byte total into it.
     */
    public MediaScanner(Map<File, Long> sizes)
    {
        _sizes = sizes;
    }
    
    public void cancel()
    {
        isScanning = false;
    }

    public Set<File> getMusicRoots()
    {
        return musicRoots;
    }

    public void setMusicRoots(Set<File> musicRoots)
    {
        this.musicRoots = musicRoots;
    }

    public Set<File> getPhotoRoots()
    {
        return photoRoots;
    }

    public void setPhotoRoots(Set<File> photoRoots)
    {
        this.photoRoots = photoRoots;
    }

    public Set<File> getOtherRoots()
    {
        return otherRoots;
    }

    public void setOtherRoots(Set<File> otherRoots)
    {
        this.otherRoots = otherRoots;
    }

    public void findMediaFolders(Set<File> roots)
    {
        findMediaFolders(roots, false);
    }
    
    public void findMediaFolders(Set<File> roots, boolean clearCache)
    {
        // Clearing first keeps results from an earlier call out of this one; the setters change
        // which sets get cleared and filled.
        musicRoots.clear();
        photoRoots.clear();
        otherRoots.clear();
        
        for (File root : roots)
        {
            if (!isScanning)
            {
                // Returning here leaves the sets holding only the roots processed before the
                // cancel.
                return;
            }
            
            //never got music files from hidden, protected, blacklist or symlink folders
            if (NativeHelper.isHiddenFile(root.getAbsolutePath()) ||
                NativeHelper.isProtectedFolder(root) ||
                blacklist.contains(root) ||
                NativeHelper.isSymlink(root.getAbsolutePath()))
            {
                continue;
            }
            
            Set<MediaRoot> mediaRoots = null;
            // A cache hit reuses the stored roots without walking the tree again, so it sends no
            // scan-folder events and does not refresh _sizes for that tree.
            if (!clearCache && _cachedResults.containsKey(root))
                mediaRoots = _cachedResults.get(root);
            else
            {
                mediaRoots = findMediaFolders(root);
                _cachedResults.put(root, mediaRoots);
            }
            
            for (MediaRoot mr : mediaRoots)
            {
                // Empty and Documents roots have no case here, so they are dropped.
                switch (mr.getType())
                {
                    case Music:
                        musicRoots.add(mr.getFile());
                        break;
                    case Photo:
                        photoRoots.add(mr.getFile());
                        break;
                    case Other:
                        otherRoots.add(mr.getFile());
                        break;
                }
            }
        }
    }
    
    private Set<MediaRoot> findMediaFolders(File directory)
    {
        // A throwaway one-element accumulator; the top-level total is kept only through _sizes.
        return findMediaFolders(directory, new long[1]);
    }

    private Set<MediaRoot> findMediaFolders(File directory, long[] size)
    {
        if (!isScanning)
        {
            return new HashSet<MediaRoot>();    //don't bother adding to cache since caller is just riding out the recursion
        }
        
        dispatchScanFolder(directory);
        Set<MediaRoot> mediaRoots = new HashSet<MediaRoot>();
        
        File children[] = directory.listFiles();
        // File.listFiles returns null when the path is not a directory or cannot be read, and such
        // a path becomes a single Empty root with no size added.
        if (children == null)
        {
            //don't traverse an "empty" folder
            mediaRoots.add(new MediaRoot(directory, MediaType.Empty));
        }
        else
        {
            int folders = 0;
            int files = 0;
            int music = 0;
            int photos = 0;
            int other = 0;
    
            MediaType type = null;
            boolean isMediaFolder = true;
            
            for (File child : children)
            {
                if (!isScanning)
                {
                    return new HashSet<MediaRoot>();    //don't bother adding to cache since caller is just riding out the recursion
                }
                
                // Counting happens before the exclusion check below, so hidden, protected,
                // blacklisted and symlinked children still add to files, folders and size.
                if (child.isFile())
                {
                    files++;
                    size[0] += child.length();
                }
                else
                {
                    folders++;
                }
                
                //never got music files from hidden, protected, blacklist or symlink folders
                if (NativeHelper.isHiddenFile(child.getAbsolutePath()) ||
                    NativeHelper.isProtectedFolder(child) ||
                    blacklist.contains(child) ||
                    NativeHelper.isSymlink(child.getAbsolutePath()))
                {
                    continue;
                }
                
                if (child.isFile())
                {
                    // Counts the first type whose set contains the extension, then stops.
                    // Documents and Empty are skipped because Media holds no set for them and
                    // getExtensions would return null.
                    for (MediaType mt : MediaType.values())
                    {
                        if (mt == MediaType.Empty ||
                            mt == MediaType.Documents)
                        {
                            continue;
                        }
                        
                        String extension =  FileUtility.getExtension(child);
                        if (Media.getExtensions(mt).contains(extension))
                        {
                            switch (mt)
                            {
                                case Music:
                                    music++;
                                    break;
                                case Photo:
                                    photos++;
                                    break;
                                case Other:
                                    other++;
                                    break;
                            }
                            break;
                        }
                    }
                }
                else if (child.isDirectory() && !NativeHelper.isProtectedFolder(child))
                {
                    // Each subdirectory gets its own accumulator, so its total can be added here
                    // after the recursion fills it.
                    long[] subchildSize = new long[1];
                    Set<MediaRoot> subchildMediaRoots = findMediaFolders(child, subchildSize);
                    size[0] += subchildSize[0];
                    
                    if (isMediaFolder)
                    {
                        Object[] mediaRootArr = subchildMediaRoots.toArray();
                        
                        // Once false, isMediaFolder stays false. A subdirectory keeps it true only
                        // if it collapsed into a single root that is the subdirectory itself. The
                        // first non-Empty child type fixes type, and later children must match it
                        // or be Empty. Example: children tagged Music, Empty, Music keep Music,
                        // and a following Photo child ends it.
                        isMediaFolder = subchildMediaRoots.size() == 1 &&
                                        ((MediaRoot)mediaRootArr[0]).getFile().equals(child);
                        
                        if (isMediaFolder)
                        {
                            MediaType subchildType = ((MediaRoot)mediaRootArr[0]).getType();

                            if (type == null || type == MediaType.Empty)
                            {
                                type = subchildType;
                            }

                            isMediaFolder = type == subchildType ||
                                            subchildType == MediaType.Empty;
                        }
                    }
                    
                    // Child roots are always merged, so if this directory does not collapse into
                    // one root, the roots found below it are passed up instead.
                    mediaRoots.addAll(subchildMediaRoots);
                }
            }
            
            //determine if this is an empty folder
            if (isMediaFolder &&
                (files < EMPTY_THRESHOLD ||
                 size[0] < MIN_SIZE) &&
                (folders == 0 ||
                 type == MediaType.Empty))
            {
                //don't traverse an "empty" folder
                mediaRoots.clear();
                // Reached for a uniform directory that has fewer than 5 files or under 200 KB in
                // its whole subtree, and that has either no subfolders or only Empty ones.
                // Example: three mp3 files totalling 6 MB with no subfolders are tagged Empty,
                // because 3 is below the file threshold.
                mediaRoots.add(new MediaRoot(directory, MediaType.Empty));
            }
            else if (isMediaFolder && (type != null || folders <= 0))
            {
                // type can be null here only when folders is 0, so the directory's own file counts
                // decide its type.
                if (type == null)
                    type = MediaType.Empty;
                
                int count = 0;
                
                switch (type)
                {
                    case Music:
                        count = music;
                        break;
                    case Photo:
                        count = photos;
                        break;
                    case Other:
                        count = other;
                        break;
                    case Empty:
                        // Picks the type with the largest count; the strict comparison keeps the
                        // earlier enum type on a tie. Documents always counts 0, and with no media
                        // files type stays Empty with count 0.
                        for (MediaType mt : MediaType.values())
                        {
                            if (mt == MediaType.Empty)
                            {
                                continue;
                            }
                            
                            int localCount = 0;
                            
                            switch (mt)
                            {
                                case Music:
                                    localCount = music;
                                    break;
                                case Photo:
                                    localCount = photos;
                                    break;
                                case Other:
                                    localCount = other;
                                    break;
                                default:
                                    break;
                            }
                            
                            if (localCount > count)
                            {
                                count = localCount;
                                type = mt;
                            }
                        }
                        break;
                }
                
                //treat the folder as one media root if it has few files or more than half of the files are of this media type
                if (files < EMPTY_THRESHOLD ||
                    count > (files / 2))
                {
                    mediaRoots.clear();
                    mediaRoots.add(new MediaRoot(directory, type));
                }
            }
        }
        
        // Recorded for every directory whose pass finishes, with 0 for unreadable ones; cancelled
        // passes return before this point.
        _sizes.put(directory, size[0]);

        return mediaRoots;
    }
    
    /**
     * Per instance and keyed by scan root only; an entry is replaced only when findMediaFolders
     * runs with clearCache.
     */
    private Map<File, Set<MediaRoot>> _cachedResults = new HashMap<File, Set<MediaRoot>>();
    private Map<File, Long> _sizes;
    
    /**
     * Returns 0 for folders that have no entry in the sizes map.
     */
    public long getSize(File folder)
    {
        if (_sizes.containsKey(folder))
            return _sizes.get(folder);
        
        return 0;
    }
}
