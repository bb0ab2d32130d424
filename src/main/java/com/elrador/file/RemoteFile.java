/*
 * Keeps the local record of each file or folder in a synced tree and maps it to a database row.
 * Each record holds local and server state side by side: sizes, digests, timestamps, change flags,
 * extended attributes, shares and upload-ordering links. Static lookups resolve records by id,
 * path, remote id or physical path through two LRU caches, and recursive parent walks build
 * remote, cache and physical paths. Setter calls on a loaded record are logged and replayed onto
 * the cached instance of the same row when it is saved. Server attribute maps are applied through
 * updateAttributes. Moves, deletes and deflates run as saved transactional operations, and
 * finishServerDownload checks downloaded bytes against the server digest.
 */
package com.elrador.file;

import com.mellavel.share.Share;
import com.mellavel.share.User;
import com.mellavel.share.UserShare;
import com.elrador.app.Application;
import com.elrador.cache.FileCategory;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.db.CountData;
import com.elrador.db.DBOps;
import com.elrador.db.DBServer;
import com.elrador.db.Identifiable;
import com.elrador.db.SQL;
import com.elrador.filesystem.Chunk;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.FileSystemCallback;
import com.elrador.filesystem.StreamerManager;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.media.itunes.ItunesImportFileOp;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.MetadataRequest;
import com.elrador.sync.SyncManager;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.APINotification;
import com.elrador.util.AppUtil;
import com.elrador.util.FSLogger;
import com.elrador.util.FSUtil;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.sf.persist.annotations.Column;
import net.sf.persist.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * One instance stands for one row. id is the local primary key, remoteId is the server's id
 * (positive once the item is on the server), and parentId points to the parent row. The remote
 * root is the row whose parentId is ROOT_PARENT_ID and whose name is ROOT_NAME, which is what
 * isRoot tests.
 */
public class RemoteFile extends DBOps implements Identifiable {
  protected static I18n i18n = I18nFactory.getI18n(RemoteFile.class, "com.elrador.i18n.Messages");

  /**
   * Keys of the attribute maps the server returns; updateContentAttributes and
   * updateMetadataAttributes read them through APIHelper. LAST_MODIFIED, CREATION_TIME and
   * LOCAL_MODIFIED arrive in seconds and are multiplied by 1000 when read, so 1700 becomes 1700000
   * ms.
   */
  public static final String LAST_MODIFIED = "content_last_mod";
  public static final String CREATION_TIME = "creation_time";
  public static final String LOCAL_MODIFIED = "local_modified";
  public static final String FILE_TYPE = "type";
  public static final String SIZE = "size";
  public static final String KB_LEFT = "kb_left";
  public static final String ID = "id";
  public static final String REAL_ID = "real_id";
  public static final String LAST_CONTRIBUTOR = "last_contributor";
  public static final String LAST_CONTRIBUTOR_IS_ME = "last_contributor_is_me";
  public static final String PARENT_ID = "parent_id";
  public static final String WRITABLE = "writable";
  public static final String MOVABLE = "movable";
  public static final String CAN_SHARE = "can_share";
  public static final String SHARES = "shares";
  public static final String OWNER = "owner";
  public static final String DIGEST = "digest";
  public static final String ISLINKED = "is_linked";
  public static final String FOLDER = "folder";
  public static final String NAME = "name";
  public static final String REMOTE_ROOT = "_root_";
  public static final String ROOT_NAME = "";
  public static final String CHILD_NAMES = "child_names";
  public static final String CACHED = "cached";
  public static final String EMBEDDABLE = "embeddable";
  public static final String CATEGORY = "category";
  public static final String CHUNKS = "chunks";
  public static final String IS_EMPTY = "is_empty";
  public static final String CAN_DELETE = "can_delete";
  public static final String MACHINE_NAME = "machine_name";
  public static final String EXT_ATTRS = "ext_attrs";

  /**
   * The int value is what the previewType column stores. previewReady is true only for
   * FLASH_PREVIEW, so TEXT and NONE both count as not ready.
   */
  public enum PreviewType {
    NONE(0),
    FLASH_PREVIEW(1),
    TEXT(2);

    private final int value;

    PreviewType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    public boolean previewReady() {
      return value == PreviewType.FLASH_PREVIEW.getValue();
    }

    /**
     * Linear scan over the constants. An int that matches none of them, such as 7, yields null
     * rather than NONE.
     */
    public static PreviewType getPreviewType(int type) {
      for( PreviewType pt : PreviewType.values()) {
        if (pt.getValue() == type) {
          return pt;
        }
      }
      return null;
    }
  };

  /**
   * Overlay icon codes returned by getIconIndex. NONE (-1) is returned whenever no overlay
   * applies.
   */
  public enum IconIndex {
    NONE(-1),
    DOWNLOAD(0),
    UPLOAD(1),
    SHARED_BY_OTHERS(2),
    SHARED_BY_ME(3),
    DEFLATE(4),
    FW(5);

    int value;
    IconIndex(int value) {
      this.value = value;
    }
    public int getValue() {
      return value;
    }
  };

  /**
   * isOnServer needs a remoteId above zero, so NO_REMOTE_ID means not yet on the server.
   * existsInDb needs an id of zero or more, so NO_ID marks an unsaved record unless it is a
   * special file. deleteServer sets PREPARED_ON_SERVER_REMOTE_ID so that mayExistOnServer still
   * treats the tombstone as possibly present on the server.
   */
  public static final long NO_REMOTE_ID = -1;
  public static final long NO_ID = -2;
  public static final long PREPARED_ON_SERVER_REMOTE_ID = -3;
  // ROOT_PARENT_ID is the id of the parent folder of the remote root
  public static final long ROOT_PARENT_ID = -1;
  /**
   * Default parent id used by updateMetadataAttributes when the server map has no PARENT_ID entry.
   */
  public static final long NO_PARENT_ID = -2;
  public static final long MIN_ID = SpecialFile.MIN_ID;
  public static final String MODIFY_TIME = "last_modified";
  public static final String LAST_ACCESSED = "last_accessed";

  /**
   * canCompress looks up the extension of the file name in compressableTypes, which the static
   * block below fills from this list.
   */
  public static final String[] extensionsToCompress = {
    "psd",
    "txt",
    "html", "htm", "xml",
    "java", "cpp", "c", "m", "css", "js", "php", "h", "rb", "py", "hpp",
    "doc", "dot", "docx", "docm", "dotx", "rtf",
    "xls", "xlt", "xlsx", "xlsm", "xltx", "xlsb", "xlam", "csv",
    "ppt", "pps", "pptm", "potx", "pot", "ppam", "potm", "ppsx",
    "odt", "ods", "odp", "odg", "odf"};
  public static Set<String> compressableTypes = new HashSet<String>();
  static {
    for (String s : extensionsToCompress) {
      compressableTypes.add(s);
    }
  }  

  /**
   * shouldIgnore compares the whole name against this set exactly; prefix rules for each platform
   * are checked separately there.
   */
  private static final String[] filesToIgnore = {".Trashes", ".fseventsd", "Thumbs.db", "Icon\r", "$RECYCLE.BIN", ".DS_Store", ".TemporaryItems"};  // These names get special handling, and shouldn't be sent to the server.
  private static Set<String> ignoredFiles = new HashSet<String>();

  /**
   * updateLastAccessedAndSave writes only when the stored access time is more than 10 000 ms old,
   * so repeated reads within ten seconds cause at most one save.
   */
  private static final long LAST_ACCESSED_DELAY = 10000L;
  /**
   * Five minutes in ms. minTimeBeforeDeflate subtracts it from now, and the result is the cutoff
   * passed to the deflate queries and used by hasDeflateTimePassed.
   */
  private static final int DEFLATE_WAIT_TIME = 5 * 60 * 1000;
  /**
   * Maps each public method name of RemoteFile to its Method; save uses it to replay logged setter
   * calls by name. Because the key is the bare name, an overloaded name keeps only one of its
   * methods, so logged names must belong to setters that have a single signature.
   */
  protected static Hashtable<String, Method> setters;

  static {
    for (String ignoreFile : filesToIgnore) {
      ignoredFiles.add(ignoreFile);
    }

    setters = new Hashtable<String, Method>();
    // getMethods returns public methods only, including inherited ones, so only public setters can
    // be replayed from the bag.
    for (Method m : RemoteFile.class.getMethods()) {
      setters.put(m.getName(), m);
    }
  }

  /**
   * Built from i18n.tr when the class loads, so the welcome file's name follows the locale active
   * at that moment.
   */
  public static String WELCOME_TXT = i18n.tr("Drag files here") + ".txt";

  // Cache for faster lookups of RemoteFile given their path
  public static LRUCache<String, Long> pathCache = new LRUCache<String, Long>(1000);
  /**
   * pathCache maps a lowercased remote path to an id, and fileCache maps that id to an instance.
   * getByPath reads both, getById reads fileCache, and save puts or invalidates fileCache entries.
   * Lowercasing with Locale.ENGLISH makes path lookups ignore case the same way on every locale.
   */
  public static LRUCache<Long, RemoteFile> fileCache = new LRUCache<Long, RemoteFile>(1000);

  /**
   * Ids memoized by getRemoteRoot, getWelcomeFile and getWatchedRoot. resetCache clears rootId and
   * welcomeId; watchedRootId is cleared by clearSpecialCaches when the watched root is saved.
   */
  private static long rootId = NO_ID;
  private static long welcomeId = NO_ID;
  private static long watchedRootId = NO_ID;
 
  protected static Log log = LogFactory.getLog(RemoteFile.class);

  protected long id;
  protected String name;
  protected long parentId;
  protected long remoteId;
  protected long realId;
  /**
   * Local and server copies of digest, size and modification time are kept as pairs. isCached,
   * getIsChunkInvalid, updateContentAttributes and finishServerDownload compare the pairs to
   * decide whether the cached bytes match the server copy.
   */
  protected String localDigest;
  protected String serverDigest;
  protected long localSize;
  protected long serverSize;
  protected long localLastModified;
  protected long serverLastModified;
  protected long lastAccessed;
  protected long creationTime;
  protected int syncPriority;
  protected boolean isServerChanged;
  protected boolean isLocalChanged;
  protected boolean isLocalContentChanged;
  protected boolean isDeleted;
  /**
   * Epoch ms before which the file is not picked for upload. Changes push it forward by 1000 or
   * 7500 ms, and setThrottlingAfterDependency moves it past the upload time of the linked file.
   */
  protected long nextUploadTime;
  protected boolean isChunkComplete;
  protected boolean isChunked;
  protected String owner;
  protected boolean isWritable;
  protected boolean isMovable;
  protected boolean canShare;
  protected boolean isLinked;
  protected boolean isDir;
  protected boolean embeddable;
  protected int category;
  protected int previewType;
  protected String lastContributor;

  protected List<Share> shares;
  protected volatile Map<String, Object> extendedAttributes;
  protected File localFile;
  protected File tempFile;
  protected long watchedAncestorId; // each file belongs to an ancestor fileid of a chain of files being watched
  protected boolean permChanged;
  /**
   * Counted by incrementDeflatedCount and decrementDeflatedCount. For a plain file it stays at 0
   * or 1, and updateContentAttributes hard-deflates only when it is 0.
   */
  protected int deflatedCount;

  /**
   * Upload-ordering link created by move: the destination's uploadBefore holds the source id, and
   * the source's uploadAfter holds the destination id. NO_ID means no link.
   */
  protected long uploadBefore;
  protected long uploadAfter;
  /**
   * Setter calls logged by checkSetInBag since the last successful save; save replays them onto
   * the cached instance and then clears the list.
   */
  protected List<PropertyContainer> propertyBagForSave;

  @Column(autoGenerated = true)
  public long getId() {
    return id;
  }

  public String getLastContributor() {
    return lastContributor;
  }

  /**
   * For a file with a null or empty digest this returns an empty string, so callers can call
   * equals on it without a null check. Folders return the stored value unchanged.
   */
  public String getLocalDigest() {
    if (!getIsDir() && (localDigest == null || localDigest.length() == 0)) {
      return "";
    }
    return localDigest;
  }

  public long getLocalLastModified() {
    return localLastModified;
  }

  public long getLocalSize() {
    return localSize;
  }

  public String getName() {
    return name;
  }

  /**
   * Column form of the extended attribute map. The persist library reads it here and writes it
   * back through setOtherProperties, which deserializes it into a new map.
   */
  public byte[] getOtherProperties() {
    return serializeExtendedAttributes();
  }

  public void resetLocalFile() {
    localFile = null;
  }

  /**
   * Computed on first use and memoized. resetLocalFile clears the memo, and save calls it after
   * each successful save, so a changed name or parent gives a new path on the next call.
   */
  @NoColumn
  public File getLocalFile() {
    if (localFile == null) {
      localFile = calculateLocalFile();
    }
    return localFile;
  }

  @NoColumn
  public File getTempFile() {
    return getTempFile(true);
  }
  /**
   * Returns the memoized file if there is one. A record that is neither a watched child nor on the
   * server gets null. Otherwise the file is named by the record id inside the temp directory that
   * NativeHelper picks for the local file, and deleteOld removes any existing file of that name
   * the first time.
   */
  public File getTempFile(boolean deleteOld) {
    if (tempFile != null) return tempFile;
    if (!isWatchedChild() && !isOnServer()) return null;
    tempFile = getTempFile(NativeHelper.getTempDirUnderRoot(getLocalFile()), this, deleteOld);
    return tempFile;
  }

  @NoColumn
  public List<Share> getExplicitShares() {
    if (shares == null) {
      shares = new ArrayList<Share>();
    }
    return shares;
  }

  @NoColumn
  public List<Share> getShares() {
    return getShares(false);
  }
  
  /**
   * Get list of user/permissions that this file is shared with.
   * 
   * @param removeLowerFolderShare - for use by FW to display ACLs at folder root.
   */
  @NoColumn
  public List<Share> getShares(boolean removeLowerFolderShare) {
    // Walks from this record, or from its parent when removeLowerFolderShare is set, up to the
    // root and merges each level's user shares. The map keeps the first entry per user, so the
    // nearest level wins: if the file grants user U read and the parent grants U write, the result
    // holds the file's read share.
    Map<User, Share> shares = new HashMap<User, Share>();
    RemoteFile f = this;
    if (removeLowerFolderShare) {
      f = f.getParentFile();
    }
    while (f != null) {
      List<UserShare> usrShares = Share.getUserShares(f.getExplicitShares());
      AddSharesToMap (shares, usrShares);
      f = f.getParentFile();
    }
    return new ArrayList<Share> (shares.values());
  }

  @NoColumn
  public boolean getPermChanged() {
    return permChanged;
  }

  @NoColumn
  public boolean canCompress() {
    // Only the extension returned by FileUtility.getExtension is compared, so a name like
    // report.txt matches through its txt entry.
    return compressableTypes.contains(FileUtility.getExtension(getName()));
  }

  @NoColumn
  public String getShardKey() {
    return (String)getExtendedAttribute(ExtAttrKeys.SHARD_KEY.toString());
  }

  @NoColumn
  public boolean isDeflatedEdit() {
    // A missing attribute counts as false.
    Boolean val = (Boolean)getExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
    return val == null ? false : val.booleanValue();
  }
  
  public byte[] getSharesInternal() {
    return serializeShares();
  }
  
  public String getOwner() {
    return owner;
  }

  public long getParentId() {
    return parentId;
  }

  public int getPreviewType() {
    return previewType;
  }

  public boolean getPreviewReady() {
    return PreviewType.getPreviewType(previewType).previewReady();
  }

  public long getRemoteId() {
    return remoteId;
  }

  public long getRealId() {
    return realId;
  }

  public String getServerDigest() {
    if (serverDigest == null) {
      return "";
    }
    return serverDigest;
  }

  public long getServerLastModified() {
    return serverLastModified;
  }

  public long getServerSize() {
    return serverSize;
  }

  public boolean getIsDir() {
    return isDir;
  }

  @NoColumn
  public long getLatestSize() {
    long deflatedSize = APIHelper.getLongValueOf(getExtendedAttribute(
        ExtAttrKeys.FS_DEFLATED_SIZE.toString()), -1);
    if (deflatedSize != -1) {
      return deflatedSize;
    }
    if (isCached()) {
      return getLocalSize();
    }
    return getServerSize();
  }

  @NoColumn
  public String getTypeName() {
    return getIsDir() ? i18n.tr("folder") : i18n.tr("file");
  }

  @NoColumn
  public boolean getIsLocalContentOrMetadataChanged() {
    return getIsLocalChanged() || getIsLocalContentChanged();
  }

  public boolean getIsLocalChanged() {
    return isLocalChanged;
  }

  public boolean getIsLocalContentChanged() {
    return isLocalContentChanged;
  }

  @NoColumn
  public boolean getIsSymlink() {
    // Only the presence of the SYMLINK attribute key is checked, not its value.
    return getExtendedAttribute(FileSystemCallback.FsExtAttributesToSync.SYMLINK.toString()) != null;
  }  
  
  public boolean getIsServerChanged() {
    return isServerChanged;
  }

  public boolean getIsChunkComplete() {
    return isChunkComplete;
  }

  public long getNextUploadTime() {
    return nextUploadTime;
  }

  public long getUploadBefore() {
    return uploadBefore;
  }

  @NoColumn
  public RemoteFile getUploadBeforeFile() {
    return getById(getUploadBefore());
  }

  public long getUploadAfter() {
    return uploadAfter;
  }

  @NoColumn
  public RemoteFile getUploadAfterFile() {
    return getById(getUploadAfter());
  }

  @NoColumn
  public boolean getIsChunkInvalid() {
    return !getIsLocalContentChanged() &&
        ((!getLocalDigest().equals(getServerDigest())
        ||
        getLocalSize() != getServerSize())
             && getIsChunkComplete());
  }

  public boolean getIsDeleted() {
    return isDeleted;
  }

  public boolean getIsLinked() {
    return isLinked;
  }

  public boolean getIsMovable() {
    return isMovable;
  }

  public boolean getIsWritable() {
    return isWritable;
  }

  public boolean getCanShare() {
    return canShare;
  }

  @NoColumn
  public List<PropertyContainer> getPropertyBag() {
    return propertyBagForSave;
  }

  public boolean getEmbeddable() {
    return embeddable;
  }

  public int getCategory() {
    return category;
  }

  public int getDeflatedCount() {
    return deflatedCount;
  }

  public long getWatchedAncestorId() {
    return watchedAncestorId;
  }

  public boolean getIsChunked() {
    // In debug mode the MiscSettings always-chunk switch forces every file to report as chunked.
    return isChunked || (AppSettings.isDebugMode() &&
                         MiscSettings.getAlwaysChunk());
  }

  /**
   * Logs the call only while doneWithPersist is true. The setter string must be the exact public
   * method name, because save looks it up in setters and invokes it with val.
   */
  public void checkSetInBag(String setter, Object val) {
    if (doneWithPersist) {
      propertyBagForSave.add(new PropertyContainer(setter, val));
    }    
  }

  public void setCategory(int category) {
    checkSetInBag("setCategory", category);
    this.category = category;    
  }

  public void setEmbeddable(boolean embeddable) {
    checkSetInBag("setEmbeddable", embeddable);
    this.embeddable = embeddable;  
  }
  
  public void setCanShare(boolean canShare) {
    checkSetInBag("setCanShare", canShare);
    this.canShare = canShare;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setIsLocalChanged(boolean isLocalChanged) {
    // When NativeHelper.isWatchedLnk reports this record, a true value is dropped without being
    // logged or stored; false always applies.
    if (isLocalChanged && NativeHelper.isWatchedLnk(this)) {
      return;
    }
    checkSetInBag("setIsLocalChanged", isLocalChanged);
    this.isLocalChanged = isLocalChanged;
  }

  public void setIsLocalContentChanged(boolean isLocalContentChanged) {
    if (isLocalContentChanged && NativeHelper.isWatchedLnk(this)) {
      return;
    }
    checkSetInBag("setIsLocalContentChanged", isLocalContentChanged);
    this.isLocalContentChanged = isLocalContentChanged;
    // Marking content changed also marks the record changed. Clearing content-changed leaves the
    // metadata flag as it was.
    if (isLocalContentChanged) {
      setIsLocalChanged(isLocalContentChanged);
    }
  }
  
  public void setIsServerChanged(boolean isServerChanged) {
    checkSetInBag("setIsServerChanged", isServerChanged);
    this.isServerChanged = isServerChanged;
  }

  public void setIsChunkComplete(boolean isChunkComplete) {
    checkSetInBag("setIsChunkComplete", isChunkComplete);
    this.isChunkComplete = isChunkComplete;
  }

  public void setNextUploadTime(long nextUploadTime) {
    checkSetInBag("setNextUploadTime", nextUploadTime);
    this.nextUploadTime = nextUploadTime;
  }

  public void setIsDeleted(boolean isDeleted) {
    checkSetInBag("setIsDeleted", isDeleted);
    this.isDeleted = isDeleted;
  }

  public void setServerSize(long serverSize) {
    checkSetInBag("setServerSize", serverSize);
    this.serverSize = serverSize;
  }

  public void setIsDir(boolean isDir) {
    checkSetInBag("setIsDir", isDir);
    this.isDir = isDir;
  }

  public void setIsMovable(boolean isMovable) {
    checkSetInBag("setIsMovable", isMovable);
    this.isMovable = isMovable;
  }

  public void setIsLinked(boolean isLinked) {
    checkSetInBag("setIsLinked", isLinked);
    this.isLinked = isLinked;
  }

  public void setIsWritable(boolean isWritable) {
    checkSetInBag("setIsWritable", isWritable);
    this.isWritable = isWritable;
  }

  public void setLastContributor(String lastContributor) {
    checkSetInBag("setLastContributor", lastContributor);
    this.lastContributor = lastContributor;
  }

  public void setLocalDigest(String digest) {
    checkSetInBag("setLocalDigest", digest);
    this.localDigest = digest;
  }

  public void setLocalLastModified(long localLastModified) {
    // Zero or negative times are ignored, so callers may pass unset values without erasing a known
    // time. setLastAccessed and setCreationTime follow the same rule.
    if (localLastModified > 0) {
      checkSetInBag("setLocalLastModified", localLastModified);
      this.localLastModified = localLastModified;
    }
  }

  public void setLocalSize(long localSize) {
    checkSetInBag("setLocalSize", localSize);
    this.localSize = localSize;
  }

  public void refreshLocalSize() {
    // Chunked files outside watched trees take their size from the chunk table. Other files use
    // the on-disk length, which is 0 when the file is missing.
    setLocalSize(getIsChunked() && !isWatchedChild() ?
        Chunk.getFileSizeFromChunks(id) : getLocalFile().length());
  }

  @NoColumn
  public Object getExtendedAttribute(String key) {
    if (extendedAttributes == null) {
      return null;
    }
    synchronized (extendedAttributes) {
      return extendedAttributes.get(key);      
    }    
  }

  @NoColumn
  public void setExtendedAttributes(Map<String, Object> extendedAttributes) {
    checkSetInBag("setExtendedAttributes", extendedAttributes);
    this.extendedAttributes = extendedAttributes;    
  }  

  @NoColumn
  public List<String> getExtendedAttributeKeys() {
    return getExtendedAttributeKeys(null);
  }
  
  @NoColumn
  public List<String> getExtendedAttributeKeys(String prefixFilter) {
    List<String> keys = new ArrayList<String>();
    if (extendedAttributes != null) {
      synchronized (extendedAttributes) {
        for (String key : extendedAttributes.keySet()) {
          if (prefixFilter != null && !key.startsWith(prefixFilter)) {
            continue;
          }  
          keys.add(key);
        }
      }
    }
    return keys;
  }
  
  @NoColumn
  public Map<String, Object> getExtendedAttributes(boolean getAllButLocal) {
    if (!getAllButLocal) {
      return extendedAttributes;
    }
    Map<String, Object> attrs = null;
    if (extendedAttributes != null) {
      attrs = new HashMap<String, Object>();
      synchronized (extendedAttributes) {
        for (String key : extendedAttributes.keySet()) {
          if (getAllButLocal && FSUtil.isLocalExtAttr(key)) {
            continue;
          }
          attrs.put(key, extendedAttributes.get(key));
        }
      }
    }
    return attrs;
  }
  
  /**
   * Server data replaces every key that is not local-only, and local-only keys survive. Example:
   * local {a (local), b} merged with server {c} gives {a, c}. A null argument changes nothing, and
   * when no map exists yet the server's map becomes the backing map itself.
   */
  public void mergeExtendedAttributes(Map<String, Object> extAttrsFromServer) {
    if (extAttrsFromServer == null) {
      return;
    }
    if (extendedAttributes == null) {
      extendedAttributes = extAttrsFromServer;
      return;
    }
    
    synchronized (extendedAttributes) {
      // Remove remote values only
      List<String> keysToRemove = new ArrayList<String>();
      for (String key : extendedAttributes.keySet()) {
        if (FSUtil.isLocalExtAttr(key)) {
          continue;
        }
        keysToRemove.add(key);
      }
      for (String key : keysToRemove) {
        extendedAttributes.remove(key);      
      }
      extendedAttributes.putAll(extAttrsFromServer);    
    }    
  }
  
  @NoColumn
  public void setExtendedAttribute(String key, Object value) {
    if (extendedAttributes == null && extendedAttributes == null) {
      extendedAttributes = new HashMap<String, Object>();
    }
    synchronized (extendedAttributes) {
      if (value != null || !FSUtil.isLocalExtAttr(key)) {
        extendedAttributes.put(key, value);
      } else {
        extendedAttributes.remove(key);
      }      
    }
  }

  public void removeExtendedAttribute(String key) {
    if (extendedAttributes == null) {
      return;
    }
    synchronized (extendedAttributes) {
      extendedAttributes.remove(key);
    }
  }

  @NoColumn
  public boolean getHasParsedNativeEA() {
    // Tells processAfterHydration whether native attributes have already been moved out of this
    // map.
    return APIHelper.getBooleanValue(extendedAttributes, 
        ExtAttrKeys.FS_PARSED_NATIVE_EA.toString(), false);
  }

  public void setHasParsedNativeEA() {
    setExtendedAttribute(ExtAttrKeys.FS_PARSED_NATIVE_EA.toString(), true);
  }

  public boolean hasExtendedAttributes() {
    return extendedAttributes != null && extendedAttributes.size() > 0;
  }

  public void setName(String name) {
    checkSetInBag("setName", name);
    this.name = name;
  }

  public void setOwner(String owner) {
    checkSetInBag("setOwner", owner);
    this.owner = owner;
  }

  public void setParentId(long parentId) {
    checkSetInBag("setParentId", parentId);
    this.parentId = parentId;
  }

  public void setPermChanged(boolean permChanged) {
    this.permChanged = permChanged;
  }

  public void setPreviewType(int previewType) {
    checkSetInBag("setPreviewType", previewType);
    this.previewType = previewType;
  }

  public void setRemoteId(long remoteId) {
    checkSetInBag("setRemoteId", remoteId);
    this.remoteId = remoteId;
  }

  public void setRealId(long realId) {
    checkSetInBag("setRealId", realId);
    this.realId = realId;
  }

  public void setServerDigest(String digest) {
    checkSetInBag("setServerDigest", digest);
    this.serverDigest = digest;
  }

  public void setLocalFile(File localFile) {
    this.localFile = localFile;
  }

  public void setServerLastModified(long serverLastModified) {
    checkSetInBag("setServerLastModified", serverLastModified);
    this.serverLastModified = serverLastModified;
  }

  public void setDeflatedCount(int deflatedCount) {
    checkSetInBag("setDeflatedCount", deflatedCount);
    this.deflatedCount = deflatedCount;
  }

  public void setWatchedAncestorId(long ancestorId) {
    checkSetInBag("setWatchedAncestorId", ancestorId);
    this.watchedAncestorId = ancestorId;
  }

  public void setIsChunked(boolean val) {
    checkSetInBag("setIsChunked", val);
    this.isChunked = val;
  }

  /**
   * Folders always increment. A file goes from 0 to 1 and then stays at 1 on later calls.
   */
  public synchronized void incrementDeflatedCount() {
    // A file already counted as deflated is not counted again.
    if (getIsDir() || getDeflatedCount() != 1) {
      setDeflatedCount(getDeflatedCount() + 1);
    } 
  }

  public void decrementDeflatedCount() {
    decrementDeflatedCount(false);
  }

  public synchronized void decrementDeflatedCount(boolean checkIfLocalMetadataIsDownloaded) {
    // With the check flag, nothing changes while the local size is at most the size of the file's
    // metadata chunks. The count never drops below zero.
    if (checkIfLocalMetadataIsDownloaded && getLocalSize() <= Chunk.getSizeOfMetadataChunksForFile(this)) {
      return;
    }
    if (getDeflatedCount() == 0) {
      return;
    }
    setDeflatedCount(getDeflatedCount() - 1);
  }

  public void setOtherProperties(byte[] otherProperties) {
    deserializeExtendedAttributes(otherProperties);
  }

  public void setShares(List<Share> shares) {
    setShares(shares, true);
  }  
  
  /**
   * With save true, the list is serialized and passed to setSharesInternalCore with check false.
   * That method deserializes only when check is true, so the two methods do not call each other
   * endlessly.
   */
  public void setShares(List<Share> shares, boolean save) {
    this.shares = shares;
    if (save) {
      if (this.shares != null) {
        setSharesInternalCore(serializeShares(), false);
      } else {
        setSharesInternalCore(null, false);
      }  
    }
  }

  protected Map<String, Object> deserializeExtendedAttributes(byte[] extAttrs) {
    extendedAttributes = (Map<String, Object>) AppUtil.deserialize(extAttrs);
    return extendedAttributes;
  }

  protected byte[] serializeExtendedAttributes() {
    return AppUtil.serialize(extendedAttributes);
  }

  protected byte[] serializeShares() {
    return AppUtil.serialize(shares);    
  }

  /**
   * Entry point for the persist library when it loads the shares column: the bytes are
   * deserialized into the share list without reserializing them.
   */
  public void setSharesInternal(byte[] sharePermissions) {
    checkSetInBag("setSharesInternal", sharePermissions);
    setSharesInternalCore(sharePermissions, true);
  }

  public void setSharesInternalCore(byte[] sharePermissions, boolean check) {
    if (check) {
       setShares((List<Share>)AppUtil.deserialize(sharePermissions), false);
    }
  }

  public long getLastAccessed() {
    return lastAccessed;
  }

  public void setLastAccessed(long lastAccessed) {
    if (lastAccessed > 0) {
      checkSetInBag("setLastAccessed", lastAccessed);
      this.lastAccessed = lastAccessed;
    }
  }

  public long getCreationTime() {
    return creationTime;
  }

  public void setCreationTime(long ctime) {
    if (ctime > 0) {
      checkSetInBag("setCreationTime", ctime);
      this.creationTime = ctime;
    }
  }

  public int getSyncPriority() {
    return syncPriority;
  }

  public void setSyncPriority(int syncPriority) {
    checkSetInBag("setSyncPriority", syncPriority);
    this.syncPriority = syncPriority;
  }

  public void resetSyncPriority() {
    resetSyncPriority(false);
  }

  /**
   * A manual sync setting is kept unless overwriteManual is true. Otherwise the priority comes
   * from the mapping of the record's category in SyncManager.SyncPriority.
   */
  public void resetSyncPriority(boolean overwriteManual) {
    if (!overwriteManual && SyncManager.SyncPriority.isSetToManualSync(this)) {
      return;
    }
    setSyncPriority(SyncManager.SyncPriority.getPriorityForFileCategory(
      FileCategory.getFileType(getCategory())).getPriority());
  }

  public void setUploadBefore(long uploadBefore) {
    checkSetInBag("setUploadBefore", uploadBefore);
    this.uploadBefore = uploadBefore;
  }

  public void setUploadAfter(long uploadAfter) {
    checkSetInBag("setUploadAfter", uploadAfter);
    this.uploadAfter = uploadAfter;
  }

  /**
   * One logged setter call: the method name and the argument, replayed by reflection in save.
   */
  protected class PropertyContainer {    
    String setterName;
    Object value;
    protected PropertyContainer(String setterName, Object value) {
      this.setterName = setterName;
      this.value = value;
    }
    String getSetterName() {
      return setterName;
    }
    Object getValue() {
      return value;
    }
  }

  /**
   * Clears both LRU caches and the memoized root and welcome ids, so the next lookups go to the
   * database.
   */
  public static void resetCache() {
    pathCache.clear();
    fileCache.clear();
    rootId = NO_ID;
    welcomeId = NO_ID;
  }

  // It's important to note that the file you get might not exist (i.e. RemoteFile.id = NO_ID)
  public static RemoteFile getByPath(String path) {
    // Creation is off, so a path with no row resolves to null rather than a new record.
    return getByPath(path, false);
  }

  public static RemoteFile getByPath(String parent, String name) {
    return getByPath(getRemotePath(parent, name));
  }

  // It's important to note that the file you get might not exist (i.e. RemoteFile.id = NO_ID)
  public synchronized static RemoteFile getByPath(String path, boolean create) {
    // With create set, missing levels come back as unsaved records from validateAndCreate.
    return getByPath(path, create, false);
  }

  public synchronized static RemoteFile getByPath(String path, boolean create, boolean forceCreate) {
    // Resolves one path segment per level. A cached id is used only when not creating and the
    // cached instance is not deleted; a stale entry is dropped. Otherwise the parent path resolves
    // recursively and the last name is looked up under it. Example: /a/b.txt first resolves /a,
    // which resolves a under the root, then looks up b.txt under a.
    if (path == null) {
      return null;
    }

    if (path.equals("/")) {
      return getRemoteRoot();
    }

    String pathLowercase = path.toLowerCase(Locale.ENGLISH);

    if (!create) {
      Long id = pathCache.get(pathLowercase);
      if (id != null) {
        RemoteFile rf = fileCache.get(id);
        if (rf != null && (!rf.getIsDeleted())) {
          return rf;
        } else {
          pathCache.invalidate(pathLowercase);
        }
      }
    }

    File pathFile = new File(path);

    RemoteFile parent = null;
    String folder = pathFile.getParent();

    RemoteFile ret = null;
    // A path with a parent directory component recurses on that cleaned parent; a bare name with
    // no directory part goes straight to the remote root.
    if (folder != null && folder.length() != 0
        || path.length() <= 0) {
      parent = getByPath(FileUtility.getCleanPath(folder), create, forceCreate);
    } else {
      parent = getRemoteRoot();
    }

    if (parent == null) {
      return null;
    }

    // The second argument is includeDeleted, so creating can reuse a deleted row with the same
    // name rather than make a duplicate.
    ret = parent.getChildByName(pathFile.getName(), create);

    if (ret == null && create) {
      // forceCreate skips canCreate, so an item can be created under a read-only or missing
      // parent.
      ret = parent.validateAndCreate(pathFile.getName(), forceCreate);
    }

    // Only records that exist in the database are cached. An unsaved record from validateAndCreate
    // keeps id NO_ID and is returned uncached.
    if (ret != null && ret.existsInDb()) {
      pathCache.put(pathLowercase, ret.getId());
      fileCache.put(ret.getId(), ret);
    }
    if (ret != null && ret.getIsDeleted() && !create) {
      log.info("File is deleted yet returned by getByPath " + ret);
    }
    return ret;
  }

  public RemoteFile validateAndCreate(String name, boolean forceCreate) {
    // Returns null when the name matches NativeHelper's invalid-character regex, or when canCreate
    // rejects it and forceCreate is false. Otherwise it returns a new unsaved child of this record
    // carrying the same watched ancestor.
    RemoteFile ret = null;
    if (NativeHelper.getInvalidCharsRegex().matcher(name).matches()) {
      log.warn(
          "Invalid pathname characters in: " + name);
    } else {
      ret = new RemoteFile(this, name);
      ret.setWatchedAncestorId(getWatchedAncestorId());
      if (!forceCreate && !ret.canCreate(false)) {
        ret = null;
      }
    }
    return ret;
  }

  public static RemoteFile getWatchedRoot() {
    return getWatchedRoot(false);
  }

  // Root of watched files from this machine
  public synchronized static RemoteFile getWatchedRoot(boolean create) {
    // The watched root is the child of the organizational watched root named after this computer.
    // Its id is memoized; if it is missing and create is set, it is made, saved as a local-changed
    // folder, and restored if found deleted.
    RemoteFile root = null;
    if (watchedRootId != NO_ID) {
      root = getById(watchedRootId);
    }
    if (root == null) {
      RemoteFile orgWatched = SpecialFile.getOrganizationalWatchedRoot(create);
      if (orgWatched != null) {
        String name = AppSettings.getComputerName();
        // Deleted rows are included, so a deleted watched root is found here and then restored
        // below rather than duplicated.
        root = orgWatched.getChildByName(name, true);
        if (root == null) {
          if (!create) {
            return root;
          } else {
            root = orgWatched.validateAndCreate(name, true);
            root.setIsDeleted(false);
            root.setIsDir(true);
            root.setIsLocalChanged(true);
            root.save();
          }
        }
        watchedRootId = root.getId();
      }
    }
    if (create && root.getIsDeleted()) {
      root.restoreFile();
    }
    return root;
  }

  public synchronized static RemoteFile getRemoteRoot() {
    // Uses the memoized id first, then the single row whose parent is -1 (ROOT_PARENT_ID). If
    // neither finds a root, it creates one, saves it and reads it back, so the caller gets the
    // stored row.
    RemoteFile root = null;

    if (rootId != NO_ID) {
      root = getById(rootId);
    }

    if (root == null) {
      root = read(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(), "could not get remote root", -1L);
      if (root != null) {
        rootId = root.getId();
      }
    }

    if (root == null) {
      log.warn("RemoteRoot not found, creating new");
      root = new RemoteFile(ROOT_PARENT_ID, ROOT_NAME);
      root.save();
      rootId = root.getId();

      //After root is saved, return the saved reference to it
      root = read(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(), "could not get remote root", -1L);
    }

    return root;
  }

  // It's important to note that the file you get might not exist (i.e. RemoteFile.id = NO_ID)
  public synchronized static RemoteFile getWelcomeFile(boolean create) {
    // Once welcomeId is set, the record is returned by id and create is ignored. On the first call
    // with create, the file is found or created under the root, made on disk if it has no row,
    // saved, and its id memoized. Without create, nothing is memoized and a missing file gives
    // null.
    RemoteFile welcome = null;
    RemoteFile root = null;

    if (welcomeId != NO_ID) {
      welcome = getById(welcomeId);
      return welcome;
    }

    if (welcome == null) {
      root = getRemoteRoot();
      if (root != null) {
        welcome = root.getChildByName(WELCOME_TXT, false);
        if (create) {
          if (welcome == null) {
            welcome = root.validateAndCreate(WELCOME_TXT, create);
          }
          welcome.setIsDir(false);

          if (!welcome.existsInDb()) {
            try {
              welcome.createNewFileOrDir();
              // createNewFileOrDir marks the file local-changed; the flag is cleared again before
              // the save.
              welcome.setIsLocalChanged(false);
              welcome.save();
            } catch (IOException ioe) {
              log.error("Couldn't create welcome file", ioe);
            }
          }

          welcomeId = welcome.getId();
        }
      }
    }

    return welcome;
  }

  public static boolean isMounted() {
    // True when the remote root's physical path on the mounted drive exists on disk.
    return new File(getRemoteRoot().getPhysicalPath()).exists();
  }

  public static File getCacheRoot() {
    return CacheSettings.getUserCacheDir();
  }

  public static File getTempFile(File tempDir, RemoteFile file) {
    return getTempFile(tempDir, file, true);
  }

  public static File getTempFile(File tempDir, RemoteFile file, boolean deleteOld) {
    // The temp file is named by the record id, so one record maps to one temp file per directory.
    // deleteOld removes a leftover file but does not create a new one.
    File tempFile = new File(tempDir, String.valueOf(file.getId()));
    if (tempFile.exists() && deleteOld) {
      tempFile.delete();
    }
    return tempFile;
  }

  public static long getCacheSize() {
    CountData countData = DBServer.getInstance().read(
        CountData.class,
        SQL.GET_DISK_SPACE_USED.prepared(),
        "Error getting disk space used");
    return countData.getCount();
  }

  public static long getCacheSizeServer() {
    CountData countData = DBServer.getInstance().read(
        CountData.class,
        SQL.GET_DISK_SPACE_USED_SERVER.prepared(),
        "Error getting disk space used");
    return countData.getCount();
  }

  public static long getCacheSizeLocal() {
    CountData countData = DBServer.getInstance().read(
      CountData.class,
      SQL.GET_DISK_SPACE_USED_LOCAL.prepared(),
      "Error getting disk space used");
    return countData.getCount();
  }  
  
  public static long getLocalQuota() {
    CountData countData = DBServer.getInstance().read(
        CountData.class,
        SQL.GET_SIZE_OF_FILES.prepared(),
        "Error getting quota");
    return countData.getCount();
  }

  public static List<RemoteFile> getLocalChanged(
      boolean linked, long start, long size, int max) {
    return getLocalChanged(linked, start, size, max, false);
  }

  public static List<RemoteFile> getLocalChanged(boolean linked, long start,
      long size, int max, boolean allowSpecialFile) {
    // The query takes the linked flag as 1 or 0.
    int linked_flag = linked ? 1 : 0;

    // With special files allowed, the size and max arguments are not passed to the query. Linked
    // mode also adds changed files under linked watched folders when the watched root exists.
    if (allowSpecialFile) {
      List<RemoteFile> files = readList(RemoteFile.class,
          SQL.GET_FILE_BY_LOCAL_CHANGED_SPECIAL.prepared(),
          "could not get all the files that were changed on server",
          linked_flag, start, SpecialFile.SPECIAL_ID_START);

      // Add files under linked watched folders.
      if (linked) {
        RemoteFile watchedRoot = getWatchedRoot();
        if (watchedRoot != null) {
          List<RemoteFile> watchedFiles = readList(RemoteFile.class,
              SQL.GET_LOCAL_CHANGED_LINKED_FOLDERS.prepared(),
              "could not get all the changed linked folders",
              start, watchedRoot.getId());
          files.addAll(watchedFiles);
        }
      }

      return files;

    } else  {
      return readList(RemoteFile.class,
          SQL.GET_FILE_BY_LOCAL_CHANGED.prepared(),
          "could not get all the files that were changed on server",
          linked_flag, start, size, max);
    }
  }

  public static int getLocalChangeCount(long localChangeDelay) {
    CountData countData = DBServer.getInstance().read(
        CountData.class,
        SQL.GET_NUM_FILES_AND_FOLDERS_TO_UPLOAD.prepared(),
        "cannot get count",
        localChangeDelay);
    // -1 signals that the query returned nothing, which is different from a count of 0.
    if (countData != null) {
      return (int)countData.getCount();
    }
    return -1;
  }

  public static int getLocalFileChangeCount(long localChangeDelay) {
    return DBServer.getInstance().read(int.class,
        SQL.GET_NUM_FILES_TO_UPLOAD.prepared(),
        "Cannot get number of items to upload",
        localChangeDelay);
  }

  // A bit of a hairy function right now. It's supposed to get the files to sync with the following preference:
  // 1) get remote root files first.
  // 2) Get files in watched trees next.
  public static List<RemoteFile> getFilesToSync(int limit) {
    // The deflate setting chooses between queries. The lists are filled in tiers: full files,
    // partial files, watched files, then watched files homed on this machine. Each tier asks only
    // for the shortfall: with a limit of 10 and 6 full files, the partial query is asked for 4. If
    // the first query gives null, only the partial query runs.
    PreparedStatement fileToSync = CacheSettings.getAllowDeflate() ?
        SQL.GET_FILE_TO_SYNC.prepared() :
        SQL.GET_ALL_FILES_TO_SYNC.prepared();
    PreparedStatement partialFileToSync = CacheSettings.getAllowDeflate() ?
        SQL.GET_FILE_TO_SYNC_PARTIAL.prepared() :
        SQL.GET_ALL_FILES_TO_SYNC_PARTIAL.prepared();

    List<RemoteFile> files = readList(RemoteFile.class, fileToSync,
        "could not get files to sync", limit);
    if (files == null) {
      return readList(RemoteFile.class, partialFileToSync,
          "could not get files to sync", limit);
    }
    int moreFilesNeeded = limit - files.size();
    if (moreFilesNeeded > 0) {
      List<RemoteFile> filesToAdd = readList(RemoteFile.class, partialFileToSync,
          "could not get files to sync", moreFilesNeeded);
      if (filesToAdd != null) {
        files.addAll(filesToAdd);
      }
    } else {
      return files;
    }

    moreFilesNeeded = limit - files.size();
    if (moreFilesNeeded > 0) {
      List<RemoteFile> filesToAdd = readList(RemoteFile.class,
          SQL.GET_WATCHED_FILES_TO_SYNC.prepared(),
          "could not get files to sync", moreFilesNeeded);
      if (filesToAdd != null) {
        files.addAll(filesToAdd);
      }
    } else {
      return files;
    }

    // The order here matters. Lower priority ones get added in the list later. So, push watched files
    // homed on this machine below linked watched files.
    moreFilesNeeded = limit - files.size();
    if (moreFilesNeeded > 0) {
      List<RemoteFile> filesToAdd = readList(RemoteFile.class,
          SQL.GET_WATCHED_FILES_TO_SYNC_SC.prepared(),
          "could not get files to sync", moreFilesNeeded);
      if (filesToAdd != null) {
        files.addAll(filesToAdd);
      }
    }
    return files;
  }

  // This func needs to be kept in sync with GET_FILES_TO_SYNC
  public static int getNumFilesToSync() {
    // Sums the same four tiers that getFilesToSync reads, with the same deflate-dependent choice.
    // A null count adds nothing.
    PreparedStatement getNumFilesToSync = CacheSettings.getAllowDeflate() ?
        SQL.GET_NUM_FILES_TO_SYNC.prepared() :
        SQL.GET_NUM_ALL_FILES_TO_SYNC.prepared();
    PreparedStatement getNumFilesToSyncPartial = CacheSettings.getAllowDeflate() ?
        SQL.GET_NUM_FILES_TO_SYNC_PARTIAL.prepared() :
        SQL.GET_NUM_ALL_FILES_TO_SYNC_PARTIAL.prepared();

    int count = 0;
    CountData countData = DBServer.getInstance().read(
        CountData.class, getNumFilesToSync, "Cannot get num files to sync");
    if (countData != null) {
      count = (int)countData.getCount();
    }
    countData = DBServer.getInstance().read(
        CountData.class, getNumFilesToSyncPartial, "Cannot find num files to sync");
    if (countData != null) {
      count += (int)countData.getCount();
    }

    // Add number of files to sync from watched trees.
    countData = DBServer.getInstance().read(
        CountData.class, SQL.GET_NUM_WATCHED_FILES_TO_SYNC.prepared(),
        "Cannot get num files to sync");
    if (countData != null) {
      count += (int) countData.getCount();
    }
    countData = DBServer.getInstance().read(
        CountData.class, SQL.GET_NUM_WATCHED_FILES_TO_SYNC_SC.prepared(),
        "Cannot get num files  to sync");
    if (countData != null) {
      count += (int) countData.getCount();
    }
    return count;
  }

  public static long getSizeOfFilesToSync() {
    // Byte total across the four sync tiers, built the same way as the file count.
    PreparedStatement getSizeOfFilesToSync = CacheSettings.getAllowDeflate() ?
        SQL.GET_SIZE_TO_SYNC.prepared() :
        SQL.GET_SIZE_ALL_FILES_TO_SYNC.prepared();
    PreparedStatement getSizeOfFilesToSyncPartial = CacheSettings.getAllowDeflate() ?
        SQL.GET_SIZE_TO_SYNC_PARTIAL.prepared() :
        SQL.GET_SIZE_ALL_FILES_TO_SYNC_PARTIAL.prepared();

    long size = 0;
    CountData countData = DBServer.getInstance().read(
        CountData.class, getSizeOfFilesToSync, "Cannot get size of files to sync");
    if (countData != null) {
      size = countData.getCount();
    }
    countData = DBServer.getInstance().read(
        CountData.class, getSizeOfFilesToSyncPartial, "Cannot get size of files to sync");
    if (countData != null) {
      size += countData.getCount();
    }

    // Add size of files to sync from watched trees
    countData = DBServer.getInstance().read(
        CountData.class, SQL.GET_WATCHED_FILES_SIZE_TO_SYNC.prepared(),
        "Cannot get size of watched files to sync");
    if (countData != null) {
      size += countData.getCount();
    }
    countData = DBServer.getInstance().read(
        CountData.class, SQL.GET_SC_WATCHED_FILES_SIZE_TO_SYNC.prepared(),
        "Cannot get size of watched files to sync");
    if (countData != null) {
      size += countData.getCount();
    }
    return size;

  }

  public static List<RemoteFile> getFilesToDeflate(int limit) {
    // The cutoff is now minus five minutes, so only files last accessed before it qualify.
    long minTime = minTimeBeforeDeflate();
    return readList(RemoteFile.class, SQL.GET_FILE_TO_DEFLATE.prepared(),
        "cannot get files to deflate", minTime, limit);
  }

  // Get the stalest files in the cache that can be deflated
  public static List<RemoteFile> getStaleInCache(int limit) {
    // Uses the same five-minute cutoff as getFilesToDeflate, with the age-in-cache query.
    long minTime = minTimeBeforeDeflate();
    return readList(RemoteFile.class, SQL.GET_FILE_BY_AGE_IN_CACHE.prepared(),
        "Could not get stale files", minTime, limit);
  }

  public static String getRemotePath(String parentFolder, String name) {
    // Adds a slash unless the parent already ends with one. For example, /a with b gives /a/b, and
    // / with b gives /b.
    int lastSlash = parentFolder.lastIndexOf("/");
    if (lastSlash == -1 || lastSlash != parentFolder.length() - 1) {
      parentFolder += "/";
    }
    return parentFolder + name;
  }

  public static RemoteFile getByPhysicalPath(String physicalPath) {
    return getByPath(getRemotePathByPhysicalPath(physicalPath));
  }

  public static String getRemotePathByPhysicalPath(String physicalPath) {
    // Returns null for a path outside the mounted drive. On macOS, /Volumes/D/x/y splits into an
    // empty token, Volumes, D, x and y, and rejoining from index 3 gives /x/y. On Windows the
    // first two characters are dropped and backslashes become slashes. On Linux the mount prefix
    // is stripped.
    if (Platform.isMacOS()) {
      if (physicalPath.indexOf("/Volumes/" + AppSettings.getMountedDrive()) != 0) {
        return null;
      }

      String path = "/";
      // need to start from index 3 since "/Volumes/<drive>" splits into 3 leading tokens
      String[] tokens = physicalPath.split("/");
      for(int i = 3; i < tokens.length; i++) {
        path = getRemotePath(path, tokens[i]);
      }

      return path;
    } else if (Platform.isWindows()) {
      if (physicalPath.indexOf(AppSettings.getMountedDrive()) != 0) {
        return null;
      }
      return physicalPath.substring(2).replace('\\', '/');
    } else if (Platform.isLinux()) {
      if (physicalPath.indexOf(AppSettings.getMountedDrive() + "/") != 0) {
        return null;
      }
      return physicalPath.substring(AppSettings.getMountedDrive().length());
    } else {
      return null;
    }
  }

  public static boolean getIsAncestorLocalChanged(RemoteFile file) {
    // True when this record or any ancestor has a pending local content or metadata change. A null
    // file or the top of the chain ends the recursion with false.
    if (file == null) {
      return false;
    }
    return file.getIsLocalContentOrMetadataChanged()
        || getIsAncestorLocalChanged(file.getParentFile());
  }

  public static void performStartupOps() {
    // Replays unfinished work saved before a crash: write operations first, then renames, deletes
    // and deflates, in that order.
    WriteOperation.performStartupOps();
    TransactionalOperation.performStartupOps(
      RenameOperation.class,
      TransactionalOperation.Action.RENAME,"On re-running transaction during startup for renames");
    TransactionalOperation.performStartupOps(
      DeleteOperation.class,
      TransactionalOperation.Action.DELETE, "On re-running transaction during startup for deletes");
    TransactionalOperation.performStartupOps(
        DeflateOperation.class,
        TransactionalOperation.Action.DEFLATE, "On re-running transaction during startup for deflates");
  }

  public static String getInvalidCharsRegex(boolean bracketOnly) {
    // Character class of / \ : " * | < > ?. Without bracketOnly it is wrapped in .* on both sides
    // so that matches() succeeds when any one of them appears in the name.
    String charsString = "[\\/\\\\:\"*|<>?]";
    return bracketOnly ? charsString : ".*" + charsString + ".*";
  }

  public static String getInvalidCharsString() {
    return "/ \\ : \" * | < > ?";
  }

  public boolean equals(Object other) {
    // Two records that both exist in the database are equal when their ids match, even if they are
    // different instances. Otherwise the superclass equality applies.
    if (other instanceof RemoteFile) {
      RemoteFile that = (RemoteFile)other;
      if (this.existsInDb() && that.existsInDb()) {
        return that.getId() == this.getId();
      }
    }
    return super.equals(other);
  }

  public int hashCode() {
    // Consistent with equals: saved records hash by id cast to int, and unsaved ones fall back to
    // the superclass hash.
    if (existsInDb()) {
      return (int)this.getId();    
    }
    return super.hashCode();
  }

  @NoColumn
  public boolean isCached() {
    // Folders, files with pending local content edits that are not deflated edits, and files not
    // on the server always count as cached. Otherwise the file is uncached when a nonzero server
    // size differs, a server change is pending, or the digests differ while the server digest is
    // known. Example: local 0 and server 500 means not cached.
    if (getIsDir() ||
        (getIsLocalContentChanged() && !isDeflatedEdit()) ||
        !isOnServer()) {
      return true;
    }
    // Cached only when size and digest agree with the server.
    if ( (getLocalSize() != getServerSize() && getServerSize() != 0) || getIsServerChanged() ||
        !getLocalDigest().equals(getServerDigest()) &&
         getServerDigest() != null && getServerDigest().length() > 0) {
      return false;
    }
    return true;
  }

  public RemoteFile() {
    // Leaves fields at their defaults and marks the object for update rather than insert. The bag
    // is a synchronized list because setters and save can run on different threads.
    dbStatus = DB_STATUS.DB_UPDATE;
    propertyBagForSave = Collections.synchronizedList(
        new ArrayList<PropertyContainer>());
  }

  protected RemoteFile(RemoteFile parentFile, String name) {
    // A null parent gives a record that init turns into the remote root. Otherwise the child
    // inherits the parent's watched ancestor.
    if (parentFile == null) {
      init(RemoteFile.ROOT_PARENT_ID, ROOT_NAME);
    } else {
      init(parentFile.id, name);
    }
    setWatchedAncestorId(parentFile.getWatchedAncestorId());
  }

  protected RemoteFile(long parentFileId, String name) {
    init(parentFileId, name);
  }

  protected void init(long parentFileId, String name) {
    // The root-parent case forces the root name and the directory flag whatever name was passed.
    if (parentFileId == ROOT_PARENT_ID) {
      this.name = ROOT_NAME;
      isDir = true;
    } else {
      this.name = name;
    }
    parentId = parentFileId;
    setBasicAttributes();
  }

  protected void setBasicAttributes() {
    // Defaults for a new, unsaved record. The owner is the signed-in user's email, the category is
    // Other, and the sync priority is copied from the parent when the parent resolves. It ends in
    // insert mode, so the first save inserts a row. doneWithPersist is set last, so setter calls
    // from here on are logged.
    propertyBagForSave = Collections.synchronizedList(
        new ArrayList<PropertyContainer>());
    setId(NO_ID);
    setUploadBefore(NO_ID);
    setUploadAfter(NO_ID);
    setIsWritable(true);
    setIsMovable(true);
    setCanShare(true);
    setRemoteId(NO_REMOTE_ID);
    setIsDeleted(false);
    setIsLocalChanged(false);
    setIsLocalContentChanged(false);
    setIsServerChanged(false);
    setIsChunkComplete(false);
    setServerLastModified(0);
    setIsLinked(false);
    setPreviewType(PreviewType.NONE.getValue());
    setOwner(UserSettings.getEmail());
    setServerDigest("");
    resetLocalFileVars();
    setPermChanged(false);
    setShares(null);
    setWatchedAncestorId(NO_ID);
    setCategory(FileCategory.Other.getValue());
    setDeflatedCount(0);
    setIsChunked(false);
    extendedAttributes = new HashMap<String, Object>();
    if (getParentFile() != null) {
      setSyncPriority(getParentFile().getSyncPriority());
    }
    dbStatus = DB_STATUS.DB_INSERT;
    doneWithPersist = true;
  }

  public void copyPropertiesFrom(RemoteFile src) {
    // Local state is always copied. Server-side state and permissions are copied only when the
    // source is on the server, so an unsynced source leaves this record's server fields untouched.
    // Share actions in the database are then re-pointed from the source id to this id.
    setIsDir(src.getIsDir());
    setLocalSize(src.getLocalSize());
    setLocalDigest(src.getLocalDigest());
    setCreationTime(src.getCreationTime());
    setLastAccessed(src.getLastAccessed());
    setIsChunkComplete(src.getIsChunkComplete());
    setIsLocalChanged(src.getIsLocalChanged());
    setIsLocalContentChanged(src.getIsLocalContentChanged());
    setLocalLastModified(src.getLocalLastModified());
    setDeflatedCount(src.getDeflatedCount());
    setSyncPriority(src.getSyncPriority());
    setIsDeleted(src.getIsDeleted());
    setIsChunked(src.getIsChunked() && !isWatchedChild());  // watched child files aren't chunked.
    setOtherProperties(src.getOtherProperties());

    if (src.isOnServer()) {
      setIsWritable(src.getIsWritable());
      setIsMovable(src.getIsMovable());
      setCanShare(src.getCanShare());
      setIsServerChanged(src.getIsServerChanged());
      setServerLastModified(src.getServerLastModified());
      setIsLinked(src.getIsLinked());
      setPreviewType(src.getPreviewType());
      setOwner(src.getOwner());
      setServerSize(src.getServerSize());
      setServerDigest(src.getServerDigest());
      setPermChanged(src.getPermChanged());
      setRemoteId(src.getRemoteId());
      setShares(src.getExplicitShares());
    }
    resetShareActions(src);
  }

  private boolean updateAncestorHelper(List<Map<String, Object>> expectedAncestors, int index,
      RemoteFile f) {
    // The list is exhausted, so every level matched. Index 0 is the immediate parent and index + 1
    // is that ancestor's parent.
    if (index == expectedAncestors.size()) {
      return true;
    }
    if (f == null) {
      return false;
    }

    // The recursion climbs to the topmost listed ancestor before updating anything, so updates run
    // from the top down and a failure higher up stops every lower update.
    if (updateAncestorHelper(expectedAncestors, index+1, f.getParentFile())) {
      Map<String, Object> ancestor = expectedAncestors.get(index);
      FileLock lock = new FileLock(f);
      try {
        lock.acquire();
        // reload file every time. Caller may have grabbed this file long before grabbing the lock

        RemoteFile localAncestor = f.reload();
        String ancestorName = APIHelper.getValue(ancestor, NAME, "");

        // An ancestor is skipped when it is gone, renamed, deleted, waiting on an upload-before
        // link, or locally changed with extended attributes, so local edits are not overwritten by
        // server data.
        if (localAncestor == null
          || localAncestor.getIsLocalChanged() && localAncestor.hasExtendedAttributes()
          || !(localAncestor.getName().equals(ancestorName))
          || (localAncestor.hasUploadBefore())
          || localAncestor.getIsDeleted()) {
          // Don't update the ancestor if the local one has changed.
          log.info("Skipping ancestor update for: " + localAncestor);
          log.info("Ancestor name: " + ancestor);
          return false;
        }
        // Clears local change flags and upload links first, so the saved attributes reflect the
        // server state.
        localAncestor.finishServerUpload();
        localAncestor.updateAttributesAndSave(ancestor, false);

        log.info("Updated ancestor: " + localAncestor);
        return true;
      } finally {
        lock.release();
      }
    }
    return false;
  }

  public boolean updateAncestors(List<Map<String, Object>> expectedAncestors,
      int ancestorCount) {
    if (ancestorCount <= 0) {
      return true;
    }
    if (expectedAncestors == null || ancestorCount != expectedAncestors.size()) {
      log.info("Expected ancestors are not returned correctly.");
      return false;
    }
    RemoteFile parentFile = getParentFile();
    return updateAncestorHelper(expectedAncestors, 0, parentFile);
  }

  public boolean updateAttributesAndSave(Map attributes, boolean fromServer) {
    // Returns false without saving when the attributes could not be applied; otherwise returns the
    // result of save.
    boolean updated = updateAttributes(attributes, fromServer);

    if (!updated) {
      log.error("Could not update attributes for file: " + this.toString());
      return updated;
    }

    return save();
  }

  public boolean updateAttributes(Map attributes) {
    return updateAttributes(attributes, true);
  }

  // Applies attributes returned by the server to this file without saving it.
  public boolean updateAttributes(Map<String, Object> attributes,
      boolean fromServer) {
    // An empty or null map is a successful no-op. A map without a type is rejected. If a file on
    // the server turned into a folder or back, the local copy is deleted first, and a failed
    // delete aborts the update.
    if (attributes == null || attributes.isEmpty()) {
      return true;
    }

    String status = null;

    int oldIconIndex = getIconIndex();

    status = APIHelper.getValue(attributes, FILE_TYPE, null);
    if (status == null) {
      log.error("No file type for " + this + ". We should never be applying attributes for this file");
      return false;
    }

    boolean isDir = status.equals("folder");
    // A file on the server changed between file and folder: drop the local state first.
    if (isOnServer() && ((isDir && !getIsDir()) || (!isDir && getIsDir()))) {
      log.warn("This is only possible if the file was deleted then changed to a folder. File is:" + this);
      if (!deleteLocal(true)) {
        // Failed to delete local file, don't proceed with the rest of the actions
        return false;
      }
    }

    setIsDir(isDir);
    // Content attributes must run before metadata. Both compare the server modification time with
    // the stored one, and metadata stores the newer time; run in the other order, content would
    // see no change and skip size and digest.
    updateContentAttributes(attributes, fromServer);
    boolean result = updateMetadataAttributes(attributes, fromServer);

    if (getIconIndex() != oldIconIndex) {
      // The overlay is refreshed only when the icon computed before the update differs from the
      // one after.
      NativeHelper.refreshFile(this);
    }

    return result;
  }

  public RemoteFile getChildByName(String childName, boolean includeDeleted) {
    // Matches on this record's id and the exact child name; includeDeleted picks the query that
    // also returns tombstones.
    SQL query = includeDeleted ? SQL.GET_FILE_BY_PARENT_AND_NAME : SQL.GET_FILE_BY_PARENT_AND_NAME_UNDELETED;
    return read(RemoteFile.class, query.prepared(), "requested child not found.", id, childName);
  }

  @Override
  public boolean insert() {
    boolean inserted = super.insert(true);
    if (!inserted) {
      RemoteFile existing = getByUniqueKey(parentId, name);
      if (existing != null) {
        if (existing.getIsDeleted()) {
          // Reuse the row of a deleted file with the same parent and name.
          setId(existing.getId());
          dbStatus = DB_STATUS.DB_UPDATE;
          inserted = save();
        } else {
          log.info("Shouldn't be in this state. This means we're trying to create a file with same name as another one."
              + existing);
        }
      }
    }
    // Records on the server are added to the recently changed list after a successful insert.
    if (inserted && isOnServer()) {
      RecentFile.updateRecentlyChanged(this);
    }
    return inserted;
  }

  public int getIconIndex() {
    // Checks run in priority order: no icon during shutdown, for the root, or for ignored names;
    // then upload or download for files; deflated; shared by others; shared by me for folders; and
    // the watched-folder icon. macOS versions where isMacNonSnowLeopard is true get no upload or
    // watched icons.
    if (Application.getInstance().isShuttingDown()) {
      return IconIndex.NONE.getValue();
    }
    if (getParentId() == ROOT_PARENT_ID) {
      return IconIndex.NONE.getValue();
    }
    if (shouldIgnore()) {
      return IconIndex.NONE.getValue();
    }
    if (!getIsDir()) {
      if (getIsLocalContentChanged()) {
        return Platform.isMacNonSnowLeopard() ? IconIndex.NONE.getValue() : IconIndex.UPLOAD.getValue();
      }
      // Shows download when an inflate-priority file still differs in size from the server, or
      // when the streamer has it queued.
      if (SyncManager.SyncPriority.isInflatePriority(this) && getServerSize() != getLocalSize()
          || StreamerManager.getInstance().isQueued(this)) {
        return IconIndex.DOWNLOAD.getValue();
      }
    }
    if (!isWatchedChild() && isDeflated()) {
      return IconIndex.DEFLATE.getValue();
    }
    if (getIsLinked()) {
      return IconIndex.SHARED_BY_OTHERS.getValue();
    }
    if (getIsDir() && !getExplicitShares().isEmpty()) {
      return IconIndex.SHARED_BY_ME.getValue();
    }
    if (isWatchedStructure() || NativeHelper.isWatchedLnk(this)) {
      return Platform.isMacNonSnowLeopard() ? IconIndex.NONE.getValue() : IconIndex.FW.getValue();
    }
    if (isWatchedChild() && isOnServer() && !Platform.isMacNonSnowLeopard()) {
      return IconIndex.FW.getValue();
    }
    return IconIndex.NONE.getValue();
  }

  public List<RemoteFile> getChildren() {
    return getChildren(false);
  }

  public List<RemoteFile> getChildren(boolean includeDeleted) {
    if (!getIsDir()) {
      return null;
    }
    return getChildrenById(getId(), includeDeleted);
  }

  private static List<RemoteFile> getChildrenById(long parentFileId, boolean includeDeleted) {
    // Without deleted rows, the query filters on deleted = 0.
    List<RemoteFile> children;
    if (includeDeleted) {
      children = readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT.prepared(),
          "could not get children", parentFileId);
    } else {
      children = readList(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_DELETED.prepared(),
          "could not get children", parentFileId, 0);
    }
    return children;
  }

  public int getChildrenCount() {
    return getChildrenCount(false);
  }

  public int getChildrenCount(boolean includeDeleted) {
    // Files have no children, so they return 0 without a query.
    if (!getIsDir()) {
      return 0;
    }
    String errorMessage = "Could not get children count";
    int count;
    if (includeDeleted) {
      count = DBServer.getInstance().read(int.class,
          SQL.GET_CHILDREN_COUNT.prepared(), errorMessage, getId());
    } else {
      count = DBServer.getInstance().read(int.class,
          SQL.GET_CHILDREN_COUNT_BY_DELETED.prepared(), errorMessage, getId(), 0);
    }
    return count;
  }

  public RemoteFile findOrCreate(String childName) {
    // Reuses a deleted child with the same name if there is one. A child that has no row yet
    // starts with deflatedCount 1, since no bytes are cached for it. The watched ancestor is
    // always reset to this folder's.
    RemoteFile child = getChildByName(childName, true);
    if (child == null) {
      child = validateAndCreate(childName, true);
    }
    if (!child.existsInDb()) {
      child.setDeflatedCount(1);
    }
    child.setWatchedAncestorId(getWatchedAncestorId());
    return child;
  }

  public static RemoteFile getByRemoteId(long remoteId) {
    // Only undeleted rows are searched. More than one match is treated as corruption: every match
    // is logged, the critical-error flag is set, and null is returned.
    if (remoteId == NO_REMOTE_ID) {
      return null;
    }
    List<RemoteFile> files = readList(RemoteFile.class,
        SQL.GET_FILE_BY_REMOTE_ID_AND_DELETED.prepared(),
        "getting by remote id failed: ", remoteId, 0);
    if (files != null && files.size() > 0) {
      if (files.size() == 1) {
        return files.get(0);
      }
      log.error("Multiple files exist with the same remote Id. This is not good. The files are: ");
      for (RemoteFile file : files) {
        log.error(file);
      }
      MiscSettings.setHasCriticalErrors(true);
    }
    return null;
  }

  public static RemoteFile getByRealId(long realId) {
    // Searches undeleted rows by real id. NO_REMOTE_ID short-circuits to null.
    if (realId == NO_REMOTE_ID) {
      return null;
    }
    return read(RemoteFile.class, SQL.GET_FILE_BY_REAL_ID_AND_DELETED.prepared(),
        "getting by remote id failed: ", realId, 0);
  }

  public RemoteFile getParentFile() {
    // The remote root has no parent record and returns null. Other records resolve through
    // getById, which can also be null for an orphan.
    if (getParentId() == ROOT_PARENT_ID) {
      return null;
    }
    return getById(getParentId());
  }

  public boolean isChild(RemoteFile file) {
    // True when the argument is this record or lies anywhere below it, since the argument's
    // ancestor chain is walked upward.
    for (RemoteFile f = file; f != null; f = f.getParentFile()) {
      if (f.equals(this)) {
        return true;
      }
    }
    return false;
  }

  public static RemoteFile getById(long fileId) {
    // fileCache is consulted first. Rows loaded from the database are cached only if they exist in
    // it, so misses are read again next time.
    RemoteFile file = fileCache.get(fileId);
    if (file == null) {
      file = read(RemoteFile.class, SQL.GET_FILE_BY_ID.prepared(),
          "couldn't get remote file by primary key", fileId);
      if (file != null && file.existsInDb()) {
        fileCache.put(fileId, file);
      }
    }
    return file;
  }

  protected RemoteFile getByUniqueKey(long parentFileId, String fileName) {
    return read(RemoteFile.class, SQL.GET_FILE_BY_PARENT_AND_NAME.prepared(),
        "couldn't get remote file by unique key", parentFileId, fileName);
  }

  public String getPhysicalPath() {
    // Reverses getRemotePathByPhysicalPath: /x/y becomes /Volumes/<drive>/x/y on macOS,
    // <drive>\x\y on Windows, and <drive>/x/y on Linux. Other platforms give null.
    if (Platform.isMacOS()) {
      return "/Volumes/" + AppSettings.getMountedDrive() + getRemotePath();
    } else if (Platform.isWindows()) {
      return AppSettings.getMountedDrive() + getRemotePath().replace('/', '\\');
    } else if (Platform.isLinux()) {
      return AppSettings.getMountedDrive() + getRemotePath();
    }
    return null;
  }

  public boolean isOnServer() {
    // Only a positive remote id counts, so NO_REMOTE_ID and PREPARED_ON_SERVER_REMOTE_ID are both
    // off-server.
    return getRemoteId() > 0;
  }

  public boolean existsInDb() {
    // Special files count as stored even when their id is below zero.
    return getId() >= 0 || SpecialFile.isSpecialFile(this);
  }

  public boolean shouldIgnore() {
    // Exact name matches come first. macOS also ignores names starting with ._, .fuse_hidden or
    // .Spotlight and the name fseventsd-uuid, and Linux ignores names starting with .Trash.
    if (ignoredFiles.contains(getName())) {
      return true;
    }
    if (Platform.isMacOS()) {
      if (getName().startsWith("._") || getName().startsWith(".fuse_hidden")
          || getName().startsWith(".Spotlight") || getName().equals("fseventsd-uuid")) {
        return true;
      }
    } else if (Platform.isLinux() && getName().startsWith(".Trash")) {
      return true;
    }
    return false;
  }

  public boolean shouldIgnoreRecursive() {
    // Returns true if this record or any ancestor below the root is ignored, and also when the
    // parent chain breaks before reaching the root.
    if (isRoot()) {
      return false;
    }
    RemoteFile parent = getParentFile();
    if (!shouldIgnore() && parent != null) {
      return parent.shouldIgnoreRecursive();
    }
    return true;
  }

  public boolean isTemp() {
    // Names starting with a dot or a tilde, or ending in .tmp, are temporary: a.tmp has .tmp at
    // index 1, which equals length - 4. a.tmp.txt is not temporary. Other names count only on
    // macOS when they contain (Autosaved) and are not directly under the root.
    if (getName().length() == 0) {
      return false;
    }
    int tmpIndex = getName().indexOf(".tmp");
    if (getName().charAt(0) != '.' && getName().charAt(0) != '~'
        && (tmpIndex == -1 || tmpIndex != getName().length() - 4)) {
      if (getParentId() == ROOT_PARENT_ID) {
        return false;
      }
      if (Platform.isMacOS() && getName().indexOf("(Autosaved)") != -1) {
        return true;
      }
      return false;
    }
    return true;
  }

  public boolean isRoot() {
    // Needs both the root name and the root parent id, so a child with an empty name elsewhere is
    // not the root.
    return getName().equals(ROOT_NAME) && getParentId() == ROOT_PARENT_ID;
  }

  public void setParent(RemoteFile parent) {
    // Setting the current parent again is a no-op, and the root is never reparented. Otherwise the
    // old parent is not touched; only the new parent's modification time is bumped and saved.
    if (getParentId() == parent.id) {
      return;
    }
    if (getParentId() != ROOT_PARENT_ID) {
      setParentId(parent.id);
      updateParentLastModified();
    }
  }

  private void AddSharesToMap(Map<User, Share> shares, List<UserShare> usrShares) {
    if (usrShares == null || shares == null) {
      return;
    }
    for (UserShare us : usrShares) {
      // The first share seen for a user wins, which is why getShares walks from the nearest level
      // upward.
      if (!shares.containsKey(us.getUser())) {
        shares.put(us.getUser(), us);
      }
    }
  }

  private boolean updateMetadataAttributes(Map<String, Object> attributes, boolean fromServer) {
    boolean res = true;
    // Server time in seconds becomes ms. The stored server time only moves forward, and
    // lastModifiedChanged records whether it did.
    long serverLastModified = APIHelper.getLongValue(attributes, LAST_MODIFIED, 0) * 1000;
    long localServerLastModified = getServerLastModified();
    boolean lastModifiedChanged = serverLastModified > localServerLastModified;
    if (lastModifiedChanged) {
      setServerLastModified(serverLastModified);
    }

    long remoteId = APIHelper.getLongValue(attributes, RemoteFile.ID, NO_REMOTE_ID);
    if (remoteId != getRemoteId() && isOnServer()) {
      log.warn("Updating with different remote id, " +
          "remoteId: " + getRemoteId() + ", file: " + this + ", updating with data: " + attributes);
    }

    // These fields take the server's values every time, with defaults for missing keys. The sync
    // priority is recomputed from the new category, and the creation time is filled only while it
    // is still 0.
    setIsLinked(APIHelper.getBooleanValue(attributes, ISLINKED, false));
    setOwner(APIHelper.getValue(attributes, OWNER, UserSettings.getEmail()));
    setRealId(APIHelper.getLongValue(attributes, RemoteFile.REAL_ID, NO_REMOTE_ID));
    setPermChanged(false);
    setEmbeddable(APIHelper.getBooleanValue(attributes, EMBEDDABLE, false));
    setCategory(APIHelper.getIntValue(attributes, CATEGORY, FileCategory.Other.getValue()));   
    resetSyncPriority();
    if (creationTime == 0) {
      setCreationTime(APIHelper.getLongValue(attributes, CREATION_TIME, 0) * 1000);
    }

    // List all shared users to trigger creation.
    if (attributes.get(SHARES) != null) {
      // An empty list clears the shares. A non-empty list is parsed by Share, which also applies
      // the ACLs to this record.
      List<Map<String, Object>> shares = (List) attributes.get(SHARES);
      if (shares.isEmpty()) {
        setShares(null);
      } else {
        setShares(Share.parseAndSetAcls(this, shares));
      }
    }

    if (!getIsDir()) {
      setLastContributor(APIHelper.getValue(attributes, LAST_CONTRIBUTOR, null));
    }

    String externalAttributes = APIHelper.getValue(attributes, EXT_ATTRS, null);
    if (externalAttributes != null) {
      try {
        // EXT_ATTRS arrives as a YAML string. SafeConstructor limits parsing to plain maps, lists
        // and scalars; parse errors are logged and the rest of the update continues.
        Map<String, Object> extAttrs = (Map<String, Object>) 
            new Yaml(new SafeConstructor()).load(externalAttributes);
        if (extAttrs != null) {
          mergeExtendedAttributes(extAttrs);
        }        
      } catch (Exception e) {
        log.error("Error parsing extended attributes:" + externalAttributes, e);
      }
    }

    long newRemoteId = APIHelper.getLongValue(attributes, ID, NO_REMOTE_ID);
    String newName = APIHelper.getValue(attributes, NAME, "");
    long newParentFileId = APIHelper.getLongValue(attributes, PARENT_ID, NO_PARENT_ID);

    // don't move or manipulate special files.
    if (parentId != RemoteFile.ROOT_PARENT_ID
        && newRemoteId != RemoteFile.NO_REMOTE_ID
        && newRemoteId == getRemoteId()) {
      // Special files are never moved by server data. A missing parent only logs, because such a
      // record is expected to be deleted.
      if (!SpecialFile.isSpecialFile(this)) {
        RemoteFile p = getParentFile();
        if (p != null) {
          long newParentRemoteId = p.getRemoteId();
          // A server move is seen when the parent is on the server and the server's parent id
          // differs from the parent's remote id, or when the name differs.
          if (p.isOnServer() && newParentFileId != newParentRemoteId || !(newName.equals(name))) {
            // When the parent ids agree, or the parent is not yet on the server, this is a rename
            // in place under the current parent. Otherwise the new parent is found by its server
            // id.
            if (!p.isOnServer() || newParentFileId == newParentRemoteId) {
              p = this.getParentFile();
            } else {
              p = getByRemoteId(newParentFileId);
            }
            log.info("Processing server move, from parent: " +
                newParentRemoteId + " and name " + getName() + "to parent: "
                + newParentFileId + " and name " + newName);

            res = handleServerRename(p, newName);
            if (!res) {
              log.info("The server move failed.");
            }

          } else if (lastModifiedChanged && fromServer && !isWatchedChild()) {
            APINotification.getInstance().addEvent(APINotification.Events.UPDATE, this, null, null);
          }
        } else {
          log.info("Parent of " + this + " is null. Which means this has to be deleted." + getIsDeleted());
        }
      }
    } else {
      // The server's id is adopted for the root, for a record not yet linked, or when the ids
      // differ. The differing case was already logged above.
      setRemoteId(newRemoteId);
    }

    if (serverLastModified > localServerLastModified) {
      RecentFile.updateRecentlyChanged(this);
    }

    return res;
  }

  private void updateContentAttributes(Map<String, Object> attributes, boolean fromServer) {
    // Returns early unless the server modification time is newer than the stored one, so replaying
    // the same attributes never changes content state.
    long serverLastModified = APIHelper.getLongValue(attributes, LAST_MODIFIED, 0) * 1000;
    long localServerLastModified = getServerLastModified();
    boolean lastModifiedChanged = serverLastModified > localServerLastModified;
    if (!lastModifiedChanged) {
      return;
    }
    if (!getIsDir()) {
      setServerSize(APIHelper.getLongValue(attributes, SIZE, 0));
    }
    String digest = APIHelper.getValue(attributes, DIGEST, "");
    // A file whose local and server sizes are both 0 gets the fixed digest the code uses for
    // zero-length content, on both sides, so the comparison below sees no change.
    if (!getIsDir() && getLocalSize() == getServerSize() && getLocalSize() == 0) {
      setLocalDigest("d41d8cd98f00b204e9800998ecf8427e");
      digest = getLocalDigest();
      setServerDigest(getLocalDigest());
    }
    // A server change needs the server digest to move and the local copy to no longer match it.
    // Example: server digest X becomes Y while the local digest is already Y and sizes agree,
    // which is no change.
    boolean digestChanged = !getServerDigest().equals(digest)
        && (!getLocalDigest().equals(digest) || (getLocalSize() != getServerSize()));
    setIsServerChanged(fromServer && digestChanged && !getIsDir());
    // Folders in watched trees are always flagged server-changed.
    if (getIsDir() && isWatchedChild()) {
      setIsServerChanged(true);
    }
    setServerDigest(digest);

    if (!getIsDir() && digest.length() == 0) {
      log.warn("Setting file to empty digest, attributes: " + attributes);
    }
    // Watched children are excluded from external change reports, because their bytes live outside
    // the mounted drive.
    if (!getIsDir() && getIsServerChanged() && existsInDb() && !getIsDeleted() && !isWatchedChild()) {
      NativeHelper.reportExternalChanges(this, Constants.ExternalFsAction.MODIFIED);
    }
    // hard deflate if the server changed and a diff download can't be used.
    if (!getIsDir() && getIsServerChanged() && !getIsLocalContentOrMetadataChanged()
        && !ServerAPI.canDownloadDiff(this) && getDeflatedCount() == 0) {
      try {
        log.info("deflating " + this + "  since serverDigest " + getServerDigest() + " != localDigest " +
            getLocalDigest());
        deflate(true);
      } catch (IOException ioe) {
        log.error("Could not deflate " + this, ioe);
      }

      // refresh cache if we have a read open
      FileSystemCallback.refreshCachedReads(this);
    }

    // We use the reported mtime as the local mtime.
    long mtime = APIHelper.getLongValue(attributes, LOCAL_MODIFIED, 0) * 1000;
    // A watched child keeps its first local time: the server's time if it is positive, else now.
    // Other records take a newer server time, or are bumped to now when a nonempty file has a
    // pending server change.
    if (isWatchedChild()) {
      if (localLastModified == 0) {
        setLocalLastModified(mtime > localLastModified ? mtime :
            System.currentTimeMillis());
      }
    } else {
      if (mtime > localLastModified) {
        setLocalLastModified(mtime);
      } else if (getLocalSize() > 0 && getIsServerChanged() && !getIsDir()) {
        log.info("Server changed and diff changed for: " + this + ", bumping mod time");
        setLocalLastModified(System.currentTimeMillis());
      }
    }
  }

  private void autoCorrectOnDownload() {
    // Deflated-edit markers are kept while a local change is pending, so an upload in progress
    // keeps its size information.
    if (!getIsLocalChanged()) {
      removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
      removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
    }
  }

  public synchronized void updateAncestorDeflatedCount(boolean onDeflate) {
    // Intentionally a no-op.
  }

  /**
   * Finds or creates the destination under destParent, runs the move as a rename transaction
   * marked as coming from the server, and journals the outcome as a MOVE.
   */
  private boolean handleServerRename(RemoteFile destParent, String remoteFileName) {
    log.info("remote file name is: " + remoteFileName);
    log.info("dest parent is: " + destParent);

    RemoteFile remoteDest = destParent.findOrCreate(remoteFileName);
    remoteDest.setName(remoteFileName);

    String remotePath = remoteDest.getRemotePath();

    boolean res;
    FSLogger fsLog = FSLogger.getLog();

    // The rename event is queued before the transaction runs, so it is sent even if the rename
    // fails.
    APINotification.getInstance().addEvent(APINotification.Events.RENAME, this, remoteDest, null);

    res = renameToTransaction(remoteDest, remotePath, false, true);

    FileSystemCallback.FsStatus status = res ? FileSystemCallback.FsStatus.SUCCESS
        : FileSystemCallback.FsStatus.INTERNAL_ERROR;
    fsLog.journal(this, remoteDest, FileSystemCallback.OP.MOVE, status, true);
    return res;
  }

  public boolean renameToFromFW(RemoteFile dest, String remotePath) {
    return renameToTransaction(dest, remotePath, true, false);
  }

  public boolean renameToFromFS(RemoteFile dest, String remotePath) {
    return renameToTransaction(dest, remotePath, false, false);
  }

  public boolean renameToTransaction(RemoteFile dest, String remotePath,
      boolean fromFW, boolean fromRemote) {
    // Movability and the write permission of the destination parent are checked before anything is
    // saved. The operation is stored first so the startup replay can rerun it after a crash.
    if (!canMove(dest)) {
      return false;
    }

    RenameOperation renaming = new RenameOperation(
        this.getId(), dest, remotePath, fromRemote, fromFW);
    renaming.save();

    return renaming.run("Failed in rename");
  }

  public boolean renameToUnderParent(RemoteFile dest, boolean fromServer, boolean skipLocalRename) {
    return renameToUnderParent(dest, fromServer, skipLocalRename, null);
  }

  public boolean renameToUnderParent(RemoteFile dest, boolean fromServer,
      boolean skipLocalRename, String overrideName) {
    boolean res = true;
    String name = overrideName != null ? overrideName : dest.getName();

    // No on-disk rename is tried when the local file is missing, and res stays true.
    if (!skipLocalRename && getLocalFile().exists()) {
      if (!equals(dest)) {
        log.info("Deleteing " + dest + " local since it already exists");
        FileUtility.delete(dest.getLocalFile(), dest.isWatchedChild());
      }
      File destFile = new File(dest.getLocalFile().getParentFile(), name);

      if (!getLocalFile().renameTo(destFile)) {
        log.info("Rename under parent failed for " + this + " to " + dest);
        res = false;
      }
    }

    if (res) {
      setName(name);

      if (!fromServer) {
        setIsLocalChanged(true);
        setNextUploadTime(System.currentTimeMillis() + 1000L);
        if (!isWatchedChild()) {
          updateParentLastModified();
        }
      }
    }
    return res;
  }

  /**
   * Unless the call comes from the server, a move that canMove rejects is refused. The sequence
   * is: move the bytes, copy state to dest, save dest, repoint the children, then retire the
   * source. If saving fails or an exception occurs, autoCorrectRename moves everything back.
   */
  public boolean move(RemoteFile dest, boolean fromServer, boolean skipLocalRename) {
    if (!canMove(dest) && !fromServer) {
      log.error("Cannot move file " + dest);
      return false;
    }

    boolean success = true;
    // Within the watched root, when both records share a parent, a plain rename is done and the
    // placeholder destination row is deleted.
    if (getParentFile().equals(getWatchedRoot()) &&
        getParentFile().equals(dest.getParentFile())) {
      // If it's a watched root, just rename if the parent is the same. We're not going the copy
      // route.
      success = renameToUnderParent(dest, fromServer, skipLocalRename);
      if (success) {
        dest.deleteAllFromDb();
      }
      return success;
    }

    RemoteFile trueSrc = this;
    try {
      try {
        // The bytes move before any database change, so a failure here leaves both rows untouched.
        if (!skipLocalRename && new StreamingRandomAccessFile(trueSrc, "r").move(
            new StreamingRandomAccessFile(dest, "r")) == false) {
          return false;
        }
      } catch (IOException ioe) {
        log.error("Cannot rename file " + trueSrc.getName() + " to " + dest.getName(), ioe);
        return false;
      }

      // Copying state and undeleting dest turns it into the live record for the moved content.
      dest.copyPropertiesFrom(trueSrc);
      dest.setIsDeleted(false);

      if (!fromServer && !dest.isWatchedChild()) {
        dest.updateParentLastModified();
        trueSrc.updateParentLastModified();
      }

      boolean destShouldBeIgnored = dest.shouldIgnoreRecursive();
      boolean srcShouldBeIgnored = trueSrc.shouldIgnoreRecursive();

      // Upload order link: dest uploads only after the source's delete. It is set only when
      // neither side is already linked and dest is not ignored, and any loop it would close is
      // removed.
      if (dest.getUploadBefore() == NO_ID && trueSrc.getUploadAfter() == NO_ID && !destShouldBeIgnored) {
        dest.setUploadBefore(trueSrc.getId());
        trueSrc.setUploadAfter(dest.getId());
        trueSrc.clearCircularDependency();
      }

      // An ignored destination is kept off the server. A source that was ignored never uploaded
      // its subtree, so every child of dest is marked changed.
      if (destShouldBeIgnored) {
        log.info("Setting dest to no remote id");
        dest.setRemoteId(NO_REMOTE_ID);
      } else {
        if (!fromServer) {
          dest.setIsLocalChanged(true);
          dest.setNextUploadTime(System.currentTimeMillis() + 1000L);
        }
        if (srcShouldBeIgnored) {
          dest.setLocalChangedOnAllChildren(true);
        }
      }

      // The file has already moved on disk. If dest can't be saved, fail the rename
      // and switch back, unless the app is shutting down.
      if (!dest.save()) {
        // While shutting down, a failed save is not treated as a failed move, so no rollback runs.
        if (!Application.getInstance().isShuttingDown()) {
          log.error(
              "Could not save dest. This is bad. Let's fail the rename and switch back to the src.");
          success = false;
        }
      } else {
        // Children are moved to dest's id only after dest is saved, so they never point at a
        // missing parent row.
        if (trueSrc.getIsDir()) {
          log.info("Updating children of id:" + trueSrc.getId() + " to:" + dest.getId());
          trueSrc.updateChildrenToNewParent(dest.getId());
        }

        if (success) {
          // Changes are committed to the DB at this point; now retire the source.
          NativeExtAttrs.move(this, dest);
          // A move that came from the server already exists there, so the source is removed
          // locally and from the database. A local move instead turns the source into a server
          // delete.
          if (fromServer) {
            log.info("hard deleting since " + trueSrc + " was renamed to from server");
            trueSrc.deleteLocalAndDb();
          } else {
            log.info("deleting " + trueSrc + " since it was renamed locally");
            if (!deleteServer(skipLocalRename)) {
              log.error("delete failed");
            }
          }
          FolderWatcher.getWatcher().updateScannedFolder(trueSrc, dest);
          RecentFile.updateRecentlyChanged(dest);
        }
      }
    } catch (Exception e) {
      log.error("Unexpected error in rename", e);
      success = false;
    }

    // Rollback moves the bytes back only when this call moved them.
    if (!success) {
      if (!skipLocalRename) {
        trueSrc.autoCorrectRename(dest, fromServer);
      }
    }

    return success;
  }

  protected void updateChildrenToNewParent(long newParentId) {
    List<RemoteFile> children = getChildren(true);
    if (children != null) {
      for (RemoteFile child : children) {
        FileLock lock = new FileLock(child);
        try {
          // Network IO for each child is paused before taking its lock and resumed after releasing
          // it, so no transfer runs while its parent id changes.
          SyncManager.getInstance().cancelNetworkIO(child);
          lock.acquire();
          child.setParentId(newParentId);
          child.save();
        } finally {
          lock.release();
          SyncManager.getInstance().resumeNetworkIO(child);
        }
      }
    }
  }

  protected void autoCorrectRename(RemoteFile dest, boolean fromServer) {
    log.warn("In auto correction code path for renaming from " + this + " to " + dest);
    log.warn("Renaming back " + dest + " to " + this);
    MiscSettings.setHasCriticalErrors(true);
    // The bytes are moved back only if dest has them: a folder, or a file with a local size above
    // zero. The critical-error flag is always raised.
    if (dest.getLocalFile().exists() &&
        (dest.getIsDir() || dest.getLocalSize() > 0)) {
      try {
        StreamingRandomAccessFile srcRaf = new StreamingRandomAccessFile(this, "r");
        StreamingRandomAccessFile destRaf =
            new StreamingRandomAccessFile(dest, "r");
        destRaf.move(srcRaf);
      } catch (IOException ioe) {
        log.error("Really wierd issues here. Could not rename back", ioe);
      }
    }
    // Undo persistant changes that were done for the dest
    setRemoteId(dest.getRemoteId());
    // Only the link that move created to this dest is cleared; other links are kept.
    if (getUploadAfter() == dest.getId()) {
      setUploadAfter(NO_ID);
    }
    setIsDeleted(false);
    save();
    if (getIsDir()) {
      log.info("Updating children of id:" + dest.getId() + " back to:" + this.getId());
      dest.updateChildrenToNewParent(this.getId());
    }
    // Runs after the children have been moved back, so deleting dest no longer reaches them.
    dest.deleteLocalAndDb();
  }

  public void invalidateAllInPath() {
    // A file drops its own cached path and instance. A folder drops every cached path under its
    // own lowercased path, and the instances those paths referred to.
    String pathLower = getRemotePath().toLowerCase(Locale.ENGLISH);

    if (!getIsDir()) {
      pathCache.invalidate(pathLower);
      fileCache.invalidate(this.getId());
    } else {
      for (Long fileId : pathCache.invalidatePartial(pathLower)) {
        fileCache.invalidate(fileId);
      }
    }
  }

  public boolean deleteServerTransaction() {
    return deleteServerTransaction(false);
  }

  public boolean deleteServerTransaction(boolean fromFW) {
    // The FROM_FW flag travels in the operation's properties, so a rerun at startup knows the
    // delete came from the folder watcher.
    DeleteOperation deleting = new DeleteOperation(getId());
    Hashtable<String, Object> otherProperties = new Hashtable<String, Object>();
    otherProperties.put(DeleteOperation.FROM_FW, fromFW);
    deleting.setOtherProperties(otherProperties);
    // Save operation for future crash recovery
    deleting.save();
    return deleting.run("Failed in delete from FS.");
  }

  // Detaches the folder from its watched ancestor and deletes it from the server.
  public boolean detachFolder() {
    // Every row under this folder gets a new ancestor through the update query keyed on this id.
    // The memoized local path is dropped because it was computed from the watched ancestor, and
    // the folder is then deleted from the server.
    DBServer.getInstance().executeUpdate(
        SQL.UPDATE_FILES_CHANGE_ANCESTOR.getQuery(),
        "Could not update files that are under " + getName(), getId());
    setWatchedAncestorId(NO_ID);
    resetLocalFile();
    return deleteServer();
  }

  public void voidWatchedAncestorId() {
    setWatchedAncestorId(NO_ID);
  }

  public boolean deleteServer() {
    return deleteServer(false);
  }

  public boolean deleteServer(boolean noLocalChanges) {
    // Non-movable records refuse the delete. With noLocalChanges the local copy is left in place
    // and the call counts as a success.
    if (!getIsMovable()) {
      log.info("Denying delete: " + getName() + " no write perms");
      return false;
    }
    boolean isSuccess = noLocalChanges;
    RemoteFile f = this;
    if (!noLocalChanges) {
      isSuccess = deleteLocal(true);
      if (!isSuccess) {
        // we haven't deleted the file, so we don't want to make the state weird
        return false;
      }
    }
    resetLocalFileVars();

    // A file that was never on the server has its rows deleted outright. Anything else becomes a
    // tombstone: deleted, with the prepared-on-server remote id, local-changed, and scheduled for
    // upload one second later.
    if(!f.mayExistOnServer() && !getIsDir()) {
      isSuccess = deleteAllFromDb();
    } else {
      setIsDeleted(true);
      setRemoteId(PREPARED_ON_SERVER_REMOTE_ID);
      setIsLocalChanged(true);
      // When the file is already gone from disk, the local time is set to now.
      if (!getLocalFile().exists()) {
        // Force freshness when the local file doesn't exist.
        setLocalLastModified(System.currentTimeMillis());
      }
      setNextUploadTime(System.currentTimeMillis() + 1000L);
    }
    ZumoUI.getInstance().getTray().requestRecentMenuRefresh();
    return isSuccess;
  }

  private boolean mayExistOnServer() {
    return isOnServer() || getRemoteId() == PREPARED_ON_SERVER_REMOTE_ID;
  }

  public boolean deleteLocal(boolean updateParentFile) {
    return deleteLocal(updateParentFile, false);
  }

  public boolean deleteLocal(boolean updateParentFile, boolean dirtyDelete) {
    // dirtyDelete is passed through to StreamingRandomAccessFile.delete for both of its flags. On
    // success the parent's native view is refreshed when asked, and the ancestor deflate hook
    // runs.
    log.debug("Deleting local file " + this.toString());
    StreamingRandomAccessFile raf = new StreamingRandomAccessFile(this, "rw");

    boolean success = raf.delete(true, dirtyDelete, dirtyDelete);
    RemoteFile parent = this.getParentFile();

    if (success && parent != null && updateParentFile) {
      NativeHelper.refreshFile(parent);
    }

    if (success) {
      updateAncestorDeflatedCount(this.isDeflated());
    }

    ZumoUI.getInstance().getTray().requestRecentMenuRefresh();
    return success;
  }

  public void updateParentLastModified() {
    // Bumps the parent's local time (skipped for watched children) and saves the parent
    // immediately.
    RemoteFile parent = this.getParentFile();
    if (parent != null) {
      parent.updateLastModified();
      parent.save();
    }
  }

  public String toString() {
    // C is the combined local-changed flag, D the deleted flag, Size the latest size and RID the
    // remote id.
    return getName() +
        ", C: " + getIsLocalContentOrMetadataChanged() +
        ", D: " + getIsDeleted() +
        ", ID: " + getId() +
        ", Size: " + getLatestSize() +
        ", RID: " + getRemoteId();
  }

  public String getPath() {
    return getLocalFile().getPath();
  }

  public void finishServerUpload() {
     // Runs after the server has accepted the upload. It clears every local change flag,
     // deflated-edit marker, deflated count and upload-before link.
     removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
     removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
    setIsLocalChanged(false);
    setIsLocalContentChanged(false);
    setIsServerChanged(false);
    setDeflatedCount(0);
    clearUploadDependency();
    NativeHelper.refreshFile(this);
  }

  public boolean finishServerDownload() throws IOException {
    // Returns true when the local bytes now match the server, either already or after this call.
    // The watched-child path checks the downloaded temp file's digest before moving it into the
    // watched folder; other files recompute their digest in place. A mismatch deflates the file
    // and requests fresh metadata.
    boolean hasChanged = false;
    log.info("Calling finish server download for " + this);
    // Drop stale deflated-edit markers before checking the digest.
    autoCorrectOnDownload();

    APINotification.Events event = APINotification.Events.NEW;
    // Already verified: same size as the server and a non-empty local digest equal to the server
    // digest. In that case no digest is computed.
    boolean computedDigest = getLocalSize() == getServerSize() &&
        getLocalDigest() != null &&
        getLocalDigest().length() > 0 &&
        getLocalDigest().equals(getServerDigest());

    if (!computedDigest) {
      // A watched child with a pending local edit keeps that edit, and the download is discarded.
      if (isWatchedChild()) {
        if(getIsLocalChanged())
        {
          log.info("Finished downloading " + this + " , but cannot update since it has already changed ");
          return false;
        }
        else {
          // The temp file is kept (deleteOld false), since it holds the downloaded bytes.
          File localTempFile = getTempFile(false);
          // An empty server file has nothing to download, so create the empty temp file here.
          if (!localTempFile.exists() && getServerSize() == 0) {
            if (!localTempFile.getParentFile().exists()) {
              localTempFile.getParentFile().mkdirs();
            }
            localTempFile.createNewFile();
          }
          // No temp file means nothing was downloaded, so the call returns false and the record is
          // left unchanged.
          if (!localTempFile.exists()) {
            log.info("returning since there is no temp file");
            return false;
          }
          // Passing an empty current digest means the check passes whenever the temp file's length
          // equals the latest size.
          if (!shouldComputeDigest(localTempFile.length(), "")) {
            log.info("returning since can't compute digest for watched File ");
            return false;
          }
          String tmpFileDigest = FileUtility.computeDigest(localTempFile);
          if (tmpFileDigest == null) {
            log.error("Could not computeDigest for tmp file created for " + this);
            return false;
          }
          // The temp file must match the server digest before it replaces the watched copy.
          if (!tmpFileDigest.equals(getServerDigest())) {
            log.error("Digest mismatch for downloaded tmp file that needs to go into linked folder " + this);
            return false;
          }
          File file = getLocalFile();
          // The on-disk time differs from the recorded one for a nonempty file, so it was edited
          // after the download started. The edit is kept and later uploaded.
          if (file.exists() && getLocalLastModified() != file.lastModified() &&
              file.length() > 0) {
            log.warn("File " + this + " has changed right before applying server change. " +
                "Let's ignore this step now. And upload current chagnes");
            return false;
          }
          // The recorded local time takes the temp file's time before the move, so the next
          // modification check treats the moved file as unchanged.
          setLocalLastModified(localTempFile.lastModified());

          if (file.exists()) {
            event = APINotification.Events.UPDATE;
          }
          // The old file is removed and missing directories are created before the move. A failed
          // move leaves the temp file in place.
          file.delete();
          file.getParentFile().mkdirs();
          if (!FileUtility.moveNoThrow(localTempFile, file)) {
            log.error("Error moving updated(downloaded) file to the watched location");
            return false;
          }
          setLocalDigest(tmpFileDigest);
          setLocalSize(getServerSize());
          hasChanged = true;
          // Music files that land in a watched folder queue an iTunes import for this id.
          if (getCategory() == FileCategory.Music.ordinal()) {
            new ItunesImportFileOp(id).save();
          }
        }
      } else {
        // Recomputes the digest with the unlocked checks, which skip the work unless sizes line
        // up.
        hasChanged = computeDigest(false);
      }
    }

    // Nothing verified and nothing recomputed: the record is left unchanged.
    if (!computedDigest && !hasChanged) {
      return false;
    }

    // Deflate a downloaded file whose digest doesn't match the server.
    if (!getLocalDigest().equals(getServerDigest()) && !isDeflatedEdit()) {

      if (isWatchedChild()) {
        log.error("Server digest of watched Child " + this + " is " + getServerDigest() + " and localDigest = " +
            getLocalDigest());
      } else {
        log.error("Deflating " + this + " since digest for newly downloaded file doesn't match");
        log.error("Server digest = " + getServerDigest() + " and client digest is " + getLocalDigest());
        // Forced deflate drops the bad bytes, and a SELF metadata request fetches the server state
        // again.
        deflate(true);
        SyncManager.getInstance().addMetadataRequest(
            new MetadataRequest(this, MetadataRequest.Type.SELF));
      }
    } else {      
      // Content matches the server, so chunk and sync fields are set to the downloaded state.
      // Watched children also emit a NEW or UPDATE notification.
      setPostDownloadFields();

      if (isWatchedChild()) {
        log.debug("add delayed notitification for "
            + getName() + " event " + event);
        APINotification.getInstance().addEvent(event, this, null, null);
        APINotification.getInstance().display();
      }
    }

    // Counts an already verified digest as a change, so the native view is refreshed in both
    // cases.
    hasChanged |= computedDigest;

    if (hasChanged) {
      NativeHelper.refreshFile(this);
      NativeHelper.removeIcon(this);
    }
    return hasChanged;
  }

  public void setPostDownloadFields() {
    // Marks the download complete and stamps the access time. A file that was a deflated edit
    // loses its markers and triggers a forced upload, because its local edits can now be sent.
    setIsChunkComplete(true);
    setIsServerChanged(false);
    resetSyncPriority();
    setLastAccessed(System.currentTimeMillis());
    setDeflatedCount(0);
    if (isDeflatedEdit()) {
      removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
      removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());
      SyncManager.getInstance().forceUpload(true);
    }
  }

  // True when the standard chunks cover the whole local size without gaps.
  public boolean isFullyChunked() {
    // Chunks must start at 0 and follow each other without gaps, ending exactly at the local size.
    // Example: [0,100) and [100,250) with size 250 gives true; a first chunk starting at 10 gives
    // false. Size 0 is always complete.
    if (getLocalSize() == 0) {
      return true;
    }

    List<Chunk> chunks = Chunk.getChunksByTypeForFile(this,
        Chunk.STANDARD);
    long offsetLastChunkStart = 0;

    for (Chunk chunk : chunks) {
      if (offsetLastChunkStart != chunk.getPositionStart()) {
        return false;
      }
      offsetLastChunkStart = chunk.getPositionEnd();
    }
    boolean complete = offsetLastChunkStart == getLocalSize();
    return complete;
  }

  public boolean computeDigest() {
    return computeDigest(true);
  }

  protected boolean shouldComputeDigest(long currentLength, String currentDigest) {
    // Only files on the server qualify, and the length must equal the latest size. An empty digest
    // always computes. A digest that already equals the server digest is not computed again.
    if (!getIsDir() && isOnServer()) {
      if (currentLength != getLatestSize()) {
        if (currentLength == getServerSize()) {
          log.info("Local size: " + getLocalSize() + " " +
              "matches server size but latest size is: " + getLatestSize());
        }
        return false;
      }
      if (currentDigest == null || currentDigest.length() == 0) {
        return true;
      }
      // Skip computing digest if we already know it should be good and
      // our file already matches.
      if (!currentDigest.equals(getServerDigest())) {
        return true;
      }
    }
    log.info("Should not compute digest for " + this);
    return false;
  }

  /**
   * locked true skips the size and digest checks, but the file must still exist and be readable.
   * The raf is closed only after a successful digest.
   */
  public boolean computeDigest(boolean locked) {
    // sanity checks
    // don't compute digests for folders
    // and don't compute digests if we don't hve everything we need to!
    if (!locked) {
      if (!shouldComputeDigest(getLocalSize(), getLocalDigest())) {
        return false;
      }
    }

    File file = getLocalFile();
    if (!file.exists()) {
      log.info("when computing digest, the local file does not exist.");
      return false;
    }

    if (!file.canRead()) {
      log.error("Not able to read localFile: " + file.getAbsolutePath());
      return false;
    }

    StreamingRandomAccessFile raf = new StreamingRandomAccessFile(this, "r", true);
    String digest = FileUtility.computeDigest(raf);

    if (digest == null) {
      log.info("Computing digest failed for " + this);
      return false;
    }

    setLocalDigest(digest);
    try {
      raf.close();
    } catch (IOException ioe) {
      // ignore
    }
    return true;
  }

  public synchronized boolean save() {
    RemoteFile toSave = null;
    boolean saved = true;

    // A new record saves itself. A loaded record replays its logged setter calls onto the cached
    // instance of the same id, so the cache never holds stale data. When the cached instance is
    // this one, it saves directly.
    if (dbStatus == DB_STATUS.DB_INSERT) {
      toSave = this;
    } else {
      // Apply the recorded setter calls to the cached instance and save that one.
      toSave = getById(getId());
      if (toSave != null && toSave != this) {
        synchronized (propertyBagForSave) {
          for(PropertyContainer temp : propertyBagForSave) {
            // Each logged name is resolved through setters and invoked with the stored value.
            // Reflection errors are logged and the replay goes on.
            Method method = setters.get(temp.getSetterName());
            try {
              method.invoke(toSave, temp.getValue());
            } catch(IllegalAccessException e) {
              log.error("Shouldn't ever has this error during invoke", e);
            } catch(InvocationTargetException e) {
              log.error("Shouldn't ever has this error during invoke", e);
            }
          }
          // The cached instance's own save reaches the direct path, because getById returns that
          // same instance. Both bags are cleared only if it succeeded.
          saved = toSave.save();
          if(saved == true) {
            toSave.propertyBagForSave.clear();
            propertyBagForSave.clear();
          }
        }
      }
    }
    if (this == toSave) {
      synchronized (propertyBagForSave) {
        saved = super.save();
        if(saved == true) {
          propertyBagForSave.clear();
        }
      }
    }
    // After a successful save, deleted records leave fileCache and live ones are put back. The
    // memoized local file is reset in both cases, and the watched root id memo is cleared if this
    // is that root.
    if (saved) {
      if (toSave != null) {
        toSave.resetLocalFile();
        if (toSave.getIsDeleted()) {
          fileCache.invalidate(toSave.getId());
        } else {
          fileCache.put(toSave.getId(), toSave);
        }        
      } else {
        resetLocalFile();
        fileCache.invalidate(getId());
      }
      clearSpecialCaches();
    } else {
      log.error("Save failed for " + this, new Exception());
    }
    return saved;
  }

  public boolean copyIfLocallyAvailable() throws IOException {
    boolean updatedLocalFile = false;

    if (!getIsDir()) {
      // Looks for any record whose local digest and size equal this file's server digest and size,
      // and copies its bytes instead of downloading them.
      RemoteFile localFile = read(RemoteFile.class,
          SQL.GET_FILE_BY_LOCAL_DIGEST_AND_SIZE.prepared(), "error trying to updateLocalFile",
          serverDigest, serverSize);

      // Check that we have the local file before creating.
      // This index could be corrupt.
      if (localFile != null && (localFile.getLocalFile().exists() == true) &&
          (localFile.getLocalFile().isFile() == true)) {
        StreamingRandomAccessFile fromFile = new StreamingRandomAccessFile(localFile, "r");
        StreamingRandomAccessFile toFile = new StreamingRandomAccessFile(this, "r");
        updatedLocalFile = fromFile.copyFile(toFile);
      }
      // After a successful copy, the record is marked complete and saved with no pending server
      // change.
      if (updatedLocalFile) {
        setIsChunkComplete(true);
        setIsServerChanged(false);
        save();
      }
    }
    return updatedLocalFile;
  }

  public String getRemotePath() {
    return getRemotePath(false);
  }

  public String getRemotePath(boolean ignoreZumoMd) {
    // Built by recursion up to the root. A missing parent on a record that is not the root is
    // logged as an orphan and raises the critical-error flag; the path then starts from the
    // record's own name.
    String parentremotePath = "";
    RemoteFile parent = this.getParentFile();
    if (parent != null) {
      parentremotePath = parent.getRemotePath(ignoreZumoMd);
    } else if (getParentId() != ROOT_PARENT_ID) {
      log.error("This is not good. Orphan alert!. " + this + " is an orphan. And parent id is: " + getParentId());
      MiscSettings.setHasCriticalErrors(true);
    }
    String name = getName();
    // ignoreZumoMd replaces a special file's display name with its internal name from
    // SpecialFile.Types.
    if (ignoreZumoMd && SpecialFile.isSpecialFile(this)) {
      name = SpecialFile.Types.findById(getId()).getInternalName();
    }
    return getRemotePath(parentremotePath, name);
  }

  public boolean createNewFileOrDir() throws IOException {
    return createNewFileOrDir(false, false);
  }

  public boolean createNewFileOrDirFromFW() {
    boolean result = false;
    try {
      result = createNewFileOrDir(false, true);
    } catch (IOException ioe) {
      log.error("Should never be here. " + ioe);
    }
    return result;
  }

  public boolean createNewFileOrDir(boolean force, boolean fromFW) throws IOException {
    // force bypasses canCreate. fromFW skips all disk work, because the folder watcher's file
    // already exists.
    if (!canCreate(fromFW) && !force) {
      return false;
    }

    if (getIsDir()) {
      if (!fromFW) {
        getLocalFile().mkdirs();
      }
    } else {
      if (!fromFW) {
        getLocalFile().getParentFile().mkdirs();
        // delete empty files first. otherwise creates can fail.
        FileUtility.delete(getLocalFile(), isWatchedChild());
        // Fails when the empty file cannot be created, even after deleting any old one.
        if (!getLocalFile().createNewFile()) {
          return false;
        }
      }
      // A forced create stamps the disk file with the server time; otherwise the server time is
      // cleared.
      if (force) {
        getLocalFile().setLastModified(getServerLastModified());
      } else {
        setServerLastModified(0);
      }
      // A new file has no content yet; reset the local and server content fields.
      resetLocalFileVars();
      // After resetLocalFileVars, the server size and digest mirror the new empty local values, so
      // nothing differs until content is written.
      setServerSize(getLocalSize());
      setServerDigest(getLocalDigest());
      setServerLastModified(0);
    }

    // Creation and local times and the parent's time are set only for files made by this code;
    // folder-watcher files keep the times they already have on disk.
    if (!fromFW) {
      setCreationTime(System.currentTimeMillis());
      updateLastModified();
      updateParentLastModified();
    }
    setIsLocalChanged(true);
    setIsDeleted(false);
    setIsServerChanged(false);
    // Unforced creates wait 7.5 s before uploading, which gives the first writes time to land.
    if (!force) {
      setNextUploadTime(System.currentTimeMillis() + 7500L);
    }
    return true;
  }  

  private boolean canCreate(boolean fromFW) {
    // Rejects a missing parent and a read-only parent. Only the folder watcher may create directly
    // under the organizational watched root.
    RemoteFile parent = getParentFile();
    if (parent == null) {
      return false;
    }
    // Only FW may create files directly in the organizational watched root.
    if (!fromFW && parent.equals(SpecialFile.getOrganizationalWatchedRoot())) {
      return false;
    }
    if (!parent.getIsWritable()) {
      return false;
    }
    return true;
  }

  private boolean canMove(RemoteFile destFile) {
    // Requires this record to be movable and the destination's parent to be writable.
    RemoteFile destParent = destFile.getParentFile();

    return getIsMovable() && destParent.getIsWritable();
  }

  protected File calculateLocalFile() {
    // Watched children live at their watch path. Everything else maps onto the cache root segment
    // by segment: /a/b becomes <cache>/a/b, and the empty segment from the leading slash is
    // skipped.
    if (isWatchedChild()) {
      return calculateLocalFileForFW();
    }
    File parentFile = getCacheRoot();
    String[] path = getRemotePath().split("/");

    File file = parentFile;
    for (int i = 0; i < path.length; i++) {
      if (path[i].length() == 0) {
        continue;
      }
      file = new File(file, path[i]);
    }

    return file;
  }

  public void updateLastModified() {
    // we should not update the files under watched folder
    // and watched root's last modified time ever.
    if (!isWatchedChild()) {
      setLocalLastModified(System.currentTimeMillis());
    }
  }

  public void updateLastAccessed() {
    setLastAccessed(System.currentTimeMillis());
  }

  public void updateLastAccessedAndSave() {
    // Saves only when the stored access time is more than ten seconds old.
    if (getLastAccessed() < System.currentTimeMillis() - LAST_ACCESSED_DELAY) {
      updateLastAccessed();
      save();
    }
  }

  public RemoteFile reload() {
    // Returns the cached or stored row for this record. An unsaved record is found by parent and
    // name, including deleted rows, and may give null. Without a resolvable parent this same
    // object is returned.
    RemoteFile stale;

    if (existsInDb()) {
      stale = getById(getId());
    } else {
      RemoteFile parent = getParentFile();

      if (parent != null) {
        stale = parent.getChildByName(getName(), true);
      } else {
        // if getParentFile return null, 
        // the parent is invalid, nothing to reload.
        stale = this;
      }
    }
    return stale;
  }

  public boolean deleteFromServer() {
    FSLogger.getLog().journal(this, FileSystemCallback.OP.DELETE_FILE, true);

    boolean deleted = false;
    // A subtree with any pending local change is kept and false is returned, so unsent edits are
    // not lost.
    if (canDeleteTree()) {
      deleted = deleteLocalAndDb();
    } else {
      log.info("Cannot delete " + this + " from server since it was local changed");
    }
    return deleted;
  }

  public boolean safeDeleteLocal() {
    // A failed local delete flags the record server-changed and deleted and saves it, so the
    // removal can be tried again later.
    boolean deleted = deleteLocal(true, true);

    // If we couldn't delete the file, mark it as server changed and deleted.
    if (!deleted) {
      log.error("Could not delete local file: " + name);
      setIsServerChanged(true);
      setIsDeleted(true);
      save();
    }
    return deleted;
  }

  public boolean deleteLocalAndDb() {
    log.info("deleting local and all db for file: " + this);
    // The database rows are removed only if the local delete succeeded.
    return safeDeleteLocal() && deleteAllFromDb();
  }

  public void setLocalChangedOnAllChildren(boolean isChanged) {
    // Depth first: each child is marked and saved before this record.
    if (getIsDir()) {
      List<RemoteFile> children = getChildren();
      if (children != null) {
        for (RemoteFile child : children) {
          child.setLocalChangedOnAllChildren(isChanged);
        }
      }
    }
    setIsLocalChanged(isChanged);
    setIsLocalContentChanged(isChanged);
    save();
  }

  public boolean deflate() throws IOException {
    return deflate(false /*force*/);
  }

 /**
  * Deflate this file from the local cache as a transactional operation.
  */
  public boolean deflate(boolean force) throws IOException {
    // The operation is saved before it runs so the startup replay can finish it after a crash.
    // FORCE_FLAG carries force in its properties.
    DeflateOperation deflate = new DeflateOperation(this.getId());
    Hashtable<String, Object> otherProperties = new Hashtable<String, Object>();
    otherProperties.put(DeflateOperation.FORCE_FLAG, force);
    deflate.setOtherProperties(otherProperties);
    deflate.save();
    
    return deflate.run("Failed during deflate");
  }
  
  public boolean deflateCore(boolean force)
    throws IOException
  {
    // Without force, a deflate is refused for files not on the server, files with local changes,
    // open files, or watched children. force skips every one of these checks.
    if (!isOnServer() && !force) {
      log.error("Deflating " + this + " failed since file is not on server");
      return false;
    }
    // Can't currently deflate local content changes
    if (getIsLocalContentOrMetadataChanged() && !force) {
      log.error("Deflating " + this + " failed since file is localChanged.");
      return false;
    }
    if (!force && FileSystemCallback.isFileOpen(this)) {
      log.error("Deflating " + this + " failed since file is open");
      return false;
    }
    if (isWatchedChild() && !force) {
      log.error("cannot deflate watched children without force");
      return false;
    }
    StreamingRandomAccessFile from = new StreamingRandomAccessFile(this, "rw", true);
    boolean isSuccess = from.deflate(force);
    from.close();
    // The count and ancestor hook change only on success, but icons are refreshed either way.
    if (isSuccess) {
      incrementDeflatedCount();
      updateAncestorDeflatedCount(true);      
    }
    NativeHelper.removeIcon(this);
    NativeHelper.refreshFile(this);
    return isSuccess;
  }

  public long getTotalSize() {
    // Files report their latest size; folders sum their undeleted children recursively.
    if (!getIsDir()) {
      return this.getLatestSize();
    }
    long size = 0;
    List<RemoteFile> children = getChildren();
    for (RemoteFile child : children) {
      size += child.getTotalSize();
    }
    return size;
  }

  @NoColumn
  public boolean isDeflated() {
    // Folders are never deflated. A file is deflated when its sync priority is set to manual
    // deflate or when it is not cached.
    if (getIsDir()) {
      return false;
    }
    // A file can get deflated because of lack of space or
    // because it was set to synced on demand.
    return SyncManager.SyncPriority.isSetToManualDeflate(this) ||
        !isCached();
  }

  public boolean delete() {
    log.info("Deleting remote file obj: " + this.getName());
    // The flag is set before the row is deleted. On success the cached path and instance, native
    // attributes and callback cache are dropped, the upload link is cleared and any file lock is
    // forcibly released.
    setIsDeleted(true);
    boolean isDeleted = super.delete();

    if (isDeleted) {
      pathCache.invalidate(getRemotePath().toLowerCase(Locale.ENGLISH));
      fileCache.invalidate(this.getId());
      NativeExtAttrs.delete(this);
      FileSystemCallback.invalidateCache(this);
      // If we have dependencies that point to us, let's resolve that as well.
      clearUploadDependency();
      // Release any lock so pending tasks on this file don't wait forever.
      FileLock.forceUnlock(this);
    }
    return isDeleted;
  }

  // Now, delete the server state from under the sub-tree
  public boolean deleteAllFromDb() {
    // Returns true without deleting anything while a live record may be on the server with a
    // pending local change, so unsent edits survive. Records not in the database are also a no-op
    // that succeeds.
    if (mayExistOnServer() &&
        getIsLocalChanged() && !getIsDeleted()) {
      return true;
    }

    if (!existsInDb()) {
      return true;
    }
    boolean isDeleted = false;

    if (getIsDir()) {
      boolean deleteOwnSuccess = true;

      List<RemoteFile> children = getChildren(true);
      if (children != null) {
        for (RemoteFile child : children) {
          // Once a child fails, the remaining children are skipped, because && short-circuits; the
          // folder itself is then kept.
          deleteOwnSuccess = deleteOwnSuccess && child.deleteAllFromDb();
        }
      }
      isDeleted = deleteOwnSuccess && delete();
    } else {
      // A file's chunks are removed before its row, so no chunks point to a missing file.
      Chunk.deleteAllChunksForFile(this.getId());
      isDeleted = delete();
    }
    // Start cleaning up any stale prefs.
    if (isDeleted) {
      // Per-file preferences are dropped only after the row is gone.
      UserFilePrefs.delete(this.id);
    }
    return isDeleted;
  }

  public void closeContent() {
    // A file within the quota is marked content-changed and scheduled for upload one second later.
    // Files that are not on the server, or are watched children, are marked chunk-complete. An
    // oversized file only triggers a user notification. The access time is updated in both cases.
    if (Quota.allowFileSize(getLocalSize())) {
      setChangedFromFS();

      // These files have no server copy to fill chunks from, so their local bytes already count as
      // complete.
      if (!isOnServer() || isWatchedChild()) {
        setIsChunkComplete(true);
      }
      setIsLocalContentChanged(true);
      setNextUploadTime(System.currentTimeMillis() + 1000L);
      Quota.getQuota().expireLocalSpaceUsedCache();
      RecentFile.updateRecentlyChanged(this);
    } else {
      NotificationManager.notifyUser(
          i18n.tr("{0} is too large", getName()),
          i18n.tr("Only files that are smaller than {0} can be preserved on {1}.",
              UIHelper.readableBytes(Quota.getQuota().getMaxFileSize()),
              GeneralConfig.getBrandName()));
    }
    updateLastAccessed();
  }

  public void setChangedFromFS() {
    setIsLocalContentChanged(true);
    // Can't clear the size here yet, since the file
    // might be open for read, but it will probably get
    // re-digested before being loaded again, anyway
    setLocalDigest("");
  }

  public boolean hasUploadBefore() {
    if (getUploadBefore() == NO_ID) {
      return false;
    }

    // Self-heals a link to a record that no longer exists by clearing it.
    if (getById(getUploadBefore()) == null) {
      log.debug("We have an upload before but that file doesn't exist. " + this);
      setUploadBefore(NO_ID);
      return false;
    }

    return true;
  }

  public boolean hasUploadAfter() {
    if (getUploadAfter() == NO_ID) {
      return false;
    }

    RemoteFile after = getById(getUploadAfter());
    if (after == null) {
      log.debug("We have an upload after but that file doesn't exist. " + this);
      setUploadAfter(NO_ID);
      return false;
    }

    // The link holds only while the other record points back to this one and still has changes to
    // upload; otherwise it is cleared.
    if (after.getUploadBefore() == this.getId() && after.getIsLocalContentOrMetadataChanged()) {
      return true;
    }

    setUploadAfter(NO_ID);
    return false;
  }

  // Delays this file's upload until after the file it must follow.
  public void setThrottlingAfterDependency() {
    if (getUploadAfter() == NO_ID) {
      return;
    }
    RemoteFile after = getById(getUploadAfter());
    // Example: this file is due at 1000, the linked file at 5000, so this file moves to 6000. The
    // link must exist and this time must be earlier than the linked one.
    if (after != null && getNextUploadTime() < after.getNextUploadTime()) {
      log.info("File: " + this + " has dependency on " + after + ". Setting nextUploadTime to after: " +
          after.getNextUploadTime());
      setNextUploadTime(after.getNextUploadTime() + 1000L);
      save();
    }
  }

  public void clearUploadDependency() {
    if (getUploadBefore() != NO_ID) {
      RemoteFile before = getById(getUploadBefore());
      // The reverse link on the other record is cleared only if it still names this record.
      if (before != null && before.getUploadAfter() == getId()) {
        before.setUploadAfter(NO_ID);
        before.save();
      }
    }
    setUploadBefore(NO_ID);
  }

  public boolean isWatchedStructure() {
    // True for the organizational watched root and for this machine's watched root.
    return this.equals(SpecialFile.getOrganizationalWatchedRoot()) ||
           this.equals(getWatchedRoot());
  }

  public boolean isActualWatchedFolder() {
    // A watched folder is its own watched ancestor.
    return getId() != NO_ID && getWatchedAncestorId() == getId();
  }

  public boolean isLinkedNode() {
    if (isActualWatchedFolder()) {
      return true;
    }
    if (isWatchedStructure()) {
      return true;
    }
    return false;
  }

  public boolean isWatchedChild() {
    // A positive ancestor id marks membership in a watched tree; NO_ID does not.
    return getWatchedAncestorId() > 0;
  }

  public boolean isWatchedFolderOfAnotherMachine() {
    // True for a record outside watched trees whose grandparent is a watched root, one level below
    // another machine's folder.
    return !isWatchedChild() && getParentFile() != null &&
        getParentFile().getParentFile() != null &&
        getParentFile().getParentFile().isWatchedStructure();
  }

  public void resetLocalFileVars() {
    setLocalSize(0);
    setLocalDigest("");
  }

  private File calculateLocalFileForFW() {
    // Needs both the ancestor row and its watch info; either one missing gives null.
    RemoteFile ancestor = getById(getWatchedAncestorId());
    if (ancestor == null) {
      log.error("Shouldn't even be the case. Just let's just log a sanity error for now." +
        getWatchedAncestorId() + " doesn't exist");
      return null;
    }
    WatchedFolderInfo info = WatchedFolderInfo.getByFolderId(getWatchedAncestorId());
    if (info == null) {
      log.error("Shouldn't be the case. Logging sanity error for now." + ancestor +
          " exists but has no folder watch info.");
      return null;
    }
    return fwLocalFileHelper(info.getCachePath(), ancestor);
  }

  private File fwLocalFileHelper(String rootPath, RemoteFile ancestor) {
    // Recurses up to the watched ancestor, then appends names on the way down. Example: ancestor
    // at /home/u/Docs with child a and grandchild b.txt gives /home/u/Docs/a/b.txt.
    if (this.equals(ancestor)) {
      return new File(rootPath);
    } else {
      RemoteFile parent = getParentFile();
      if (parent == null) {
        log.error("Cannot generate local file since parent is null for " + this);
      }
      return new File(parent.fwLocalFileHelper(rootPath, ancestor), this.name);
    }
  }

  public boolean isMusic() {
    return getCategory() == FileCategory.Music.getValue();
  }

  public RemoteFile getOrphanedParent() {
    // Returns the highest record whose parent cannot be found, or null when the chain reaches the
    // true root.
    RemoteFile parent = getParentFile();
    if (parent == null) {
      if (getParentId() != RemoteFile.ROOT_PARENT_ID) {
        // Can't find parent. Return myself
        return this;
      }
      // Hit a true root, return null
      return null;
    }
    // Parent exists. Recursively call up.
    return parent.getOrphanedParent();
  }

  public boolean hasDeflateTimePassed() {
    // True when the last access is older than five minutes.
    return getLastAccessed() < minTimeBeforeDeflate();
  }

  private static long minTimeBeforeDeflate() {
    return System.currentTimeMillis() - DEFLATE_WAIT_TIME;
  }

  // Restores a delete file to local by resetting important fields.
  public void restoreFile() {
    // Network IO for the record is paused before taking the lock. The record is undeleted, marked
    // changed and stripped of server content so it uploads afresh.
    FileLock fileLock = new FileLock(this);
    try {
      SyncManager.getInstance().cancelNetworkIO(this);

      fileLock.acquire();
      this.setIsDeleted(false);
      this.setIsLocalChanged(true);
      this.setServerSize(0);
      this.setServerDigest("");
      this.setServerLastModified(0);
      this.save();
    } finally {
      fileLock.release();
      SyncManager.getInstance().resumeNetworkIO(this);
    }
  }

  /**
   * Runs once per loaded record. Keys starting with fs. are moved into the NativeExtAttrs store
   * for this id and removed here, and a flag is set so the scan is not repeated on later loads.
   */
  public void processAfterHydration() {
    super.processAfterHydration();
    // Move native "fs." attributes out of the extended attributes once.
    if (extendedAttributes != null && !extendedAttributes.isEmpty() &&
        !getHasParsedNativeEA()) {
      synchronized (extendedAttributes) {
        List<String> nativeKeys = new ArrayList<String>();  
        for (String key : extendedAttributes.keySet()) {
          if (!key.startsWith("fs.")) {
            continue;
          }
          nativeKeys.add(key);
        }
        if (nativeKeys.isEmpty()) {
          // no fs. keys present. mark that we have done parsing it
          // so we don't keep going down this code path during hydration.
          setHasParsedNativeEA();
        } else {
          NativeExtAttrs nativeAttrs = NativeExtAttrs.findOrCreate(getId());
          for (String key : nativeKeys) {
            nativeAttrs.setAttribute(key, extendedAttributes.get(key));
            extendedAttributes.remove(key);
          }
          nativeAttrs.save();
          setHasParsedNativeEA();
        }
      }
    }
  }

  public static boolean flattenCachePolicy(FileCategory category) {
    // The priority for the category is written to every file of that category in one update query.
    log.info("File category = " + category +
        " value  = " + category.getValue() + " and category = " + 
        SyncManager.SyncPriority.getPriorityForFileCategory(category) +
        " value is " +
        SyncManager.SyncPriority.getPriorityForFileCategory(category).getPriority());
    return DBServer.getInstance().executeUpdate(
        SQL.FLATTEN_CACHE_POLICY.getQuery(),
        "Couldn't flatten policy for " + category,
        SyncManager.SyncPriority.getPriorityForFileCategory(
          category).getPriority(),
          category.getValue());
  }

  public static long getAllLocalFilesCount() {
    // Counts come from the corresponding SQL queries.
    return DBServer.getInstance().read(Long.class,
        SQL.GET_LOCAL_ALLREMOTEFILES_COUNT.prepared(),
        "error fetching count of remote files");
  }

  public static long getLocalFilesCount() {
    return DBServer.getInstance().read(Long.class,
        SQL.GET_LOCAL_REMOTEFILES_COUNT.prepared(),
        "error fetching count of remote files");
  }
  
  public static List<RemoteFile> getLocalFiles(
      int max, long start) {
    return readList(RemoteFile.class,
        SQL.GET_LOCAL_REMOTEFILES.prepared(),
        "error fetching all the remote files",
        max, start);
  }

  public static List<RemoteFile> getAllLocalFiles(
      int max, long start) {
    return readList(RemoteFile.class,
        SQL.GET_LOCAL_ALLREMOTEFILES.prepared(),
        "error fetching all the remote files",
        max, start);
  }

  // Fix known oddities with existing files
  public static void autoCorrectAndSave(RemoteFile fileToDownload)
  {
    // Runs under the file's lock on a freshly reloaded copy. Checks repair size, missing or
    // zero-length content and digest mismatches by forced deflation, fill in the fixed empty-file
    // digest, and drop deflated-edit markers with a zero size. It then finishes the download and
    // saves. Any exception raises the critical-error flag.
    FileLock fileLock = new FileLock(fileToDownload);
    try {
      fileLock.acquire();

      // The caller may have grabbed this file long before we got the lock,
      // so refresh it here.
      fileToDownload = fileToDownload.reload();

      // A reload that finds no row means the file was removed in the meantime; nothing to correct.
      if (fileToDownload == null) {
        // There is no file to correct. File was probably deleted by now.
        return;
      }

      fileToDownload.refreshLocalSize();

      // Sanity check verifies local size and local file for integrity
      // If we delete the file off and say size is still >0
      // this situation is a bug and will self heal through deflate
      if(fileToDownload.getLocalSize() > 0) {
        // The database claims bytes that are not on disk, so the file is deflated and saved and no
        // further step runs.
        if (!fileToDownload.getLocalFile().exists() ||
            fileToDownload.getLocalFile().length() <
                fileToDownload.getLocalSize()) {
          log.error("Weird state:" + fileToDownload +
              " has local size according to db: " +
              fileToDownload.getLocalSize() +
              " but local file's Length: " +
              fileToDownload.getLocalFile().length());
          MiscSettings.setHasCriticalErrors(true);
          fileToDownload.deflate(true);
          fileToDownload.save();
          return;
        }
      }
      // Sanity checks to replace zero byte files on detection.
      if (fileToDownload.getLocalSize() == 0) {
        // A zero-length local copy is deflated as well, whatever the server size.
        log.info("Sanity deflation since the file size is 0");
        fileToDownload.deflate(true);
      }

      // Deflate unchanged, non-watched files whose local digest doesn't match the server.
      if (!fileToDownload.isWatchedChild() && !fileToDownload.getIsLocalContentOrMetadataChanged() && 
          (fileToDownload.getLocalDigest() == null || !fileToDownload.getLocalDigest()
          .equals(fileToDownload.getServerDigest()))) {
        // Only files outside watched trees with no local edits are deflated on a digest mismatch;
        // a null local digest counts as a mismatch.
        log.info("sanity deflation because local and server digest mismatch "
            + "localDigest : " + fileToDownload.getLocalDigest() +
            "serverDigest: " + fileToDownload.getServerDigest());
        fileToDownload.deflate(true);
      }

      // hard code EMPTY FILE hash here
      if (fileToDownload.getLocalSize() == 0
          && fileToDownload.getServerSize() == 0) {
        // Both sizes are 0, so the empty file is created on disk, but only outside watched trees.
        if (!fileToDownload.getLocalFile().exists()) {
          log.info("AutoCorrect: Creating empty file: " + 
              fileToDownload.getLocalFile());
          fileToDownload.getLocalFile().getParentFile().mkdirs();
          if (!fileToDownload.isWatchedChild()) {
            fileToDownload.getLocalFile().createNewFile();
          }
        }
        // if we fall into this case the server has no idea what the hash
        // of an empty file is.
        if (fileToDownload.isOnServer() &&
            (fileToDownload.getServerDigest() == null
            || fileToDownload.getServerDigest().length() == 0)) {
          // The server has no digest for an empty file, so the fixed empty digest is filled in. If
          // the local digest differs, the chunk is marked incomplete so the download path checks
          // it again.
          log.info("AutoCorrect: Server has empty digest, creating with " +
              "empty digest for " + fileToDownload);
          fileToDownload.setServerDigest(
              "d41d8cd98f00b204e9800998ecf8427e");
          if (!fileToDownload.getServerDigest().equals(
              fileToDownload.getLocalDigest())) {
            fileToDownload.setIsChunkComplete(false);
          }
        }
      }
      
      // Fix bad state
      long deflatedSize = APIHelper.getLongValueOf(
          fileToDownload.getExtendedAttribute(
          ExtAttrKeys.FS_DEFLATED_SIZE.toString()), -1);
      // A deflated size of 0 means the markers are stale, so both are removed.
      if (deflatedSize == 0) {
        fileToDownload.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_EDIT.toString());
        fileToDownload.removeExtendedAttribute(ExtAttrKeys.FS_DEFLATED_SIZE.toString());        
      }
      
      log.info("Calling finish server download from auto correction code path" );
      fileToDownload.finishServerDownload();      
      // After the finish step, a deflated edit that is already larger than the latest size and
      // fully chunked is moved to the post-download state.
      if (fileToDownload.isDeflatedEdit() &&
          fileToDownload.getIsLocalContentChanged()) {
        if (fileToDownload.getLocalSize() > fileToDownload.getLatestSize()) {
          log.info( fileToDownload + " is a deflated edit and localsize: " +             
              fileToDownload.getLocalSize() + " is greater than latest Size: " +
              fileToDownload.getLatestSize());
          if (fileToDownload.isFullyChunked()) {
            fileToDownload.setPostDownloadFields();              
          }          
        }
      }
      fileToDownload.save();
    } catch (Exception e) {
      log.error("Error while auto correcting ", e);
      MiscSettings.setHasCriticalErrors(true);
    } finally {
      fileLock.release();
    }
  }

  public static void removeWatchedAncestor(long fileId) {
    // Every row whose ancestor is fileId gets NO_ID.
    DBServer.getInstance().executeUpdate(
        SQL.REMOVE_WATCHED_ANCESTRY.getQuery(),
        "could not unset watched ancestors with id " + fileId,
        RemoteFile.NO_ID, fileId);
  }

  // Retrieve the RemoteFile object for the given physical location
  public static RemoteFile getFileUnderWatch(File file, boolean manageTree) {
    // Walks up from the given path to the nearest directory with watch info. If none is found and
    // manageTree is set, a new child of the watched root is created, adding 1, 2, ... to the name
    // while an existing child already belongs to a live watch. Otherwise the path below the
    // watched directory maps onto the folder's remote path.
    if (file == null) {
      return null;
    }
    try {
      RemoteFile remoteFile = null;

      String filePath = null;

      filePath = file.getAbsolutePath();

      WatchedFolderInfo info = null;
      File tempFile = file;
      // walk up the tree until we find an ancestor that is watched.
      String prevPath = null;
      // prevPath ends as the last path checked: the watched directory when one is found, or the
      // filesystem root when none is.
      do {
        prevPath = tempFile.getAbsolutePath();
        info = WatchedFolderInfo.getByCachePath(prevPath);
        tempFile = tempFile.getParentFile();
      } while (tempFile != null && info == null);

      if (info == null) {
        if (manageTree) {
          RemoteFile parent = getWatchedRoot(manageTree);
          log.debug("creating " + parent.getName());
          // this needs to be a continous code sequence in order to ensure the uniqueness of
          // children within the watch root.
          // avoid duplicate root folder names by appending a number.
          synchronized (parent) {
            int postfix = 0;
            String childName = file.getName();

            do {
              remoteFile = parent.getChildByName(childName, true);
              if (remoteFile == null) {
                break;
              }
              // if this file's ancestor has a watched folder info, continue looking.
              if (WatchedFolderInfo.hasWatchedFolderInfo(remoteFile.getWatchedAncestorId())) {
                // Example: Docs is taken by another watch, so the next name tried is Docs1, then
                // Docs2.
                postfix += 1;
                childName = file.getName() + postfix;
              } else {
                break;
              }
            } while (remoteFile != null);

            // The chosen name is reused if it exists, or created. The parent's monitor is held so
            // two callers cannot pick the same name.
            remoteFile = parent.findOrCreate(childName);
            log.debug("creating " + remoteFile.getName());
          }
        }
        return remoteFile;
      }

      RemoteFile folder = getById(info.getFolderId());
      if (folder == null) {
        return null;
      }

      // The part after the watched directory, such as /a/b.txt for /home/u/Docs/a/b.txt, is
      // appended to the folder's remote path and resolved, creating levels when manageTree is set.
      String cachePath = FileUtility.getCleanPath(filePath);
      prevPath = FileUtility.getCleanPath(prevPath);

      String remotePath = getRemotePath(folder.getRemotePath(),
        cachePath.substring(prevPath.length()));
      remoteFile = getByPath(remotePath, manageTree);

      return remoteFile;
    } catch (Exception e) {
      log.error("failed to retrieve watch", e);
      return null;
    }
  }

  private void clearSpecialCaches() {
    // The memo is cleared only when the saved record is the watched root, so the next lookup
    // reloads it or rebuilds it if it is now deleted.
    if (!equals(getWatchedRoot())) {
      return;
    }
    // Resetting watchedRootId is enough. If
    // deleted, we will instantiate another
    // one if requested by the caller.
    watchedRootId = NO_ID;
  }

  /**
   * Share actions in the database are re-pointed from the old record's id to this record's id.
   */
  private void resetShareActions(RemoteFile oldFile) {
    // Copy share actions
    DBServer.getInstance().executeUpdate(
        SQL.UPDATE_SHARE_CHANGE_FILE.getQuery(),
        "Error reseting share actions",
        this.getId(), oldFile.getId());
  }
  
  private void clearCircularDependency()
  {
    // Drop the upload-after link if following the chain leads back to this file.
    if (getUploadBefore() != NO_ID && getUploadAfter() != NO_ID) {
        // Follows the upload-after chain from this record. If the chain comes back to this id,
        // this record's own after link is dropped to break the loop.
        RemoteFile temp = getById(getUploadAfter());
        while (temp != null && temp.getUploadAfter() != NO_ID &&
            temp.getUploadAfter() != getId() ) {
          temp = getById(temp.getUploadAfter());
        }
        if (temp != null && temp.getUploadAfter() == getId()) {
          setUploadAfter(NO_ID);
        }
      }
  }

  private boolean canDeleteTree() {
    // A subtree can be deleted only if neither this record nor any undeleted descendant has a
    // pending local change.
    if (getIsLocalChanged()) {
      return false;
    }

    if (getIsDir()) {
      List<RemoteFile> children = getChildren(false);
      if (children != null) {
        for (RemoteFile child : children) {
          if (!child.canDeleteTree()) {
            return false;
          }
        }
      }
    }

    return true;
  }

  public static enum ExtAttrKeys {
    SPECIAL_FILE,
    WATCHED_FOLDER,
    LINKED_USER_ID,
    UA_TIME,
    SHARD_KEY,
    FS_DEFLATED_EDIT,
    FS_DEFLATED_SIZE,
    FS_LNK_FILE,
    FS_PARSED_NATIVE_EA;
    
    /**
     * The stored key is the lowercased enum name, so FS_DEFLATED_SIZE becomes fs_deflated_size.
     */
    public String toString() {
      return name().toLowerCase(Locale.ENGLISH);
    }
  }
}
