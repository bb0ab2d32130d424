package com.elrador.sync;

import com.elrador.configuration.MiscSettings;
import com.elrador.db.DBServer;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.filesystem.Chunk;
import com.elrador.remote.ServerAPI;
import com.elrador.util.SafeRunnable;

import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SyncDownloadChunkTask extends SyncTask
{
	/**
	 * Non-null while a download thread is running. It is cleared in that thread's finally block so
	 * a later run can start a new one.
	 */
	private Thread downloadChunkThread = null;

	@Override
	public TaskType getType()
	{
		return TaskType.DOWNLOAD_CHUNK;
	}

	@Override
	public String getStatus()
	{
		return null;
	}

	@Override
	public void dispatchProgress(long done, long totalSize)
	{
		// Shifts reported progress by startSize, so progress continues from that offset.
		super.dispatchProgress(startSize + done, totalSize);
	}

	protected static I18n i18n = I18nFactory.getI18n(SyncDownloadChunkTask.class,
	        "com.elrador.i18n.Messages");

	@Override
	public void runTask() throws Exception
	{
		/* a download thread is already running */
		if(downloadChunkThread != null)
			return;

		if(!MiscSettings.getDownloadMetadataChunks())
		{
			/* user does not want to download chunks */
			return;
		}

		SafeRunnable runnable = new SafeRunnable()
		{
			@Override
			public void safeRun()
			{
				try
				{
					downloadMetadataChunks();
					runComplete();
				}
				catch(Exception e)
				{
					log.error("Error in Download Chunk Task", e);
					// A failed run counts one more try. The finally block still reschedules the
					// task.
					numTries++;
				}
				finally
				{
					downloadChunkThread = null;
					/*
					 * we do not want this task to execute endlessly - so
					 * reschedule it
					 */
					schedule();
				}
			}
		};

		downloadChunkThread = new Thread(runnable, "SyncDownloadChunk");
		// Lowest priority and daemon status keep the download from competing for CPU, and it does
		// not keep the JVM alive at exit.
		downloadChunkThread.setPriority(Thread.MIN_PRIORITY);
		downloadChunkThread.setDaemon(true);
		downloadChunkThread.start();
	}

	private void downloadMetadataChunks() throws RemoteServerException
	{
		total = Chunk.getUnacquiredMetadataChunksCount();
		completed = 0;

		try
		{
			while(completed < total)
			{
				// Each page of up to 250 chunks runs in its own transaction. The finally block
				// closes it even on an early return.
				DBServer.getInstance().startTransaction();
				try
				{
					List<Chunk> chunks = Chunk.getUnacquiredMetadataChunksPage(250);
					if(chunks != null && chunks.size() != 0)
					{
						boolean result = ServerAPI.getInstance().getMetadataChunks(
						        chunks, this, total);
						log.info("Downloaded " + chunks.size() + " chunks, success: " + result);

						if(result)
						{
							completed += total;
						}
						else
						{
							/*
							 * might be a network failure - we will enter a tight
							 * loop here otherwise so continue later
							 */
							return;
						}
					}
					else
					{
						/* there does not seem to be anything to download now */
						return;
					}
				}
				finally
				{
					DBServer.getInstance().finishTransaction();
					/*
					 * if we are not in a transaction anymore, it makes sense to
					 * let other threads run
					 */
					Thread.yield();
				}
			}

			if(completed > 0)
			{
				/* if we actually downloaded something, go in another loop */
				log.info("Scheduling another chunk download");
				// A further download is forced only when this run downloaded something.
				SyncManager.getInstance().forceDownloadChunks();
			}
		}
		finally
		{
			// The counters are reset and completion is dispatched on every exit path, including
			// exceptions.
			completed = total = 0;
			dispatchComplete();
		}
	}
}
