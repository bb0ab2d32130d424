package com.elrador.db;

import net.sf.persist.annotations.NoTable;

/**
 * Holds basic audio file info. This class shouldn't do anything other than
 * get/set properties
 */

@NoTable
public class AudioFile
{
	/* ==== Member Variables ==== */
	protected long _remoteID;
	/**
	 * _size holds the size reported by the server and is read and written only through
	 * getServerSize and setServerSize.
	 */
	protected long _size;
	private String _name;
	
	/* ==== Setters and Getters ==== */
	public void setRemoteId(long remoteID) { _remoteID = remoteID; }
	public long getRemoteId() { return _remoteID; }
	
	public void setName(String name) { _name = name; }
	public String getName() { return _name; }
	
	public long getServerSize() { return _size; }
	public void setServerSize(long size) { _size = size; }
}
