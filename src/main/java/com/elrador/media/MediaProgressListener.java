/*
 * Callback that receives each folder as a scan enters it.
 */
package com.elrador.media;

import java.io.File;

public interface MediaProgressListener
{
    public void updateScanFolder(File folder);
}
