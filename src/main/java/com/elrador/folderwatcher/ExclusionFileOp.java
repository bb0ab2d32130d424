package com.elrador.folderwatcher;

import com.elrador.file.SpecialFileOp;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.persist.annotations.Table;

/**
 * The exclusion file op - tracks files excluded from a watched folder.
 *
 * @see SpecialFileOp
 */
@Table(name = "SpecialFileOp")
public class ExclusionFileOp extends SpecialFileOp {

  /**
   * Key in additionalInfo under which the excluded file's path is stored; findOrCreateOp writes it
   * and getExcludedFile reads it back.
   */
  private static String exclusionKey = "excludedFile";

  /**
   * Constructor for persist.
   */
  public ExclusionFileOp() {
    super();
  }

  /**
   * Constructor.
   *
   * @param fileId
   *          the id of the watched folder to which the exclusion relates.
   * @param additionalInfo
   *          additional properties for the exclusion (e.g. the path of the
   *          excluded file).
   */
  public ExclusionFileOp(long fileId, Map<String, Object> additionalInfo) {
    // The type tag is what getOps and getOpsById filter on, since the SpecialFileOp table is
    // shared with other op types.
    super(fileId, SpecialFileOp.Type.WATCHED_FOLDER_EXCLUSION);
    setAdditionalInfo(additionalInfo);
  }

  /**
   * Gets the excluded file from the op.
   *
   * @return the excluded file
   */
  public File getExcludedFile() {
    // Builds a File from the stored path string; paths stored by findOrCreateOp are absolute.
    return new File((String) getAdditionalInfo().get(exclusionKey));
  }

  /**
   * Returns all exclusion ops.
   *
   * @return all exclusion ops
   */
  public static List<ExclusionFileOp> getOps() {
    return getByType(ExclusionFileOp.class, SpecialFileOp.Type.WATCHED_FOLDER_EXCLUSION);
  }

  /**
   * Returns all exclusion ops that relate to the given watched folder.
   *
   * @param id
   *          the id of the watched folder.
   * @return the excluded ops
   */
  public static List<ExclusionFileOp> getOpsById(long id) {
    return getByTypeAndFileId(ExclusionFileOp.class, SpecialFileOp.Type.WATCHED_FOLDER_EXCLUSION,
        id);
  }

  /**
   * Finds an exclusion op for the given file within the given watched folder.
   *
   * @param id
   *          the id of the watched folder.
   * @param file
   *          the file that should be excluded.
   * @return the desired exclusion operation.
   */
  public static ExclusionFileOp findOp(long id, File file) {
    ExclusionFileOp op = null;
    // Every exclusion of the folder is checked; if several match, the last one in list order wins,
    // and null is returned when none does.
    for (ExclusionFileOp eop : getOpsById(id)) {
      // File.equals compares path names, not files on disk, so the argument must be spelled like
      // the stored path to match.
      if (eop.getExcludedFile().equals(file)) {
        op = eop;
      }
    }
    return op;
  }

  /**
   * Finds an exclusion op for the given file within the given watched folder or creates a new one
   * if none was found.
   *
   * @param id
   *          the id of the watched folder.
   * @param file
   *          the file that should be excluded.
   * @return the desired exclusion operation - either found in the db or newly created.
   */
  public static ExclusionFileOp findOrCreateOp(long id, File file) {
    ExclusionFileOp eop = findOp(id, file);
    if (eop == null) {
      Map<String, Object> additionalInfo = new HashMap<String, Object>();
      // The absolute path is stored so later findOp calls compare against one spelling of the
      // path.
      additionalInfo.put(exclusionKey, file.getAbsolutePath());
      eop = new ExclusionFileOp(id, additionalInfo);
    }
    return eop;
  }

  /**
   * Returns the exclusion op for the given id.
   *
   * @param id
   *          the id of the op.
   * @return the desired exclusion op.
   */
  public static ExclusionFileOp getById(long id) {
    return getById(ExclusionFileOp.class, id);
  }

}
