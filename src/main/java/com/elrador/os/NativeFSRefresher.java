package com.elrador.os;

import com.elrador.WindowsZFSJNI;
import com.elrador.app.RunnableManager;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.Constants.ExternalFsAction;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.util.SafeRunnable;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Refresher periodically reports queued external file changes to the
 * native file system via
 * {@link WindowsZFSJNI#reportExternalChanges(String, int)}. If a file is open
 * according to {@link FileSystemCallback#isFileOpen(RemoteFile)}, the change
 * is kept in the internal queue and reported on a later run.
 */
public class NativeFSRefresher {
	private static Log log = LogFactory.getLog(NativeFSRefresher.class);

	/**
	 * Created on the first getInstance call.
	 */
	private static NativeFSRefresher instance;

	private long refreshRunnableId;

	private Queue<FileActionContainer> queue;

	/**
	 * Representing item for the {@link NativeFSRefresher} queue.
	 */
	private class FileActionContainer {
		private RemoteFile file;

		private Constants.ExternalFsAction efa;

		/**
		 * Constructs a new container with a {@link RemoteFile} and its related
		 * {@link ExternalFsAction}.
		 * 
		 * @param file
		 *            The assosciated {@link RemoteFile}.
		 * @param efa
		 *            The assoziated {@link ExternalFsAction}.
		 */
		public FileActionContainer(RemoteFile file, ExternalFsAction efa) {
			this.file = file;
			this.efa = efa;
		}

		/**
		 * Gets the represented {@link RemoteFile}.
		 * 
		 * @return The {@link RemoteFile}.
		 */
		public RemoteFile getFile() {
			return file;
		}

		/**
		 * Gets the assoziated {@link ExternalFsAction}.
		 * 
		 * @return The {@link ExternalFsAction}.
		 */
		public ExternalFsAction getEFA() {
			return efa;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof FileActionContainer) {
				FileActionContainer fac = (FileActionContainer) object;
				// Both file and efa must be non-null here.
				return file.equals(fac.getFile()) && efa.equals(fac.getEFA());
			}
			// Any other object falls back to identity and so never matches.
			return super.equals(object);
		}
	}

	/**
	 * Gets the singleton instance of {@link NativeFSRefresher}.
	 * @return The singleton instance.
	 */
	public static NativeFSRefresher getInstance() {
		if (instance == null) {
			instance = new NativeFSRefresher();
		}
		return instance;
	}

	/**
	 * Constructs a new native file system refresher.
	 */
	private NativeFSRefresher() {
		// -1 means no runnable is registered yet; start relies on it.
		refreshRunnableId = -1;
		queue = new LinkedList<FileActionContainer>();
	}

	/**
	 * Starts the periodical checking of unreported changes in the file system.
	 * The refresher runnable is registered with the {@link RunnableManager}
	 * using 5000 milliseconds.
	 */
	public void start() {
		// Repeated calls after the first registration do nothing.
		if (refreshRunnableId != -1) {
			return;
		}
		// Runs every 5000 milliseconds and drains the whole queue each time.
		refreshRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			@Override
			public void safeRun() {
				FileActionContainer fac = null;
				// Open files are set aside and re-queued after the loop; re-adding them inside it
				// would make poll return them again without end.
				List<FileActionContainer> stillOpen = new LinkedList<FileActionContainer>();
				while ((fac = poll()) != null) {
					RemoteFile rf = fac.getFile();
					ExternalFsAction efa = fac.getEFA();
					
					// Slashes become backslashes, e.g. "/docs/a.txt" to "\docs\a.txt"; the action
					// is sent as its ordinal, so reordering ExternalFsAction changes the reported
					// codes.
					if (!FileSystemCallback.isFileOpen(rf)) {
						// Report an action though the ZFS
						if (!WindowsZFSJNI.reportExternalChanges(
								rf.getRemotePath().replace('/', '\\'),
								efa.ordinal())) {
							// A failed report is only logged; the item is not re-queued.
							log.error("Could not report external file changes of " + rf + " to filesytem");
						}
					} else {
						// If the file is currently open, keep it for the next run.
						stillOpen.add(fac);
					}
				}
				for (FileActionContainer open : stillOpen) {
					addItem(open);
				}
			}
		}, 5000, false);
	}

	/**
	 * Adds an item to the list of unreported external changes.
	 * @param file The file which had a change
	 * @param action The action which took place.
	 */
	public void addItem(RemoteFile file, ExternalFsAction action) {
		addItem(new FileActionContainer(file, action));
	}

	/**
	 * Adds an item to the list of unreported external changes.
	 * 
	 * @param fac The {@link FileActionContainer} representing the file and its action.
	 */
	public void addItem(FileActionContainer fac) {
		synchronized(queue) {
			// An identical file and action pair already waiting is not queued twice.
			if (!queue.contains(fac)) {
				queue.add(fac);
			}
		}
	}

	/**
	 * Polls an item from the internal queue.
	 * 
	 * @return The polled file action container.
	 */
	private FileActionContainer poll() {
		synchronized(queue) {
			return queue.poll();
		}
	}
}
