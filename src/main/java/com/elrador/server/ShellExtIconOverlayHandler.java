/*
 * Serves one localhost client connection by reading one path per line and answering each. Each
 * path is resolved to a RemoteFile, first by physical path and then as a watched file. The reply
 * is the result of ServletHelper.getIconOverlayIndex, or "Unexpected action" when neither lookup
 * finds the file, and it is flushed straight away. Every running handler sits in a shared
 * synchronized set, joining it when run starts and leaving it when its read loop ends, so
 * closeConnections can reach all open sockets at shutdown.
 */
package com.elrador.server;

import com.elrador.file.RemoteFile;
import com.elrador.os.NativeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ShellExtIconOverlayHandler implements Runnable {
	private final PrintWriter out;
	private BufferedReader in;
	private Socket socket;
	private static Set<ShellExtIconOverlayHandler> handlers = Collections.synchronizedSet(new HashSet<ShellExtIconOverlayHandler>());	
	
	ShellExtIconOverlayHandler(Socket socket ) throws IOException {
		this.socket = socket;
		out = new PrintWriter( socket.getOutputStream() );        
        in = new BufferedReader( new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
	}	
	
	/**
	 * Closing a socket makes that handler's blocked readLine throw, which sends it into its
	 * finally block. Its removal from the set has to wait for this loop to finish, because the
	 * loop holds the set's own lock.
	 */
	public static void closeConnections() {
		synchronized( handlers ) {
			for( ShellExtIconOverlayHandler conn : handlers ) {
				conn.closeConnection();
			}
		}
		handlers.clear();
	}	
	
	private void closeConnection() {
		try {
			socket.close();
			out.close();
			in.close();
		} catch( IOException e ) {
			// ignore
		}
	}	
	
	public void run() {
		String inputLine;
		RemoteFile f;

		handlers.add( this );

		try {
			while ((inputLine = in.readLine()) != null)
			{
				// The stream is decoded as ISO-8859-1 so that each byte becomes exactly one char.
				// Turning the chars back into those bytes and decoding them as UTF-8 recovers the
				// path the client sent in UTF-8.
				inputLine = new String( inputLine.getBytes("ISO-8859-1"), "UTF8" ); //change encoding of string
				f = RemoteFile.getByPhysicalPath(inputLine);
				if( f == null )
					f = RemoteFile.getFileUnderWatch( new File( inputLine ), false );
				
				if( f == null ) {
					out.write("Unexpected action");
				} else {
					out.write( ServletHelper.getIconOverlayIndex( f ) );

					// Register the queried path with the shell cache
					NativeHelper.addToShellCache( inputLine );
				}
				out.flush();
			}
		} catch (IOException e) {
			// purposefully empty because we are suppressing this exception
		} finally {
			// This runs on end of stream and on any IOException, so the handler never stays in the
			// shared set after its connection is gone.
			closeConnection();
			handlers.remove( this );
		}
		
	}	
}
