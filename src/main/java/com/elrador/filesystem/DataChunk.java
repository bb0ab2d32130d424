package com.elrador.filesystem;

/**
 * DataChunk should be a simple, internal only class that can hold the same
 * properties of a chunk, but is not saved to the db. It has a simple data
 * structure with some properties.
 */
public abstract class DataChunk {

	/**
	 * Real position in the local file, if any.
	 */
	protected long realPosition;

	/**
	 * Virtual position in the file that this chunk is the start of
	 */
	protected long virtualPosition;

	/**
	 * Size of the chunk
	 */
	protected long size;

	/**
	 * @return the realPosition
	 */
	public long getRealPosition() {
		return realPosition;
	}

	/**
	 * @param realPosition the realPosition to set
	 */
	public void setRealPosition(long realPosition) {
		this.realPosition = realPosition;
	}

	/**
	 * @return the virtualPosition
	 */
	public long getVirtualPosition() {
		// A chunk covers virtual bytes from virtualPosition up to virtualPosition + size - 1. For
		// example, 4096 with size 1024 ends at 5119.
		return virtualPosition;
	}

	/**
	 * @param virtualPosition the virtualPosition to set
	 */
	public void setVirtualPosition(long virtualPosition) {
		this.virtualPosition = virtualPosition;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(long size) {
		// Stored as given, with no check on sign or range.
		this.size = size;
	}
}
