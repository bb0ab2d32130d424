/*
 * Estimates the time left for a transfer from getBytesLeft and a smoothed getSpeed. getTimeLeft
 * takes at most one speed sample per second and blends it into a running average. It returns
 * bytesLeft / speed only after five samples in a row land within 10 KiB of that average; until
 * then it returns -1.
 */
package com.elrador.sync;

public abstract class SyncTransferTask extends SyncTask {

	private static final long SAMPLES_DELAY = 1000;
	private static final long SAMPLES_THRESHOLD = 5;
	
	private static final long SAMPLE_ACCURACY = 10 * 1024;
	
	private static final long INITIAL_SMOOTHING_FACTOR = 4;
	private static final long SMOOTHING_FACTOR = 16;

	private long lastSpeed;
	private long lastSpeedTime;
	private long numAccurateSamples;
	
	public SyncTransferTask() {
		reset();
	}
	
	protected void reset() {
		lastSpeed = 0;
		lastSpeedTime = 0;
		numAccurateSamples = 0;
	}
	
	protected abstract long getBytesLeft();
	
	protected abstract long getSpeed();
	
	public long getTimeLeft() {
		// A finished transfer clears the sampling state, so the next transfer starts its estimate
		// from scratch.
		if (completed == total) {
			reset();
			return 0;
		}
		
		long bytesLeft = getBytesLeft();
		if (bytesLeft == 0) {
			reset();
			return 0;
		}
		
	    if (System.currentTimeMillis() > lastSpeedTime + SAMPLES_DELAY) {
	    	lastSpeedTime = System.currentTimeMillis();
	    	long thisSpeed = getSpeed();
	    	// Integer smoothing example: with lastSpeed 1000 and a sample of 2000, the average
	    	// moves by 1000/4 to 1250 before it is accurate, and by 1000/16 to 1062 afterwards.
	    	if (lastSpeed == 0)
	    		lastSpeed = thisSpeed;
	    	else
	    		lastSpeed += (thisSpeed - lastSpeed) / (isAccurate() ? SMOOTHING_FACTOR : INITIAL_SMOOTHING_FACTOR);
	    	
	    	// track accuracy
	    	if (thisSpeed > 0 && !isAccurate()) {
	    		if (Math.abs(thisSpeed - lastSpeed) < SAMPLE_ACCURACY)
	    			numAccurateSamples++;
	    		else
	    			numAccurateSamples = 0;
	    	}
	    }
	    
	    if (isAccurate() && lastSpeed > 0) {
	    	return bytesLeft / lastSpeed;
	    }
	    
	    // A result of -1 means no reliable estimate yet.
	    return -1;
    }
	
	protected boolean isAccurate() {
		return numAccurateSamples >= SAMPLES_THRESHOLD;
	}
}
