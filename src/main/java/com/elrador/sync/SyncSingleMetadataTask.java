package com.elrador.sync;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Task that runs queued single metadata requests
 */
public class SyncSingleMetadataTask extends SyncTask {

	private Queue<MetadataRequest> syncQueue = new LinkedList<MetadataRequest>();
	
	public SyncSingleMetadataTask() {
		
	}

	public TaskType getType() {
		return TaskType.SYNC_SINGLE_METADATA;
	}

	public void addRequest(MetadataRequest request) {
		// add this request to the sync queue if
		// it is not already in the queue
		synchronized (syncQueue) {
			// Requests already queued (by equals) are dropped, so repeated adds before a run
			// execute once.
			if (!syncQueue.contains(request)) {
				syncQueue.add(request);
			}
		}
	}
	
	private MetadataRequest poll() {
		synchronized (syncQueue) {
			return syncQueue.poll();
		}
	}
	
	public void runTask() throws Exception {
		MetadataRequest metaRequest = null;
		// Drains until empty, including requests added mid-run; an exception from execute leaves
		// the rest queued and skips runComplete.
		while ((metaRequest = poll()) != null) {
			metaRequest.execute();
		}
		runComplete();
	}
}
