/*
 * Uploads playlist differences on a low-priority daemon thread, and the task reschedules itself
 * after every attempt.
 */
package com.elrador.sync;

import com.elrador.configuration.MiscSettings;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.util.SafeRunnable;

/**
 * Uploads playlist changes on a background thread. Immediate runs are
 * delayed by 1000ms.
 */
public class SyncPlaylistTask extends SyncTask {

    private Thread uploadThread = null;

    @Override
    public TaskType getType() {
        return TaskType.UPLOAD_PLAYLISTS;
    }

    protected int getImmediateDelay() {
        return 1000;
    }

    public void schedule(boolean immediate) {
        super.schedule(immediate);
    }
    
    @Override
    public void runTask() throws Exception {
        // Another call does nothing while uploadThread is still set.
        if (uploadThread != null)
            return;

        SafeRunnable runnable = new SafeRunnable() {
            
            @Override
            public void safeRun() {
                try {
                        // With playlist sync off, nothing is uploaded but runComplete is still
                        // called.
                        if(MiscSettings.getSyncPlaylists()){
                        PlaylistManager.getInstance().uploadPlaylistDiff();
                    }
                    runComplete();
                } catch (Exception e) {
                    log.error("Server is offline while uploading", e); 
                    // A failure counts a retry and skips runComplete.
                    numTries++;
                } finally {
                    // The field is cleared before schedule so the next run can start a new thread.
                    uploadThread = null;
                    schedule();
                }
            }
        };

        uploadThread = new Thread(runnable, "UploadPlaylist");
        uploadThread.setPriority(Thread.MIN_PRIORITY);
        uploadThread.setDaemon(true);
        uploadThread.start();
    }

}
