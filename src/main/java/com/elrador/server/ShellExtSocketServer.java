/*
 * Runs the loopback-only listener for shell extension socket requests, with the same singleton,
 * startup and shutdown pattern as the icon overlay server. The differences are its port range,
 * 7700 to 7719, its published name, "socket", and its handler type, ShellExtCacheHandler.
 * getServer must succeed before startup or shutdown are called, since both use the instance it
 * returns. run hands each accepted socket to a two-thread pool.
 */
package com.elrador.server;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.util.HelperFileWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShellExtSocketServer implements StartupComponent, ShutdownComponent, Runnable {
    private static final int NUM_THREADS = 2;

    private static final String PORT_FILE_NAME = "socket"; //$NON-NLS-1$

	private static ShellExtSocketServer server;
	
	private ServerSocket socket;
	private ExecutorService pool;
	private Thread waitThread;
	private boolean isListening;

	private static Log log = LogFactory.getLog("com.elrador.server.ShellExtSocketServer");	

	public static ShellExtSocketServer getServer() {
		if( server == null ) {
			// Port 7700 is tried first, and each bind failure moves on to the next port. After
			// 7719 fails, the loop exits with port 7720 and getServer returns null.
			int port = 7700;
			boolean bound = false;
			do {
				try {
					server = new ShellExtSocketServer(port);
					bound = true;
				} catch (IOException e) {
					log.info("Port "+port+" is taken, trying: " + (port+1), e);
					port++;
				}
			} while( !bound && port < 7720);

			if( bound ) {
				AppSettings.setServerPort(PORT_FILE_NAME, port);
				HelperFileWriter.register(PORT_FILE_NAME, Integer.toString(port));
			}
		}

		return server;
	}
	
	private ShellExtSocketServer( int port ) throws IOException {
		// The server binds only to loopback and uses the default backlog.
		socket = new ServerSocket( port, 0, InetAddress.getByName( null ) );
		pool = Executors.newFixedThreadPool(NUM_THREADS);
	}
	
	public void startup() {
		if( isListening ) {
			return;
		}
		
		waitThread = new Thread( this, "ShellExtSocketServer" );
		waitThread.setDaemon( true );
		// isListening is set before the daemon thread starts, and a second startup call returns
		// early while it is true.
		isListening = true;
		waitThread.start();		
	}

	public void shutdown() throws ComponentException {
		isListening = false;
		// ShellExtCacheHandler.closeConnections is called before the pool is shut down and the
		// socket is closed. The flag is already false, so the accept loop exits when close makes
		// accept throw.
		ShellExtCacheHandler.closeConnections();

	      // Shutdown and wait for finish
		pool.shutdown();
		
	    try {
	    	socket.close();
		    // The pool gets a one-second graceful wait, then interruption and a second wait. Any
		    // exception, including an interrupt, becomes a ComponentException, which skips the
		    // unregister and join below.
		    if( !pool.awaitTermination( 1, TimeUnit.SECONDS ) ) {
		    	pool.shutdownNow();
		    	if( !pool.awaitTermination( 1, TimeUnit.SECONDS ) ) {
			    	log.error("Server Socket Thread pool did not terminate");
		    	}
		    }
	    } catch( Exception e ) {
		      throw new ComponentException( e );
		    }
	    
	    HelperFileWriter.unregister(PORT_FILE_NAME);

		try {
			// This waits at most one millisecond for the accept thread.
			if( waitThread != null && waitThread.isAlive() )
				waitThread.join(1);
		} catch (InterruptedException e) {
			log.error("Server socket thread was interruped", e);
		}
	}

	public void run() {
		while (isListening) {
			try {
			     // Each accepted connection becomes one pool task, and handler construction errors
			     // are swallowed like accept errors.
			     ShellExtCacheHandler h = new ShellExtCacheHandler( socket.accept() );
			     pool.execute( h );
			} catch (IOException e) {
				// ignore the error
			}
		}		
	}	
}
