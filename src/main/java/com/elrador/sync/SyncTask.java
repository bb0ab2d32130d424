/*
 * Base for sync jobs: run() executes the subclass's runTask, logs any failure and counts it, and
 * in every case reschedules the task through SyncManager. Subclasses call runComplete after a
 * successful pass to clear that count, so the next delay returns to the type's normal delay.
 * TaskType holds each job kind's default delay in milliseconds and whether it reports progress.
 * dispatchProgress stores the latest counts that getCompleted and getTotal return.
 */
package com.elrador.sync;

import com.elrador.exceptions.ServerOfflineException;
import com.elrador.io.ProgressDispatcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class SyncTask extends ProgressDispatcher
{
	public enum TaskType
	{
		SYNC_METADATA(NORMAL_SYNC_DELAY, true),
		UPLOAD(5 * 60 * 1000, true),
		DOWNLOAD(60 * 1000, true),
		DEFLATE(10 * 60 * 1000),
		UPLOAD_SHARE(10 * 60 * 1000),
		UPLOAD_PLAYLISTS(10 * 60 * 1000),
		DOWNLOAD_CHUNK(60 * 60 * 1000),
		SYNC_SINGLE_METADATA(60 * 60 * 1000),
		ANY(10 * 60 * 1000);
		
		private int delay;
		private boolean hasProgress;
		
		TaskType(int delay) {
			this(delay, false);
		}

		TaskType(int delay, boolean hasProgress) {
		    this.delay = delay;
		    this.hasProgress = hasProgress;
	    }
		
		public boolean shouldReport() {
		    return hasProgress;
	    }
		
		public int getDelay() {
		    return delay;
		}

		/**
		 * The delay lives on the enum constant, so a change here applies to every task of that
		 * type.
		 */
		public void setDelay(int delay) {
		    this.delay = delay;
		}
	}
	
	public static int NORMAL_SYNC_DELAY = 10 * 60 * 1000;
	
	public static int LONG_SYNC_DELAY = 60 * 60 * 1000;
	
	protected Log log = LogFactory.getLog(getClass());
	
	private static final int BACKOFF_DELAY = 5;
	
	protected int numTries = 0;
	
	protected long completed = 0;
	
	protected long total = 0;
	
	public abstract TaskType getType();
	
	public abstract void runTask() throws Exception;

	/**
	 * Runs the task once and then books its next run, whether or not runTask threw.
	 */
	public void run() {
		try {
			runTask();
		} catch (Exception e) {
			if (e instanceof ServerOfflineException)
				log.info("ServerOffline, could not execute: " + getType());
			else
				log.error("Error when executing task: " + getType(), e);
			
			// Every failure raises the count, an offline server included; the schedule call in the
			// finally block reads it to choose a backoff delay.
			numTries++;
		} finally {
			schedule();
		}
	}
	
	/**
	 * Without this call at the end of runTask, numTries keeps rising and later runs stay on the
	 * backoff delay.
	 */
	protected void runComplete() {
		numTries = 0;
	}
	
	protected int getImmediateDelay() {
		return 0;
	}

	public void schedule() {
		schedule(false);
	}

	public String getStatus() {
		return getStatus(true);
	}

	public String getStatus(boolean detailed) {
		return null;
	}

	public long getTimeLeft() {
		return 0;
	}
	
	public long getCompleted() {
		return completed;
	}
	
	public long getTotal() {
		return total;
	}
	

	public void dispatchProgress(long total) {
		dispatchProgress(0, total);
	}

	public void dispatchProgress(long completed, long total) {
		// The stored completed value is offset by getStartSize(), while the parent receives the
		// unadjusted count.
		this.completed = completed + getStartSize();
		this.total = total;
		super.dispatchProgress(completed, total);
	}
	
	public void schedule(boolean immediate) {
		TaskType type = getType();
	    Integer delay = null;
		if (immediate) {
			delay = getImmediateDelay();
		} else if (numTries > 0 && numTries < 8) {
			// Backoff is 5^numTries seconds, capped at the type delay. For DOWNLOAD, numTries 2
			// gives 25000 ms, and numTries 3 gives 125000, which is capped to 60000. From the
			// eighth failure on, the plain type delay is used.
			double retryDelay = Math.pow(BACKOFF_DELAY, numTries) * 1000;
			delay = (int) Math.min((long) retryDelay, type.getDelay());
		} else {
			delay = type.getDelay();
		}

		SyncManager.getInstance().scheduleTask(type, delay);
	}
}
