/*
 * Manages special folders identified by reserved negative ids; at present there is only the linked
 * folders folder, with id -100. getSpecialFile looks a special folder up by its id. When asked, it
 * creates the folder under the remote root and moves the children of any existing folder with that
 * name under the special id. It then assigns the special id through SQL while network IO for the
 * folder is paused and its lock is held, and renames the folder to its localized name.
 * findOrCreateSpecialFile maps a server result carrying a special-file extended attribute to that
 * folder. performStartupOps renames every special folder.
 */
package com.elrador.file;

import com.elrador.app.Application;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.filesystem.FileLock;
import com.elrador.sync.SyncManager;
import com.elrador.util.APIHelper;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class SpecialFile {
	protected static I18n i18n = I18nFactory.getI18n(SpecialFile.class, "com.elrador.i18n.Messages");
	/**
	 * Special ids count down from here; isSpecialFile treats any id at or below this value as
	 * special.
	 */
	public static long SPECIAL_ID_START = -100; 
	protected static Log log = LogFactory.getLog(SpecialFile.class);
	public static final String LINKEDFOLDER = i18n.tr("Linked Folders");
		
	/**
	 * Each constant carries a reserved id, an internal folder name used when creating the folder,
	 * and a localized display name used when renaming it.
	 */
	public static enum Types {		
		WATCHED_STRUCTURE(SPECIAL_ID_START, "Linked Folders", LINKEDFOLDER);
		
		private long id;
		private String internalName;
		private String localizedName;
		private Types(long id) {
			this(id,null,null);
		}
		
		private Types(long id, String internalName, String localizedName) {
			this.id=id;
			this.internalName=internalName;
			this.localizedName=localizedName;
		}
		
		public long getId() {
			return id;
		}
		
		public String getInternalName() {
			return internalName;
		}
		
		public String getLocalizedName() {
			return localizedName;
		}
		
		/**
		 * A linear search over the constants that returns null for an id no constant uses.
		 */
		public static Types findById(long id) {
			for(Types t: Types.values()) {
					if(t.getId()==id) return t;
			}
			return null;
		}
		
		@Override
		public String toString() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}
	
	
	/**
	 * One below the lowest reserved id: with the one constant, -100 - 1 = -101.
	 */
	public static long MIN_ID = SPECIAL_ID_START - SpecialFile.Types.values().length; 
	
	public static boolean isSpecialFile(RemoteFile remoteFile) {
		return remoteFile.getId() <= SPECIAL_ID_START;
	}
	
	/**
	 * Get the special folder. Will return null if one doesn't already exist
	 */
	public static RemoteFile getOrganizationalWatchedRoot() {
		return getOrganizationalWatchedRoot(false);		
	}
	
	/**
	 * Get the special folder. create it if one doesn't exist
	 */
	public synchronized static RemoteFile getOrganizationalWatchedRoot(boolean createFile) {
		return getSpecialFile(Types.WATCHED_STRUCTURE,createFile);
	}
	
	/**
	 * Synchronized on the class, so two callers cannot both find no record and create the folder
	 * twice. Without createFileIfDoesntExist it only reads, and it returns null when the folder is
	 * absent.
	 */
	public synchronized static RemoteFile getSpecialFile(Types type, boolean createFileIfDoesntExist) {
		RemoteFile file = RemoteFile.getById(type.getId());
		if(createFileIfDoesntExist) {
			//create the file if one doesn't exist
			if(file==null) {
				RemoteFile remoteRoot = RemoteFile.getRemoteRoot();
				file = remoteRoot.findOrCreate(type.getInternalName());
				// an existing folder with this name gets its children moved under the special id
				if(file.existsInDb()) {
					file.updateChildrenToNewParent(type.getId());
				}
				file.setIsDeleted(false);
				file.setIsDir(true);
				file.setExtendedAttribute(RemoteFile.ExtAttrKeys.SPECIAL_FILE.toString(), type.getId());
				file.setIsLocalChanged(true);
				file.save();
				FileLock lock = new FileLock(file);
				try {
					SyncManager sm = SyncManager.getInstance();
					// Network IO for the folder is paused before locking and resumed in finally,
					// so no transfer runs while its id is being changed.
					sm.cancelNetworkIO(file);
					lock.acquire();

					if (
							!DBServer.getInstance().executeUpdate(
									SQL.UPDATE_SPECIAL_FILE_ID.getQuery(), 
									"Error changing parent for file",
									type.getId(), 
									file.getId())) {
						log.error("Could not set special file id on remotefile " + file);
					}
				} finally {
					lock.release();
					SyncManager sm = SyncManager.getInstance();
					sm.resumeNetworkIO(file);				
				}
				// The folder is read again by the special id, because its record was just updated
				// in the database, and an immediate upload is scheduled.
				file= RemoteFile.getById(type.getId());
				file.setNextUploadTime(System.currentTimeMillis()); 
				file.save();
				file.invalidateAllInPath();
				
				renameSpecialFile(type);
			} else {
				// An existing but deleted special folder is restored when creation was requested.
				if(file.getIsDeleted()) {
					file.restoreFile();
				}
			}
		}

		return file;
	}
	
	/**
	 * Returns null when the result has no ext_attrs, the YAML is empty, the special-file key is
	 * missing or parsing fails. An id with no record falls back to creating the linked folders
	 * folder. SafeConstructor builds only plain maps, lists and scalars.
	 */
	public static RemoteFile findOrCreateSpecialFile(Map<String,Object> apiResultMap) {
		String yamlExtendedAttrs = APIHelper.getValue(apiResultMap, "ext_attrs", null);
		try {
			if(yamlExtendedAttrs!=null) {
				Yaml yaml = new Yaml(new SafeConstructor());
				Map result = (Map)yaml.load(yamlExtendedAttrs);
				if(result == null) return null;					
				if(result.containsKey(RemoteFile.ExtAttrKeys.SPECIAL_FILE.toString())) {
					// A value that cannot be read as a long becomes -1.
					long id = APIHelper.getLongValueOf(result.get(RemoteFile.ExtAttrKeys.SPECIAL_FILE.toString()),-1L);
					RemoteFile special = RemoteFile.getById(id);
					if(special==null) {
						special = getOrganizationalWatchedRoot(true);
					}
					return special;
				}
			}
		} catch(Exception ex) {
			log.error("Error parsing extended attributes:" + yamlExtendedAttrs, ex);
		}
		return null;

	}
	
	
	public static void performStartupOps() {
		renameSpecialFiles();
	}
	
	private static void renameSpecialFiles() {
		Types [] tps = Types.values();
		for(Types type: tps) {
			renameSpecialFile(type);
		}
	}
	
	/**
	 * Tries the localized name first, then appends the counter to the previous attempt: Linked
	 * Folders, Linked Folders1, Linked Folders12 and so on. It stops when the folder already has
	 * the candidate name, a rename succeeds, the application shuts down, or the counter reaches
	 * 10.
	 */
	private static void renameSpecialFile(Types type) {
		RemoteFile special = getSpecialFile(type,false);
		if(special!=null) {
			String name = type.getLocalizedName();
			int i = 1;
			RemoteFile parent = special.getParentFile();
			while(true) {
				//check if it exists
				RemoteFile existingFile = parent.getChildByName(name, true);
				if(special.equals(existingFile)) break;
				
				//doesnt exist. try to rename
				if(existingFile==null) {
					// A free name is claimed by a rename transaction; a failed rename falls
					// through to the next suffix.
					String destSpecial = RemoteFile.getRemotePath(special.getRemotePath(), name);
					if(!special.renameToTransaction(special, destSpecial, false, true)) {
						log.error("Failed when renaming linked folders to localized name");
					} else {
						break;
					}
				}
				name = name+(i++);
				
				if(Application.getInstance().isShuttingDown() || i >= 10) {
					break;
				}
			}
			// Reaching 10 means every allowed suffix was used without success.
			if(i >=10) {
				log.error("Tried " + i + " times and still no luck");
			}
		}
	}
	
	
	
}
