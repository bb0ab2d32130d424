/*
 * Stores special file operations of the iTunes import type in the shared SpecialFileOp table;
 * getOps loads every stored operation of that type.
 */
package com.elrador.media.itunes;

import com.elrador.file.SpecialFileOp;

import java.util.List;

import net.sf.persist.annotations.Table;

@Table(name="SpecialFileOp")
public class ItunesImportFileOp extends SpecialFileOp
{
  public ItunesImportFileOp() {}
  public ItunesImportFileOp(long localFileId)
  {
    super(localFileId, SpecialFileOp.Type.ITUNES_IMPORT);
  }

  public static List<ItunesImportFileOp> getOps()
  {
    return getByType(ItunesImportFileOp.class, SpecialFileOp.Type.ITUNES_IMPORT);
  }
}
