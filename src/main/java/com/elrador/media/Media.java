/*
 * Holds the fixed extension sets that sort files into Music, Photo or Other by their extension.
 */
package com.elrador.media;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

public class Media
{
    private static EnumMap<MediaType, Set<String>> extensions = new EnumMap<MediaType, Set<String>>(MediaType.class);
    static
    {
        extensions.put(MediaType.Music, new HashSet<String>(Arrays.asList("mp3", "aac", "m4a", "m4b", "m4p", "flac", "ogg", "ape", "wma")));
        extensions.put(MediaType.Photo, new HashSet<String>(Arrays.asList("jpg", "jpeg", "bmp", "gif", "png", "psd", "ico")));
        extensions.put(MediaType.Other, new HashSet<String>(Arrays.asList("docx", "doc", "ppt", "pps", "ppsx", "pptx", "xls", "xlsx", "rtf", "pdf", "ps", "odt", "odp", "ods", "sxw", "sxi")));
    }
    
    public static Set<String> getExtensions(MediaType type)
    {
        // Returns null for Documents and Empty, which have no entry, and returns the stored set
        // itself rather than a copy.
        return extensions.get(type);
    }
}
