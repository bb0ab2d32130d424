/*
 * DBServer is a lazily created singleton that owns the one SQLite connection and its Persist
 * wrapper, and every read and write issued by DBOps goes through it. startup loads the driver,
 * settles leftover hsqldb files, connects, turns off autocommit, builds the schema when needed,
 * copies an old hsqldb database over behind a modal dialog, and then runs version migrations,
 * restarting itself if any ran. Each data operation checks three things in order: it returns null
 * or false while the application shuts down, forwards to OldDB while shouldUseOldDB is set, and
 * returns null or false when not connected. Otherwise it locks the shared Persist. Transactions
 * are explicit BEGIN and COMMIT statements counted in a static counter.
 */
package com.elrador.db;

import com.elrador.app.Application;
import com.elrador.app.Version;
import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.ui.MigrationDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.persist.Persist;
import net.sf.persist.RuntimeSQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DBServer implements StartupComponent, ShutdownComponent
{
	/* ==== Static Variables ==== */
	public static final String DRIVER_NAME = "org.sqlite.JDBC";
	/**
	 * The file name only; getDBPath joins it to the configured database directory.
	 */
	private static String dbName = "zumodrive.db";
	private static DBServer instance;
	private static Log log = LogFactory.getLog(DBServer.class);
	/**
	 * The number of startTransaction calls not yet matched by finishTransaction. It is static, so
	 * every caller shares one count, and finishTransaction never lets it drop below zero.
	 */
	private static int transactionCount = 0;
	
	/* ==== Member Variables ==== */
	private Persist persist;
	private Connection conn;
	/**
	 * While true, every data operation goes to OldDB instead of SQLite, and shouldUseLimit returns
	 * false.
	 */
	private boolean shouldUseOldDB = false;
	/**
	 * Set inside the UI runnable during migration; migrateOldDB reports progress to it and the
	 * finally block in startup closes it.
	 */
	private MigrationDialog md = null;
	
	private DBServer() {}
	
	/* ==== Instance Methods ==== */
	public static DBServer getInstance()
	{
		if (instance == null)
			instance = new DBServer();
		return instance;
	}
	
	public void startup() throws ComponentException
	{
		// Returns at once while a connection is open, which also lets shutdown followed by startup
		// act as a restart.
		if (conn != null)
			return;
		
		try
		{
			// Loading the class registers the SQLite driver with DriverManager. A failure is only
			// logged, so getConnection below then throws the SQLException that the outer catch
			// logs.
			Class.forName(DRIVER_NAME);
		}
		catch(ClassNotFoundException e)
		{
			log.fatal("could not load db driver: "+DRIVER_NAME,e);
		}
		
		try
		{
			File dbFile = new File(getDBPath());
			
			// remove hsqldb instances if possible
			if(OldDB.hasOldDB())
			{
				// When hsqldb files remain after a finished migration they are deleted. Otherwise
				// any existing SQLite file is deleted, so needsSetup becomes true and the
				// migration fills a fresh database.
				if(MiscSettings.getDBMigrated())
					OldDB.deleteDB();
				else if(dbFile.exists())
					dbFile.delete();
			}
			
			// check to see if we need to create the db file
			boolean needsSetup = !dbFile.exists();
			
			// make sure we have a directory to work in
			if(needsSetup && !dbFile.getParentFile().exists())
				dbFile.getParentFile().mkdirs();
			
			// connect/create to the db
			conn = DriverManager.getConnection(getConnectionString());	
			
			persist = new Persist(conn);
			// Statements stay open after a read so that ones handed out by getPreparedStatement
			// can be used again; the read methods clear their parameters through resetStatement
			// instead.
			persist.setClosePreparedStatementsAfterRead(false);
			
			// turn off autocommits for efficiency
			try
			{
				// With autocommit off, writes persist only through the explicit COMMIT statements
				// that finishTransaction and startTransaction issue.
				getConnection().setAutoCommit(false);
				// Issues a COMMIT with transactionCount at 0; no BEGIN follows, and the count goes
				// to -1 and is clamped back to 0.
				finishTransaction();
				// perform database setup if necessary. This is done by making sure we can get at tables
				if(needsSetup || !tableExists(SQL.GET_SPECIAL_FILE_OP_BY_TYPE))
					Migration.runInitialSetup();
			}
			catch (SQLException e)
			{
				// A failure here, including one from the initial setup, is only logged and startup
				// goes on.
				log.error("Setting autocommit failed" , e);
			}
			
			// see if we are done working with hsqldb
			if(!OldDB.hasOldDB())
			{
				// hsqldb not there
				MiscSettings.setDBMigrated(true);
				// With the flag set, later startups that find hsqldb files delete those files
				// instead of the SQLite file.
				MiscSettings.save();
			}
			else
			{
				// SQLite implementation has not been migrated yet.
				try
				{
					// use the old db for the sake of migration
					shouldUseOldDB = true;
					// Only OldDB.initServer and SQL.reset run with routing sent to OldDB.
					// migrateOldDB then writes through the SQLite connection and reads through
					// OldDB.getConnection directly.
					OldDB.initServer();
					SQL.reset();
					shouldUseOldDB = false;
					
					// show modal dialog
					ZumoUI.syncExec(new SafeRunnable()
					{
						@Override
						public void safeRun()
						{
							// The dialog is made on the UI side and stored in md, so the migration
							// code and the finally block can reach it.
							md = new MigrationDialog();
							md.setText("Did you know: In 1998, Sony accidently sold 700,000 camcorders that had the technology to see through people's clothes.");
							md.open();
						}
					});
					
					// track progress so we can make sure it takes at least 10 seconds
					long timeStart = System.currentTimeMillis();
					
					// do the migration
					migrateOldDB();
					
					// test to make sure they match
					verifyDB();
					
					// perfect. Update the version
					Version version = Version.getCurrentVersion();
					// Stores version 0 before runMigrations is called later in startup.
					version.setVersion(0);
					version.save();
					
					// all done, make sure we don't migrate again
					MiscSettings.setDBMigrated(true);
					// The flag is saved before the hsqldb files are removed. If the removal fails,
					// the next startup deletes those files at the check near the top instead of
					// wiping the migrated SQLite data.
					MiscSettings.save();
					
					// close down hsqldb and delete its files
					OldDB.shutdownServer();
					OldDB.deleteDB();
					
					// ================== show for at least ten seconds
					long timeElapsed = System.currentTimeMillis() - timeStart;
					// The dialog stays up at least this long: a migration that took 3200 ms sleeps
					// another 6800 ms, and one that took 12000 ms does not sleep.
					final long MIN_TIME = 10000L;
					if(timeElapsed < MIN_TIME)
						Thread.sleep(MIN_TIME - timeElapsed);
					// ==================
				}
				catch(InterruptedException e)
				{
				}
				catch (Exception e)
				{
					// Any failure, including a mismatch thrown by checkResult, leaves the migrated
					// flag unset. The next startup then deletes the SQLite file and migrates
					// again.
					log.fatal("Could not migrate from HSQLDb", e);
				}
				finally
				{
					// Reset here too, so an exception thrown by OldDB.initServer or SQL.reset
					// cannot leave routing pointed at OldDB.
					shouldUseOldDB = false;
					RemoteFile.resetCache();
					Quota.resetCache();
					// destroy window
					if (md != null)
					{
						// Closed on the UI thread without waiting, and only if the dialog was
						// created.
						ZumoUI.asyncExec(new SafeRunnable()
						{
							@Override
							public void safeRun()
							{
								md.close();
							}
						});
					}
				}
			}
			
			// run any migrations that still need to be run
			Version version = Version.getCurrentVersion();
			// The replacement 0 is set only on the returned object and is not saved here.
			if (version.getVersion() == Version.NO_VERSION)
				version.setVersion(0);
			// When migrations ran, the connection is closed and startup runs again. The recursion
			// ends once runMigrations returns false.
			if(Migration.runMigrations())
			{
				shutdown();
				startup();
			}
		}
		catch(SQLException e)
		{
			// conn may stay null here, so started() is false and every data operation returns null
			// or false.
			log.fatal("could not set up to db",  e);
		}
	}
	
	public void shutdown()
	{
		if(conn == null)
			return;
		
		try
		{
			conn.close();
			// Both fields are cleared only when close succeeds; if close throws, started() stays
			// true.
			conn = null;
			persist = null;
		}
		catch(SQLException e)
		{
			log.error("Could not close db", e);
		}
	}
	
	/* ==== Getters and Setters ==== */
	public Connection getConnection()
	{
		return conn;
	}
	public boolean shouldUseLimit()
	{
		return !shouldUseOldDB;
	}
	public String getConnectionString()
	{
		return "jdbc:sqlite:"+getDBPath();
	}
	
	public String getDBPath()
	{
		// An absolute path built from the configured database directory plus dbName.
		return new File(AppSettings.getDBDirectory().getAbsolutePath(), dbName).getAbsolutePath();
	}
	
	/* ==== Public API ==== */
	public void clearDB()
	{
		// Deletes the whole database directory without closing the connection or changing any
		// field.
		FileUtility.delete(AppSettings.getDBDirectory());
	}
	
	public boolean started()
	{
		return conn !=null;
	}
	
	/* ==== DB Operations ==== */
	public PreparedStatement getPreparedStatement(String statement)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return null;
		
		// Routing order shared by every data operation: shutdown check, then OldDB, then
		// connection check, then the Persist lock.
		if(shouldUseOldDB)
			return OldDB.getPreparedStatement(statement);
		if(!started())
			return null;
		PreparedStatement retval = null;
		// Locking the Persist instance puts all statement use through this server in sequence on
		// the one connection.
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			retval = aPersist.getPreparedStatement(statement);
		}
		
		return retval;
	}
	
	public void resetStatement(PreparedStatement pstmt)
	{
		if(Application.getInstance().isShuttingDown())
			return;
		if(pstmt == null)
			return;
		
		try
		{
			// Clears the bound values so the same statement can be bound again by its next user.
			// Errors are only logged, and null or shutdown returns at once.
			pstmt.clearParameters();
		}
		catch(SQLException se)
		{
			log.error("Error during reset of: "+ pstmt, se);
		}
	}
	
	public <T> T read(Class<T> type, String sql, String errorMessage, Object... params)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return null;
		
		if(shouldUseOldDB)
			return OldDB.read(type, sql, errorMessage, params);
		if(!started())
			return null;
		T retVal = null;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				// This overload passes a SQL string to Persist and does not call resetStatement.
				retVal = aPersist.read(type, sql, params);
			}
			catch(RuntimeSQLException e)
			{
				log.error(errorMessage, e);
				retVal = null;
			}
		}
		return retVal;
	}
	
	public <T> T read(Class<T> type, PreparedStatement sql, String errorMessage, Object... params)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return null;
		
		if(shouldUseOldDB)
			return OldDB.read(type, sql, errorMessage, params);
		if(!started())
			return null;
		T retVal = null;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				retVal = aPersist.read(type, sql, params);
			}
			catch(RuntimeSQLException e)
			{
				log.error(errorMessage, e);
				retVal = null;
			}
			finally
			{
				// Runs in finally, still inside the lock, so the parameters are cleared even when
				// the read fails.
				resetStatement(sql);
			}
		}
		return retVal;
	}

	/**
	 * Uses whatever values the caller has already bound on the statement, then clears them after
	 * the read.
	 */
	public <T> T read(Class<T> type, PreparedStatement sql, String errorMessage)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return null;
		
		if(shouldUseOldDB)
			return OldDB.read(type, sql, errorMessage);
		if(!started())
			return null;
		T retVal = null;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				retVal = aPersist.read(type, sql);
			}
			catch(RuntimeSQLException e)
			{
				log.error(errorMessage, e);
				retVal = null;
			}
			finally
			{
				resetStatement(sql);
			}
		}
		return retVal;
	}
	
	public <T> List<T> readList(Class<T> type, PreparedStatement sql, String errorMessage, Object... params)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return null;
		
		if(shouldUseOldDB)
			return OldDB.readList(type, sql, errorMessage, params);
		if(!started())
			return null;
		List<T> retVal = null;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				// Same pattern as the single-row read, returning the whole result as a list or
				// null on failure.
				retVal = aPersist.readList(type, sql, params);
			}
			catch(RuntimeSQLException e)
			{
				log.error(errorMessage, e);
				retVal = null;
			}
			finally
			{
				resetStatement(sql);
			}
		}
		return retVal;
	}
	
	public <T> List<T> readList(Class<T> type, String sql, String errorMessage, Object... params)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return null;
		
		if(shouldUseOldDB)
			return OldDB.readList(type, sql, errorMessage, params);
		if(!started())
			return null;
		List<T> retVal = null;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				// Like the string read, this leaves no statement to reset.
				retVal = aPersist.readList(type, sql, params);
			}
			catch(RuntimeSQLException e)
			{
				log.error(errorMessage, e);
				retVal = null;
			}
		}
		return retVal;
	}

	public boolean update(DBOps object, String errorMessage)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return false;
		
		if(shouldUseOldDB)
			return OldDB.update(object, errorMessage);
		boolean retVal = false;
		if(!started())
			return retVal;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				// Returns true only if Persist.update throws no RuntimeSQLException.
				aPersist.update(object);
				retVal = true;
			}
			catch(RuntimeSQLException e)
			{
				retVal = false;
				log.error(errorMessage, e);
			}
		}
		return retVal;
	}

	public boolean delete(DBOps object, String errorMessage)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return false;
		
		if(shouldUseOldDB)
			return OldDB.delete(object, errorMessage);
		boolean retVal = false;
		if(!started())
			return retVal;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				// Same pattern as update: true only when Persist.delete throws no
				// RuntimeSQLException.
				aPersist.delete(object);
				retVal = true;
			}
			catch(RuntimeSQLException e)
			{
				retVal = false;
				log.error(errorMessage, e);
			}
		}
		return retVal;
	}

	public boolean insert(DBOps object, String errorMessage)
	{
		return insert(object, false, errorMessage);
	}
	public boolean insert(DBOps object, boolean suppressLog, String errorMessage)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return false;
		
		if(shouldUseOldDB)
			return OldDB.insert(object, suppressLog, errorMessage);
		boolean retVal = false;
		if(!started())
			return retVal;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				aPersist.insert(object);
				if(object instanceof Identifiable)
					((Identifiable)object).setId(aPersist.read(Long.class, SQL.CALL_IDENTITY.prepared()).longValue());
				retVal = true;
			}
			catch(RuntimeSQLException e)
			{
				retVal = false;
				// With suppressLog the failure still returns false, but nothing is logged.
				if(!suppressLog)
					log.error(errorMessage, e);
			}
		}
		
		return retVal;
	}

	public boolean executeUpdate(String updateStatement, String errorMessage, Object... params)
	{
		// don't create a prepared statement if the application is shutting down. It just makes a mess
		if(Application.getInstance().isShuttingDown())
			return false;
		
		if(shouldUseOldDB)
			return OldDB.executeUpdate(updateStatement, errorMessage, params);
		boolean retVal = false;
		if(!started())
			return retVal;
		synchronized (getPersist())
		{
			Persist aPersist = getPersist();
			try
			{
				aPersist.executeUpdate(updateStatement, params);
				retVal = true;
			}
			catch(RuntimeSQLException e)
			{
				retVal = false;
				log.error(errorMessage, e);
			}
		}
		return retVal;
	}
	
	public synchronized void startTransaction()
	{
		if(Application.getInstance().isShuttingDown())
			return;
		
		if(shouldUseOldDB)
		{
			// The old database has no counter; it gets write-through start and end calls instead.
			OldDB.startWriteThrough();
		}
		else
		{
			// A nested start commits the open work first. For example, count 1 gives COMMIT, then
			// BEGIN, then count 2.
			if(transactionCount > 0)
				executeUpdate("COMMIT","Could not finish previous transaction");
			executeUpdate("BEGIN TRANSACTION","Could not start transaction");
			transactionCount++;
		}
	}
	
	public synchronized void finishTransaction()
	{
		if(Application.getInstance().isShuttingDown())
			return;
		
		if(shouldUseOldDB)
		{
			OldDB.endWriteThrough();
		}
		else
		{
			// Commits, then reopens a transaction if an outer level is still open. Count 2 gives
			// COMMIT, BEGIN, count 1; count 1 gives COMMIT, count 0.
			executeUpdate("COMMIT","Could not commit transaction");
			if(transactionCount > 1)
				executeUpdate("BEGIN TRANSACTION","Couldn't restart transaction");
			
			transactionCount--;
			if(transactionCount < 0)
				transactionCount = 0;
		}
	}
	
	public static boolean tableExists(SQL sql)
	{
		try
		{
			// Treats a successful prepare as proof that the table exists. Only RuntimeSQLException
			// maps to false; other exceptions propagate.
			sql.prepared();
			return true;
		}
		catch(RuntimeSQLException ex)
		{
			// most likely a error preparing the statement, meaning the table doesn't exist
			log.error("could not generate prepared statement. Table most likely doesn't exist. ", ex);
			return false;
		}
	}
	
	
	/* ==== Utility Methods ==== */
	private Persist getPersist()
	{
		return persist;
	}
	
	private void migrateOldDB() throws SQLException
	{
		//=================== define table names
		String[] tables = {"RemoteFile",
				           "SyncInfo",			         
				           "ShareAction",
				           "NotificationHistoryItem",
				           "Version",
				           "Quota",
				           "FileConflictManager", 
				           "UserFilePrefs",
				           "Chunk",
				           "TransactionalOperation",
				           "SpecialFileOp"};
		//===================
		
		//=================== process each table
		for(int i = 0; i < tables.length; i++)
		{
			String tableName = tables[i];
			// Reports progress before each table, from 0 of 11 up to 10 of 11.
			md.progressUpdate(null, i, tables.length);
			migrateTable(tableName);
		}
		//===================
	}
	
	private void migrateTable(String tableName) throws SQLException
	{
		//=================== read table
		ResultSet rs = OldDB.getConnection().createStatement().executeQuery("SELECT * FROM "+tableName);
		ResultSetMetaData meta = rs.getMetaData();
		//===================
		
		//=================== create insert
		String sql = "INSERT INTO "+tableName+" VALUES (";
		String delimiter = "";
		boolean needToTrackIds = false;
		List<Long> ids = new ArrayList<Long>();
		// One placeholder per source column in column order, so the SQLite table must have the
		// same columns in the same order. Three columns give INSERT INTO Chunk VALUES (?,?,?).
		for(int i = 1; i <= meta.getColumnCount(); i++)
		{
			// Id sampling is turned on when any column is named id, in any letter case.
			if(!needToTrackIds && meta.getColumnName(i).equalsIgnoreCase("id"))
				needToTrackIds =true;
			sql += (delimiter + "?");
			delimiter = ",";
		}
		sql += ")";
		PreparedStatement write = getConnection().prepareStatement(sql);
		//===================
		
		//=================== migrate, with transactions included for performance
		int iRows = 0;
		// Starting from a count of 0, this issues BEGIN and sets the count to 1.
		startTransaction();
		try
		{
			final int ROWS_PER_COMMIT = 5000;
			while(rs.next())
			{
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					if(needToTrackIds)
					{
						if(meta.getColumnName(i).equalsIgnoreCase("id"))
						{
							ids.add(rs.getLong(i));
							// Sampling stops once the list exceeds 100, so the ids of the first
							// 101 rows are kept for checking after the copy.
							if(ids.size() > 100)
								needToTrackIds = false;
						}
					}
					
					int type = meta.getColumnType(i);
					switch(type)
					{
						case Types.BOOLEAN:
						{
							// Booleans are written as 1 or 0 integers.
							int param = rs.getBoolean(i) ? 1 : 0;
							write.setInt(i,param);
						}
						break;
						case Types.BIT:
						{
							write.setInt(i,rs.getInt(i));
						}
						break;
						case Types.VARBINARY:
						case Types.LONGVARBINARY:
						{
							write.setBytes(i,rs.getBytes(i));
						}
						break;
						case Types.BLOB:
						{
							Blob blob = rs.getBlob(i);
							// A null blob becomes SQL NULL. Otherwise all of its bytes are copied,
							// starting at JDBC position 1 and with the length cast to int.
							if(blob == null)
								write.setNull(i, type);
							else
								write.setBytes(i, blob.getBytes(1L, (int)blob.length()));
						}
						break;
						default:
						{
							// Any other column type is copied as whatever object the driver
							// returns.
							write.setObject(i,rs.getObject(i));
						}
						break;
					}
				}
				write.execute();
				// Clears the bindings before the next row is bound.
				write.clearParameters();
				iRows++;
				
				// Commits every 5000 rows. For example, 12000 rows give commits at 5000 and 10000,
				// and the last 2000 rows are committed by the finally block.
				if(iRows % ROWS_PER_COMMIT == 0)
				{
					finishTransaction();
					startTransaction();
				}
			}
			write.close();
			//===================
			
			//=================== test result
			for(Long id : ids)
				checkResult("SELECT * FROM "+tableName+" WHERE ID="+id.toString());
			log.info("Done migrating "+tableName);
		}
		finally
		{
			// Closes the source result set and commits whatever was copied, even when copying
			// failed.
			rs.close();
			finishTransaction();
		}
		//===================
	}
	
	private void verifyDB() throws Exception
	{
		// Compares row counts for seven of the eleven migrated tables; the other four are not
		// counted.
		checkResult("SELECT COUNT(*) FROM RemoteFile");
		checkResult("SELECT COUNT(*) FROM SyncInfo");
		checkResult("SELECT COUNT(*) FROM Chunk");
		checkResult("SELECT COUNT(*) FROM ShareAction");
		checkResult("SELECT COUNT(*) FROM UserFilePrefs");
		checkResult("SELECT COUNT(*) FROM TransactionalOperation");
		checkResult("SELECT COUNT(*) FROM SpecialFileOp");
	}
	
	/**
	 * Runs the same query on both databases and compares the results row by row until either side
	 * runs out. Any column mismatch throws SQLException, which aborts the migration.
	 */
	private void checkResult(String sql)  throws SQLException
	{
		Statement write = getConnection().createStatement();
		Statement read = OldDB.getConnection().createStatement();
		ResultSet rsWrite = write.executeQuery(sql);
		ResultSet rsRead = read.executeQuery(sql);
		try
		{
			while(rsWrite.next() && rsRead.next())
			{
				ResultSetMetaData meta = rsRead.getMetaData();
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					switch(meta.getColumnType(i))
					{
						case Types.INTEGER:
						case Types.BIT:
						case Types.BOOLEAN:
						case Types.BIGINT:
						{
							// Integer-like types are compared as longs, so a boolean read from the
							// old database matches its 1 or 0 copy.
							long write_param = rsWrite.getLong(i);
							long read_param = rsRead.getLong(i);
							if(write_param != read_param)
								throw new SQLException("Column "+i+" of "+sql+" did not match");
						}
						break;
						default:
						{
							Object write_param = rsWrite.getObject(i);
							Object read_param = rsRead.getObject(i);
							if(write_param instanceof byte[])
							{
								// Byte arrays are compared by content, not by reference.
								if(!Arrays.equals((byte[])write_param,(byte[])read_param))
									throw new SQLException("Column "+i+" of "+sql+" did not match");
							}
							else if(write_param != read_param && !write_param.equals(read_param))
								throw new SQLException("Column "+i+" of "+sql+" did not match");
						}
						break;
					}
				}
			}
		}
		finally
		{
			// Both result sets and both statements are closed even when a mismatch is thrown.
			rsWrite.close();
			rsRead.close();
			write.close();
			read.close();
		}
	}
}
