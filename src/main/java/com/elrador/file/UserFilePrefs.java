/*
 * Per-file user preferences held in the database through DBOps: a keep-synced flag and an optional
 * symlink path, keyed by file id. Static helpers read records by id or by symlink path, delete a
 * record together with its symlink, and repoint every stored symlink at its file's current
 * physical path.
 */
package com.elrador.file;

import com.elrador.db.DBOps;
import com.elrador.db.SQL;
import com.elrador.os.NativeHelper;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class UserFilePrefs extends DBOps {
	protected long fileId;
	protected boolean keepSynced;
	protected String symlinkPath;
	
	
	public static UserFilePrefs getUserFilePrefs(long fileId) {
		return read(UserFilePrefs.class,SQL.GET_USER_FILE_PREFS_BY_ID.prepared(), "Failed to read user prefs by id", fileId);
	}
	
	public static UserFilePrefs getUserFilePrefsBySymlink(String path) {
		return read(UserFilePrefs.class,SQL.GET_SYMLINK.prepared(), "Error could not get sym link", path);	
	}
	
	/**
	 * The symlink is removed first, and an IOException from that step is ignored, so the record is
	 * deleted even when the link could not be removed.
	 */
	public static void delete(long fileId) {
		UserFilePrefs ufp= getUserFilePrefs(fileId);
		if(ufp!=null) {
			if(ufp.getSymlinkPath()!=null) {
				try {
					NativeHelper.deleteSymlink(ufp.getSymlinkPath());
				} catch(IOException e) {}
			}
			ufp.delete();
		}
	}
	
	
	public static List<UserFilePrefs> getAllSymlinks() {
		return readList(UserFilePrefs.class,SQL.GET_ALL_SYMLINKS.prepared(), "Error fetching symlinks.");
	}
	
	/**
	 * Repoints each stored symlink at the physical path its file now has; a failure on one link is
	 * ignored and the loop moves on.
	 */
	public static void updateSymlinks() {
		List<UserFilePrefs> syms = readList(UserFilePrefs.class, SQL.GET_ALL_SYMLINKS.prepared(), "Error fetching symlinks");
		for(UserFilePrefs sym:syms) {
			File f = new File(sym.getSymlinkPath());
			RemoteFile rf= RemoteFile.getById(sym.getFileId());
			try {
				NativeHelper.updateSymlink(rf.getPhysicalPath(), f.getAbsolutePath());
			} catch(IOException e) {
			}
		}
	}
	
	public static boolean symlinkExists(String path) {
		return read(UserFilePrefs.class,SQL.GET_SYMLINK.prepared(), "Error fetching symlink", path)!=null;
	}
	
	public static boolean symlinkExists(long fileId) {
		return read(UserFilePrefs.class,SQL.GET_SYMLINK_BY_ID.prepared(), "Error fetching symlink", fileId)!=null;
	}
	
	/**
	 * Keeps the record and only clears its symlink path.
	 */
	public static void removeSymlink(String path) {
		UserFilePrefs ufp=read(UserFilePrefs.class,SQL.GET_SYMLINK.prepared(), "Error fetching symlink", path);
		if(ufp!=null) {
			ufp.setSymlinkPath(null);
			ufp.save();
		}
	}
		
	/**
	 * Marks the object for update, as for a record already present in the database.
	 */
	public UserFilePrefs() {
		this.dbStatus = DB_STATUS.DB_UPDATE;
	}
	
	/**
	 * Inserts a row for the id at once, then switches to update so that later saves modify that
	 * row.
	 */
	public UserFilePrefs(long fileId) {
		dbStatus =DB_STATUS.DB_INSERT;
		setFileId(fileId);
		save();
		this.dbStatus = DB_STATUS.DB_UPDATE;
	}
	
	/**
	 * Creates a row for newFileId, reads it back, and copies this object's keep-synced flag and
	 * symlink path into it.
	 */
	public UserFilePrefs copyTo(long newFileId) {
		new UserFilePrefs(newFileId);
		UserFilePrefs ufp= read(UserFilePrefs.class,SQL.GET_USER_FILE_PREFS_BY_ID.prepared(), "Error fetching prefs by id", newFileId);
		ufp.setKeepSynced(getKeepSynced());
		ufp.setSymlinkPath(getSymlinkPath());
		ufp.save();
		return ufp;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getFileId() {
		return fileId;
	}
	
	public void setKeepSynced(boolean keepSynced) {
		this.keepSynced= keepSynced;
	}
	
	public boolean getKeepSynced() {
		return keepSynced;
	}
		
	
	public void setSymlinkPath(String path) {
		symlinkPath = path;
	}
	
	public String getSymlinkPath() {
		return symlinkPath;
	}
	
}
