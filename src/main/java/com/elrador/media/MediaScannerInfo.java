/*
 * Default scan settings and hooks: no media type is prioritised, results are always valid, roots
 * come from NativeHelper, the cache is used, and finishing does nothing.
 */
package com.elrador.media;

import com.elrador.os.NativeHelper;

import java.io.File;
import java.util.Set;

public class MediaScannerInfo
{
    public boolean prioritizeMediaType(MediaType type)
    {
        return false;
    }
    
    public boolean resultsValid(MediaScanner ms)
    {
        return true;
    }
    
    public Set<File> scanRoots()
    {
        return NativeHelper.getMediaScanRoots();
    }

    public void onScanFinish()
    {
    }

    public boolean skipCache()
    {
        return false;
    }
}
