/*
 * Writes debug-only journal entries about file system operations to a commons-logging log. Each
 * public method returns at once unless AppSettings reports debug mode. Every journal entry starts
 * with a header of time, operation and whether the request came from the server. Tagged fields
 * follow as "tag::value" text on CRLF-started lines, with null values and a NONE status left out.
 * The whole entry is written as one info message, and a single lazily created instance is handed
 * out by getLog.
 */
package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileSystemCallback.FsStatus;
import com.elrador.filesystem.FileSystemCallback.OP;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FSLogger {

	private static Log log = LogFactory.getLog(FSLogger.class);
	private static FSLogger logger;
	private static String fieldSeperator = "::";
	private static String newLine = "\r\n";
	
	/**
	 * getNewBuffer formats each entry's time with this pattern, and Z appends the numeric zone
	 * offset.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
	"yyyy-MM-dd HH:mm:ssZ");
	
	private FSLogger() { 
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static FSLogger getLog() {
		if (logger == null) {
			logger = new FSLogger();
		}
		return logger;
	}
	
	public void journal(RemoteFile file, OP op, boolean serverRequest) {
		// Passes no additional file and a NONE status, so only the header and the file's fields
		// are printed.
		journal(file, null, op, FsStatus.NONE, serverRequest);
	}
	
	public void journal(String file, Object additional, OP op, boolean serverRequest) {
		// Passes no response and a NONE status, so after the header only file and additional can
		// appear.
		journal(file, additional, op, null, FsStatus.NONE, serverRequest);
	}
	
	public void journal(String file, OP op, 
			Map<String, Object> response, FsStatus status, boolean serverRequest) {
		journal(file, null, op, response, status, serverRequest);
	}
	
	public void journal(String file, Object additional, OP op, 
			Map<String, Object> response, FsStatus status, boolean serverRequest) {
		// Fields are appended in the order file, additional, status, response, and each one is
		// omitted when absent; the response map is printed through its toString.
		if (!AppSettings.isDebugMode()) {
			return;
		}
		StringBuffer buffer = getNewBuffer(op, serverRequest);
		safePrintObject(buffer, file, "file");
		safePrintObject(buffer, additional, "additional");
		safePrintStatus(buffer, status);
		safePrintObject(buffer, response, "response");
		log.info(buffer.toString());
	}
	
	public void journal(RemoteFile file, OP op, FsStatus status, boolean serverRequest) {
		journal(file, null, op, status, serverRequest);
	}
	
	public void journal(RemoteFile file, RemoteFile additional, OP op, FsStatus status, boolean serverRequest) {
		if (!AppSettings.isDebugMode()) {
			return;
		}
		StringBuffer buffer = getNewBuffer(op, serverRequest);
		safePrintFile(buffer, file);
		// The additional file is printed with the same file, size and remoteId tags as the first
		// one, so the two blocks are told apart only by their order.
		safePrintFile(buffer, additional);
		safePrintStatus(buffer, status);
		log.info(buffer.toString());
	}
	
	public void journal(RemoteFile file, String handle, long virtualPosition, long bytesRequested, 
			OP op, boolean serverRequest) {
		if (!AppSettings.isDebugMode()) {
			return;
		}
		StringBuffer buffer = getNewBuffer(op, serverRequest);
		safePrintFile(buffer, file);
		// The handle, virtualPosition and bytesRequested fields share one line joined by "::", for
		// example handle::h1::virtualPosition::0::bytesRequested::4096.
		buffer.append(newLine);
		buffer.append("handle");
		buffer.append(fieldSeperator);
		buffer.append(handle);
		buffer.append(fieldSeperator);
		buffer.append("virtualPosition");
		buffer.append(fieldSeperator);
		buffer.append(virtualPosition);
		buffer.append(fieldSeperator);
		buffer.append("bytesRequested");
		buffer.append(fieldSeperator);
		buffer.append(bytesRequested);
		log.info(buffer.toString());
	}	
	
	public void journal(RemoteFile file, String handle, long virtualPosition, long realPosition, 
			BufferInfo bufferInfo, OP op, boolean serverRequest) {
		// bufferInfo must not be null, because its size is read without a check.
		if (!AppSettings.isDebugMode()) {
			return;
		}
		StringBuffer buffer = getNewBuffer(op, serverRequest);
		safePrintFile(buffer, file);
		buffer.append(newLine);
		buffer.append("handle");
		buffer.append(fieldSeperator);
		buffer.append(handle);
		buffer.append(fieldSeperator);
		buffer.append("virtualPosition");
		buffer.append(fieldSeperator);
		buffer.append(virtualPosition);
		buffer.append(fieldSeperator);
		buffer.append("realPosition");
		buffer.append(fieldSeperator);
		buffer.append(realPosition);
		buffer.append(fieldSeperator);
		buffer.append("bytesReturned");
		buffer.append(fieldSeperator);
		buffer.append(bufferInfo.getSize());
		buffer.append(newLine);
		// The Base64 data is added only when the FS log level equals FINE and the array is
		// non-null; since the test is equality, a level such as FINEST leaves the data out.
		if (LogUtil.getInstance().getFSLogLevel() == Level.FINE && bufferInfo.hasData()) {
			buffer.append(newLine);
			buffer.append("data");
			buffer.append(fieldSeperator);
			buffer.append(bufferInfo.encodeBuffer());
		}
		log.info(buffer.toString());
	}	
	
	public void info(String string) {
		if (!AppSettings.isDebugMode()) {
			return;
		}
		log.info(string);
	}
	
	public void error(String string) {
		if (!AppSettings.isDebugMode()) {
			return;
		}
		log.error(string);
	}

	public void error(String string, Exception e) {
		if (!AppSettings.isDebugMode()) {
			return;
		}
		log.error(string, e);
	}
	
	/**
	 * A null file adds nothing; otherwise the method prints the remote path, the local size and
	 * the remote id.
	 */
	protected void safePrintFile(StringBuffer buffer, RemoteFile file) {
		if (file != null) {
			buffer.append(newLine);
			buffer.append("file");
			buffer.append(fieldSeperator);
			buffer.append(file.getRemotePath());
			buffer.append(fieldSeperator);
			buffer.append("size");
			buffer.append(fieldSeperator);
			buffer.append(file.getLocalSize());
			buffer.append(fieldSeperator);
			buffer.append("remoteId");
			buffer.append(fieldSeperator);
			buffer.append(file.getRemoteId());
		}	
	}
	
	/**
	 * The object is printed through StringBuffer.append, that is, through its toString.
	 */
	protected void safePrintObject(StringBuffer buffer, Object object, String tag) {
		if (object != null) {
			buffer.append(newLine);
			buffer.append(tag);
			buffer.append(fieldSeperator);
			buffer.append(object);
		}
	}

	/**
	 * status must not be null, because any value other than NONE, null included, reaches
	 * getStatus.
	 */
	protected void safePrintStatus(StringBuffer buffer, FsStatus status) {
		if (status != FsStatus.NONE) {
			buffer.append(newLine);
			buffer.append("status");
			buffer.append(fieldSeperator);
			buffer.append(status.getStatus());
		}	
	}
	
	/**
	 * Starts the entry with a CRLF, followed by the time, op and fromServer lines; op is printed
	 * through its toString.
	 */
	private StringBuffer getNewBuffer(OP op, boolean serverRequest) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(newLine);
		buffer.append("time");
		buffer.append(fieldSeperator);
		buffer.append(dateFormat.format(System.currentTimeMillis()));
		buffer.append(newLine);
		buffer.append("op");
		buffer.append(fieldSeperator);
		buffer.append(op);
		buffer.append(newLine);
		buffer.append("fromServer");
		buffer.append(fieldSeperator);
		buffer.append(serverRequest);
		return buffer;
	}
}
