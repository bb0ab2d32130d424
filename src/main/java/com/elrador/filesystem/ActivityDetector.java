package com.elrador.filesystem;

import com.elrador.file.RemoteFile;

import java.util.Set;

/**
 * Detects if there is some activity on a list of RemoteFiles.
 */
public class ActivityDetector {
    private Set<Long> fileIds;
    private long      timeToWait;
    private long      timeOfRead;

    /**
     * Constructor for ActivityDetector, with delay to wait after last read
     *
     * @param fileIds   Ids of files in list
     * @param waitTime  Amount of time to wait since the last read
     */
    public ActivityDetector(Set<Long> fileIds, long waitTime) {
        setFileIds(fileIds);
        setTimeToWait(waitTime);
        // The idle clock starts at construction, so a list that is never read counts as unchanged
        // once waitTime has passed.
        setTimeOfRead(System.currentTimeMillis());
        // Registers with FileSystemCallback as soon as it is built. It stays registered until
        // stopListening runs or isListUnChanged returns true.
        FileSystemCallback.addActivityDetector(this);
    }

    /**
     * Set the file Ids that need to be routinely touched, if possible.
     *
     * @param ids Set of Ids to be detected in the file system.
     */
    public void setFileIds(Set<Long> ids){
    	fileIds = ids;
    }

    /**
     * Wait time span to detect unchanged list.
     *
     * @param timeMS  amount of time to wait
     */
    public void setTimeToWait(long timeMS) {
    	timeToWait =  timeMS;
    }

    /**
     * should be called every time a File is read in the fs, we check if in the
     * list of files we are detecting and update the idle time.
     *
     * @param f  file to pass in, checks if it in in fileIds, and then time gets
     *           reset.
     */
    public void tryTouchList(RemoteFile f){
        // A null id set means nothing is watched. Files not in the db are skipped before their id
        // is looked up.
        if (fileIds == null || !f.existsInDb()) {
            return;
        }

        if(fileIds.contains(f.getId())) {
        	setTimeOfRead(System.currentTimeMillis());
        }
    }

    /**
     * Check if fileIds is inactive for a certain amount of milliseconds.
     *
     * @return true if set is unChanged for atleast timeToWait.
     */
    public boolean isListUnChanged(){
    	// Strictly greater: with timeOfRead 1000 and timeToWait 500, the list is unchanged only
    	// from 1501 on.
    	boolean unchanged = System.currentTimeMillis() >
    	    (timeOfRead + timeToWait);
    	if(unchanged) {
    		// Deregisters on the first true result, so later reads no longer reset the clock.
    		stopListening();
    	}
    	return unchanged;
    }

    /**
     * isListUnchanged will also do stopListening, but this can be called
     * explicitly.
     */
    public void stopListening() {
        FileSystemCallback.removeActivityDetector(this);
    }

    /**
     * Set the time when the list was last read
     * 
     * @param timeMS
     *            the time in ms since the epoch
     */
    protected void setTimeOfRead(long timeMS) {
        timeOfRead = timeMS;
    }
}
