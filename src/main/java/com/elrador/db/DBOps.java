package com.elrador.db;

import java.sql.PreparedStatement;
import java.util.List;

/**
 * 
 * Base class for database persistence. This class provides static methods for
 * reading and instance methods for updating.
 */
public class DBOps
{	
	
	/* ==== Static (Read) Methods === */
	protected static <T extends DBOps> T read(Class<T> type, PreparedStatement statement, String errorMessage, Object... params)
	{
		DBOps item = DBServer.getInstance().read(type, statement, errorMessage, params);
		// A null result means the read failed, the server had not started, or the application is
		// shutting down; in each case the post-hydration hook is skipped.
		if(item != null)
			item.processAfterHydration();
		// Unchecked cast; DBServer.read returns an instance of the requested type.
		return (T)item;
	}
	protected static <T extends DBOps> List<T> readList(Class<T> type, PreparedStatement statement, String errorMessage, Object... params)
	{
		List<T> items = DBServer.getInstance().readList(type, statement, errorMessage, params);
		if(items != null)
		{
			for(DBOps item : items)
				item.processAfterHydration();
		}
		return items;
	}
	protected static <T extends DBOps> List<T> readList(Class<T> type, String sql, String errorMessage, Object... params)
	{
		List<T> items = DBServer.getInstance().readList(type, sql, errorMessage, params);
		if(items != null)
		{
			for(DBOps item : items)
				item.processAfterHydration();
		}
		return items;
	}
	/* ==== Instance Methods === */
	/**
	 * Called directly after hydration
	 */
	protected void processAfterHydration()
	{
		// Set only for objects that came from a read; nothing in this class clears it.
		doneWithPersist = true;
	}
	
	/**
	 * Saves the object to the db doing an insert, delete or update depending on
	 * the status.
	 * 
	 * @return result of the operation
	 */
	synchronized public boolean save()
	{
		boolean retval = true;
		// dbStatus must be set before save() is called, because a switch on a null enum throws
		// NullPointerException.
		switch(dbStatus)
		{
			case DB_INSERT:
				retval = insert();
				break;
			case DB_DELETE:
				retval = delete();
				break;
			case DB_UPDATE:
				retval = update();
				break;
		}
		return retval;
	}
	public boolean insert()
	{
		return insert(false);
	}
	public boolean insert(boolean suppressError)
	{
		dbStatus = DB_STATUS.DB_INSERT;
		boolean retval = DBServer.getInstance().insert(this, suppressError, "error inserting "+toString());
		// Status becomes DB_UPDATE whether or not the insert succeeded, so the next save() issues
		// an update and not a second insert.
		dbStatus = DBOps.DB_STATUS.DB_UPDATE;
		return retval; 
	}
	public boolean delete()
	{
		boolean retval = DBServer.getInstance().delete(this, "error deleting "+toString());
		// Once deleted, the object stays DB_DELETE, so any later save() deletes again.
		dbStatus = DBOps.DB_STATUS.DB_DELETE;
		return retval;
	}
	public boolean update()
	{
		boolean retval = DBServer.getInstance().update(this, "error updating "+toString());
		dbStatus = DBOps.DB_STATUS.DB_UPDATE;
		return retval; 
	}
	
	/* ==== Subclasses, Enumeration ==== */
	public enum DB_STATUS { DB_INSERT, DB_DELETE, DB_UPDATE };
	
	/* ==== Member Variables === */
	protected DB_STATUS dbStatus;
	protected boolean doneWithPersist = false;
}
