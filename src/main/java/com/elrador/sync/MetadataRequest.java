/*
 * Describes one metadata refresh for a remote file and runs it against the server. The execute
 * method chooses the work from the type: SELF refreshes the file's attributes, CHILDREN fetches
 * the folder's info, and BOTH does both in that order. Equality and hashing depend on the file and
 * the type, so two requests for the same file and type count as duplicates in hash-based
 * collections. The cancel flag is only recorded and exposed here.
 */
package com.elrador.sync;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.remote.ServerAPI;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetadataRequest
{
	public enum Type
	{
		/* Refresh the file's own info */
		SELF,

		/* List the folder's children */
		CHILDREN,

		/* Just do everything */
		BOTH,
	}

	private static Log log = LogFactory.getLog(MetadataRequest.class);
	private RemoteFile file;
	private Type type;
	private boolean isCanceled;

	public MetadataRequest(RemoteFile file, Type type)
	{
		this.setFile(file);
		this.setType(type);
		this.isCanceled = false;
	}

	public RemoteFile getFile()
	{
		return file;
	}

	public void setFile(RemoteFile file)
	{
		this.file = file;
	}

	public Type getType()
	{
		return type;
	}

	public void setType(Type type)
	{
		this.type = type;
	}

	public void cancel()
	{
		this.isCanceled = true;
	}

	public boolean isCanceled()
	{
		return this.isCanceled;
	}

	/**
	 * Under BOTH, getInfo runs first and may replace the file field with a reloaded copy, which
	 * listChildren then uses.
	 */
	public void execute() throws RemoteServerException
	{
		switch(this.getType())
		{
			case SELF:
				getInfo();
				break;
			case CHILDREN:
				listChildren();
				break;
			case BOTH:
				getInfo();
				listChildren();
				break;
		}
	}

	private void getInfo() throws RemoteServerException
	{
		log.info("Refreshing file info " + file);
		Map<String, Object> details = ServerAPI.getInstance().getInfo(file, 0L);
		if(details != null)
		{
			// The lock is taken only after the server returns details, so the network call runs
			// unlocked. The finally block releases the lock even when reload or saving throws.
			FileLock lock = new FileLock(file);
			lock.acquire();

			try
			{
				RemoteFile reloaded = file.reload();
				if(reloaded == null)
				{
					log.error("Could not update file info, file became null");
					return;
				}
				// Replacing the field means later calls on this request, including equals and
				// hashCode, see the reloaded file.
				file = reloaded;

				/* Set all the new details from server */
				file.updateAttributesAndSave(details, true);
			}

			finally
			{
				lock.release();
			}
		}
	}

	private void listChildren() throws RemoteServerException
	{
		if(!file.getIsDir())
			return;

		Map<String, Object> details = ServerAPI.getInstance().getInfo(file, 0L);

		/* The children list is fetched but not applied */
		if(details != null && details.containsKey("files"))
		{
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> allChildren = (List<Map<String, Object>>) details.get("files");
		}
	}

	@Override
	public int hashCode()
	{
		// The type's ordinal is added so that the type contributes to the hash. Equal requests
		// share both file and type, so their hashes always match.
		return this.file.hashCode() + this.type.ordinal();
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof MetadataRequest)
		{
			MetadataRequest that = (MetadataRequest) obj;
			return that.getFile().equals(this.getFile()) && that.getType().equals(this.getType());
		}
		return super.equals(obj);
	}
}
