/*
 * A RemoteServerException with no error code. The empty constructor leaves the message null,
 * through the parent's no-argument constructor.
 */
package com.elrador.exceptions;

public class ServerOfflineException extends RemoteServerException {
	private static final long serialVersionUID = -1238436713153519261L;
	public ServerOfflineException(String msg) {
		super(msg);
	}
	public ServerOfflineException() {
	}
}
