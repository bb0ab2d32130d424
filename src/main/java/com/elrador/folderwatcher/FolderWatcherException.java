package com.elrador.folderwatcher;

/**
 * Subclass of <code>Exception</code> - indicates exceptional circumstances
 * during the execution of any <code>FolderWatcher</code> actions.
 */
public class FolderWatcherException extends Exception {
	/**
	 * Constructor.
	 * @param message the error message
	 */
	protected FolderWatcherException(final String message) {
		// Protected, so only this package and subclasses can create it.
		super(message);
	}

	/**
	 * A fixed id keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 9096550699581330332L;
}
