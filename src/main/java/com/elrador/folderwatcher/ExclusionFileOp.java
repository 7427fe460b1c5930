package com.elrador.folderwatcher;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sf.zalbetec.annotations.NoColumn;
import net.sf.zalbetec.annotations.Table;

/**
 * An exclusion from a watched folder that is stored until it has been applied, so that it is
 * applied again after a restart. Kept in the SpecialFileOp table under its own type.
 */
@Table(name = "SpecialFileOp")
public class ExclusionFileOp extends IdentifiableDatabaseObject {

  /** SpecialFileOp type of an exclusion (0 to 2 are the other special operations). */
  private static final int EXCLUSION_TYPE = 3;

  private long fileId;
  private int type = EXCLUSION_TYPE;
  private byte[] additionalInfoInternal;

  public ExclusionFileOp() {
  }

  private ExclusionFileOp(long folderId, File excluded) {
    fileId = folderId;
    additionalInfoInternal = AppUtil.serialize(excluded.getAbsolutePath());
  }

  public static ExclusionFileOp findOrCreateOp(long folderId, File excluded) {
    ExclusionFileOp op = findOp(folderId, excluded);
    return op != null ? op : new ExclusionFileOp(folderId, excluded);
  }

  /** The stored op of the folder for that file, or null. */
  public static ExclusionFileOp findOp(long folderId, File excluded) {
    List<ExclusionFileOp> ops = readList(ExclusionFileOp.class, SQL.GET_SPECIAL_FILE_OP_BY_TYPE_AND_ID.prepared(),
        "Could not get exclusion ops", folderId, EXCLUSION_TYPE);
    if (ops != null) {
      for (ExclusionFileOp op : ops) {
        if (excluded.getAbsoluteFile().equals(op.getExcludedFile())) {
          return op;
        }
      }
    }
    return null;
  }

  public static List<ExclusionFileOp> getOps() {
    List<ExclusionFileOp> ops = readList(ExclusionFileOp.class, SQL.GET_SPECIAL_FILE_OP_BY_TYPE.prepared(),
        "Could not get exclusion ops", EXCLUSION_TYPE);
    return ops != null ? ops : new ArrayList<ExclusionFileOp>();
  }

  public static ExclusionFileOp getById(long id) {
    ExclusionFileOp op = read(ExclusionFileOp.class, SQL.GET_SPECIAL_FILE_OP_BY_ID.prepared(),
        "Could not get exclusion op", id);
    return op != null && op.getType() == EXCLUSION_TYPE ? op : null;
  }

  public boolean existsInDB() {
    return !isNewEntry();
  }

  @NoColumn
  public File getExcludedFile() {
    return additionalInfoInternal == null ? null : new File((String) AppUtil.deserialize(additionalInfoInternal));
  }

  public long getFileId() {
    return fileId;
  }

  public void setFileId(long fileId) {
    this.fileId = fileId;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public byte[] getAdditionalInfoInternal() {
    return additionalInfoInternal;
  }

  public void setAdditionalInfoInternal(byte[] additionalInfoInternal) {
    this.additionalInfoInternal = additionalInfoInternal;
  }
}
