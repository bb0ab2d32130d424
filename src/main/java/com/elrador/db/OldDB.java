/*
 * Wraps one HSQLDB file database behind static methods. initServer loads the driver, opens a
 * single connection, runs version-dependent setup SQL and code, and stores the instance; later
 * data-access helpers all go through that instance's shared Persist mapper. Each helper returns
 * null or false when the server is not started, synchronizes on the Persist object, and turns a
 * RuntimeSQLException into a log entry plus a null or false result. startWriteThrough and
 * endWriteThrough form a counted pair that disables delayed writes while any holder is active.
 * shutdownServer closes the connection; clearDB and deleteDB remove database files from disk.
 */
package com.elrador.db;

import com.elrador.app.Version;
import com.elrador.configuration.AppSettings;
import com.elrador.sync.SyncInfo;
import com.elrador.ui.MigrationDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import net.sf.persist.Persist;
import net.sf.persist.RuntimeSQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OldDB
{   
    public static final String                       DRIVER_NAME = "org.hsqldb.jdbcDriver";
    /**
     * Base file name; getDBPath joins it to the settings directory, and the HSQLDB file extensions
     * (.lck, .properties, .data, and so on) are appended to that path.
     */
    private static String                            dbName      = "ElradorClientProd";
    
    /**
     * Singleton set by initServer; started() only tests it for null, and shutdownServer closes its
     * connection without clearing this reference.
     */
    private static OldDB                             dbSrvr      = null;
    // nesting depth of startWriteThrough()/endWriteThrough() calls
    private static int                               writeThroughRefCount = 0;
    
	private static Log log = LogFactory.getLog( OldDB.class );
	
	private Persist persist;
	private Connection conn;
	
	protected OldDB( Connection conn )
    {
        this.conn = conn;
        this.persist = new Persist( conn );
        // Keeps prepared statements open after a read, so statements passed into the read and
        // readList overloads can be executed again.
        persist.setClosePreparedStatementsAfterRead( false );
	}
	
	/**
	 * Order matters: driver, lock-file removal, new-database check, connect, startWriteThrough,
	 * migration, then endWriteThrough in finally. If getConnection throws, dbSrvr stays unset and
	 * the finally call is a no-op.
	 */
	public static void initServer()
	{
		try
		{
	        Class.forName( DRIVER_NAME );
		}
		catch( ClassNotFoundException e ) {
			log.fatal( "could not load db driver: " + DRIVER_NAME, e );
		}
		
		try
		{
		    // A leftover .lck lock file is removed before connecting, so HSQLDB can open the
		    // files.
		    File dbTempFile = new File( getDBPath() + ".lck" );
		    if( dbTempFile.exists() )
		        dbTempFile.delete();

			// No .properties file means no database yet, so the connection string omits
			// ifexists=true and HSQLDB creates it.
			boolean isNewDb = !new File( getDBPath() + ".properties" ).exists();
			
			Connection newConn = DriverManager.getConnection( getConnectionString( isNewDb ), "sa", "" );
            dbSrvr = new OldDB( newConn );
            
			startWriteThrough();
			
			{
	            Version version = Version.getCurrentVersion();
	            boolean showUI = SQLConstants.needToShowUI( version );
	            
	            if( showUI )
	            {
	                // syncExec blocks until the dialog exists, so md is set before the loop below
	                // reports progress to it.
	                ZumoUI.syncExec( new SafeRunnable()
	                {
                        public void safeRun()
                        {
                            md = new MigrationDialog();
                            md.open();
                        }
	                });
	            }
	            
			    // The setup script is one string of statements separated by ';', and each piece is
			    // executed on its own.
			    String[] sqls = SQLConstants.getSQL( version, isNewDb ).split( "\\;" );
	            
	            long totalSqlsToDo = sqls.length;
	            long sqlIndex = 0; 
	            for( String sql : sqls )
	            {
	                try
	                {	                    
	                    if( showUI )
	                    	md.setSelection( (int)(sqlIndex++ * MigrationDialog.MAX_PROGRESS / totalSqlsToDo) );
	                    
	                    newConn.prepareStatement( sql ).execute();
	                }
	                catch( SQLException e )
	                {
	                    // A failing statement is only logged; the remaining statements still run.
	                    log.error( "Error executing sql statement: " + e );
	                }
                }
                
	            if( showUI )
	            	md.setSelection( MigrationDialog.MAX_PROGRESS );
	            
	            boolean reloadData = SQLConstants.needReloadData( version );
	            if( reloadData )
	            {
	                SyncInfo info = SyncInfo.getInstance();
	                info.setLastSynced( 0 );
	                info.save();
	            }
	            
                SQLConstants.runCode( version, md );
	            
	            // The version is saved as LATEST_VERSION after the SQL and code steps have run.
	            version.setVersion( SQLConstants.LATEST_VERSION );
	            boolean versionSaved = version.save();
	            
	            if( versionSaved )
	            {
    	            if( reloadData )
    	            {
    		            // The restart reopens the database after sync data is reset.
    		            // writeThroughRefCount is static and still 1 here, so the nested call's
    		            // start and end only move the count, and this call's finally issues the
    		            // final SET WRITE_DELAY on the new connection.
    		            shutdownServer();
    		            initServer();
    	            }
	            }
	            else
	            {
	                log.error( "Could not save version info" );
	            }
	        }
		}
		catch( SQLException e ) {
			log.fatal( "could not set up to db", e );
		}
		finally
		{
			endWriteThrough();
			
			if( md != null )
			{
				// Closed asynchronously on the UI thread, even when setup failed.
				ZumoUI.asyncExec( new SafeRunnable()
				{  
					public void safeRun()
					{
						md.close();
					}
				});
			}
		}
	}
	
	public static OldDB getInstance()
	{
		return dbSrvr;
	}
	
	/**
	 * Needs initServer to have set the instance; getInstance returns null otherwise.
	 */
	public static Connection getConnection() {
		return getInstance().conn;
	}

	/**
	 * Static so the anonymous runnables and the finally block share the dialog created on the UI
	 * thread.
	 */
	private static MigrationDialog md;
	
	public static String getConnectionString( boolean createNewDb ) {
		// Example: for path /x/ElradorClientProd and an existing database this gives
		// "jdbc:hsqldb:file:/x/ElradorClientProd;ifexists=true", which makes HSQLDB refuse to
		// create a new one.
		return "jdbc:hsqldb:file:" + getDBPath() +  (createNewDb ? "" : ";ifexists=true");
	}
	
	public static String getDBPath() {
		return AppSettings.getDBDirectory().getAbsolutePath() + "/" + dbName;
	}
	
	public static boolean hasOldDB()
	{
	    return new File( getDBPath() + ".data" ).exists();
	}
	
	/**
	 * The SQL "shutdown" makes HSQLDB write and close its files before the JDBC close. On
	 * SQLException, conn and persist keep their values.
	 */
	private void shutdownAndClose()
	{
		if( conn == null )
			return;
		
		try
		{
			conn.createStatement().execute( "shutdown" );
			conn.close();
			conn = null;
			persist = null;
		}
		catch( SQLException e ) {
			log.error( "Could not close db", e );
		}
	}
	
	public static void shutdownServer()
	{
		if( dbSrvr != null )
			dbSrvr.shutdownAndClose();
	}
	
	public static void clearDB()
	{
	    // Removes the whole database directory, unlike deleteDB, which removes only this
	    // database's files.
	    FileUtility.delete( AppSettings.getDBDirectory() );
	}
	
	public static boolean started() {
		return dbSrvr != null;
	}
		
	public static PreparedStatement getPreparedStatement( String sql )
	{
		if( !started() )
			return null;
		
		Persist p = getPersist();
		synchronized( p )
		{ 
		    return p.getPreparedStatement( sql );
		}
	}
	
	/**
	 * msg is used only as the log text on failure; null means not started, no result, or an error.
	 */
	public static <T> T read( Class<T> clazz, String sql, String msg, Object... args )
	{
		if( !started() )
			return null;
		
	    T ret = null;
	    Persist p = getPersist();
		synchronized( p )
		{
		    try
		    {
		        ret = p.read( clazz, sql, args );
		    } 
		    catch( RuntimeSQLException e ) {
		        log.error( msg, e );
		        ret = null;
		    }
		}
	    return ret;
	}

	public static <T> T read( Class<T> clazz, PreparedStatement ps, String call, Object... args )
	{
		if( !started() )
			return null;
		
	    T ret = null;
	    Persist p = getPersist();
		synchronized( p )
		{
		    try
		    {
		        ret = p.read( clazz, ps, args );
		    }
		    catch( RuntimeSQLException e ) {
		        log.error( call, e );
		        ret = null;
		    }
		}
	    return ret;
	}
	
	public static <T> T read( Class<T> clazz, PreparedStatement ps, String call )
	{
		if( !started() )
			return null;
		
	    T ret = null;
	    Persist p = getPersist();
		synchronized( p )
		{
		    try
		    {
		        ret = p.read( clazz, ps );
		    }
		    catch( RuntimeSQLException e ) {
		        log.error( call, e );
		        ret = null;
		    }
		}
	    return ret;
	}
	
	/**
	 * Also catches a NullPointerException thrown inside Persist and returns null.
	 */
	public static <T> T readByPrimaryKey( Class<T> clazz, String msg, Object... pk )
	{
		if( !started() )
			return null;
		
	    T ret = null;
	    Persist p = getPersist();
		synchronized( p )
		{
		    try
            {
                ret = p.readByPrimaryKey( clazz, pk );
            }
		    catch( RuntimeSQLException e ) {
		    	log.error( msg, e );
                ret = null;
            }
		    catch( NullPointerException e ) {
		    	log.error( "Null pointer exception in readByPrimary key. Shouldn't happen", e );
                ret = null;
		    }
		}
	    return ret;
	}

	/**
	 * A null result means not started or a failed query.
	 */
	public static <T> List<T> readList( Class<T> clazz, PreparedStatement ps, String call, Object... args )
	{
		if( !started() )
			return null;
		
	    List<T> ret = null;
	    Persist p = getPersist();
		synchronized( p )
		{
		    try
	        {
	            ret = p.readList( clazz, ps, args );
	        }
		    catch( RuntimeSQLException e ) {
		        log.error( call, e );
		        ret = null;
		    }
		}
	    return ret;
	}
	
	public static <T> List<T> readList( Class<T> clazz, String sql, String call, Object... args )
	{
		if( !started() )
			return null;
		
	    List<T> ret = null;
	    Persist p = getPersist();
		synchronized( p )
		{
		    try
	        {
	            ret = p.readList( clazz, sql, args );
	        }
		    catch( RuntimeSQLException e ) {
		        log.error( call, e );
		        ret = null;
		    }
		}
	    return ret;
	}

	/**
	 * Returns false when not started or when Persist throws; msg is logged only in the latter
	 * case.
	 */
	public static boolean update( DBOps o, String msg )
	{
        boolean ret;
		if( !started() )
		{
			ret = false;
		}
		else
		{
			Persist p = getPersist();
			synchronized( p )
	        {
	            try
	            {
	                p.update( o );
	                ret = true;
	            }
	            catch( RuntimeSQLException e ) {
	                ret = false;
	                log.error( msg, e );
	            }
	        }
		}
		return ret;
	}
		
	public static boolean delete( DBOps o, String msg )
	{
        boolean ret;
		if( !started() )
		{
			ret = false;
		}
		else
		{
			Persist p = getPersist();
			synchronized( p )
			{
	            try
	            {
	                p.delete( o );
	                ret = true;
	            }
	            catch( RuntimeSQLException e ) {
	                ret = false;
	                log.error( msg, e );
	            }
			}
		}
		return ret;
	}
	
	public static boolean insert( DBOps o, String msg )
	{
		return insert( o, false, msg );
	}
	
	/**
	 * failIsOk only suppresses the log entry; the result is still false on failure.
	 */
	public static boolean insert( DBOps o, boolean failIsOk, String msg )
	{
        boolean ret;
		if( !started() )
		{
			ret = false;
		}
		else
		{
			Persist p = getPersist();
			synchronized( p )
			{
			    try
			    {
			        p.insert( o );
			        
                    // fetch the generated id of the inserted row
                    if( o instanceof Identifiable )
                    {
            			PreparedStatement ps = SQL.CALL_IDENTITY.prepared();
    			        ((Identifiable)o).setId( p.read( Long.class, ps ) );
                    }
                    
                    ret = true;
			    }
			    catch( RuntimeSQLException e ) {
                    ret = false;
                    if( !failIsOk )
                        log.error( msg, e );
			    }
			}
		}
		return ret;
	}
	
	public static boolean executeUpdate( String sql, String msg, Object... args )
	{
        boolean ret;
		if( !started() )
		{
			ret = false;
		}
		else
		{
			Persist p = getPersist();
			synchronized( p )
			{
			    try
			    {
			        p.executeUpdate( sql, args );
			        ret = true;
			    }
			    catch( RuntimeSQLException e ) {
                    ret = false;
                    log.error( msg, e );
			    }
			}
		}
		return ret;
	}
	
	/**
	 * Reference-counted: only the call that moves the count from 0 to 1 issues SET WRITE_DELAY
	 * FALSE and can return true. Nested calls return false but still increment. For start, start,
	 * end, end the statements sent are FALSE, none, none, 2000 MILLIS. The count rises even if the
	 * SET fails.
	 */
	public static boolean startWriteThrough()
	{
	    boolean ret = false;
		if( !started() )
		{
			ret = false;
		}
		else
		{
			Persist p = getPersist();
			synchronized( p )
			{
				// Resets a negative count, so the next start is treated as the first.
				if( writeThroughRefCount < 0 )
					writeThroughRefCount = 0;
				
				if( writeThroughRefCount == 0 )
				{
					try
		            {
		                p.executeUpdate( "SET WRITE_DELAY FALSE" );
		                ret = true;
		            }
		            catch( RuntimeSQLException e ) {
		                ret = false;
		                log.error( "Could not start db write through", e );
		            }
				}
				++writeThroughRefCount;
			}
		}
		return ret;
	}
	
	public static boolean endWriteThrough()
	{
	    boolean ret = false;
		if( !started() )
		{
			ret = false;
		}
		else
		{
			Persist p = getPersist();
			synchronized( p )
			{
				// The count never drops below 0, and when it is already 0 the delay statement is
				// still sent.
				if( writeThroughRefCount > 0 )
					--writeThroughRefCount;
				
				if( writeThroughRefCount == 0 )
				{
					try
		            {
		                p.executeUpdate( "SET WRITE_DELAY 2000 MILLIS" );
		                ret = true;
		            }
		            catch( RuntimeSQLException e ) {
		                ret = false;
		                log.error( "Could not end db write through", e );
		            }
				}
			}
		}
		return ret;
	}
	
	public static boolean initWriteThrough()
	{
	    // Relies on endWriteThrough at count 0 sending SET WRITE_DELAY 2000 MILLIS without
	    // changing the count.
	    return endWriteThrough();
	}
	
	private Persist getInternalPersist()
	{
		return persist;
	}
	
	/**
	 * Dereferences dbSrvr directly; each caller checks started() first.
	 */
	private static Persist getPersist()
	{
		return dbSrvr.getInternalPersist();
	}
	
	protected static void deleteDB()
	{
	    String[] extensions = new String[] { "backup", "data", "log", "properties", "script" };
	    for( String ext : extensions )
	    {
        	File f = new File( getDBPath() + "." + ext );
        	// Files that cannot be deleted now are scheduled for deletion when the JVM exits; the
        	// .lck file is not in the list.
        	if( f.exists() && !f.delete() )
        	    f.deleteOnExit();
	    }
	}
}
