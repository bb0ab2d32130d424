/*
 * Reduces local disk use in two phases. First it deflates files marked for deflation, resetting
 * each one's sync priority and saving it, and re-queries until none remain or a batch deflates
 * nothing. Then, if the disk space manager reports a need and cache settings allow it, it deflates
 * stale cached files until the byte target is met or a batch makes no progress. Finally it marks
 * the task complete.
 */
package com.elrador.sync;

import com.elrador.app.DiskSpaceManager;
import com.elrador.configuration.CacheSettings;
import com.elrador.file.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SyncDeflateTask extends SyncTask
{
	@Override
	public TaskType getType()
	{
		return TaskType.DEFLATE;
	}

	@Override
	public void runTask() throws Exception
	{
		// first deflate the files selected for deflation
		List<RemoteFile> filesToDeflate = RemoteFile.getFilesToDeflate(300);

		while(filesToDeflate != null && filesToDeflate.size() > 0)
		{
			log.debug("Files to deflate are " + filesToDeflate);

			int count = 0;

			for(RemoteFile file : filesToDeflate)
			{
				try
				{
					boolean result = file.deflate();
					if(result)
					{
						file.resetSyncPriority();
						file.save();
						count++;
					}
				}
				catch(IOException e)
				{
					log.error("Error while deflating.", e);
				}
			}

			// Stops once a whole batch fails, so the same undeflatable files are not fetched again
			// and again.
			if(count == 0)
			{
				break;
			}

			filesToDeflate = RemoteFile.getFilesToDeflate(300);
		}

		// now deflate stale cached files to save space
		DiskSpaceManager diskManager = DiskSpaceManager.getInstance();

		if(diskManager.needToDeflate())
		{
			if(CacheSettings.getAllowDeflate())
			{
				long bytesToDeflate = diskManager.checkGetBytesToDeflate();

				if(bytesToDeflate > 0)
				{
					List<RemoteFile> staleFiles = RemoteFile.getStaleInCache(1500);

					while(staleFiles != null && staleFiles.size() > 0)
					{
						int count = 0;

						for(RemoteFile file : staleFiles)
						{
							if(bytesToDeflate <= 0)
							{
								break;
							}

							File ondisk = file.getLocalFile();
							// A file without a local copy frees no space, so it is skipped and not
							// counted.
							if(!ondisk.exists())
								continue;

							long origSize = ondisk.length();

							try
							{
								boolean result = file.deflate();
								if(result)
								{
									file.save();

									// recompute
									long currentSize = file.getLocalSize();
									// Subtracts the space actually freed. For example, a 10,000
									// byte file that shrinks to 1,000 bytes lowers the target by
									// 9,000.
									bytesToDeflate -= origSize - currentSize;
									count++;
								}
							}
							catch(IOException e)
							{
								log.error("Error while deflating.", e);
							}
						}

						if(bytesToDeflate <= 0 || count == 0)
						{
							// either we deflated enough or we were unable to deflate
							// anything
							break;
						}

						staleFiles = RemoteFile.getStaleInCache(300);
					}
				}
			}
		}
		runComplete();
	}
}
