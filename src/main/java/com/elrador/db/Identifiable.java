package com.elrador.db;

/**
 * Objects that get their ID set after an insert
 * 
 *
 */
public interface Identifiable
{
	public long getId();
	/**
	 * DBServer.insert calls this with the identity value read right after the row is inserted.
	 */
	public void setId(long id);
}
