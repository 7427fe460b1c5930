/*
 * A persisted transactional operation that stores a file id with the AGGREGATE action, plus a file
 * category and a child-is-root flag kept as properties instead of table columns. When run, it
 * passes those three values to the metadata service's aggregation routine.
 */
package com.elrador.local.server.metadata;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.transactions.TransactionalOperation;

import net.sf.zalbetec.annotations.NoColumn;
import net.sf.zalbetec.annotations.Table;

@Table(name = "TransactionalOperation")
public class AggregationTransaction extends TransactionalOperation {
  private LocalServerMetadataService metadataService = LocalServerMetadataService.getInstance();
  private static final String FILE_CATEGORY = "FileCategory";
  private static final String CHILD_IS_ROOT = "childIsRoot";

  @NoColumn
  public void setFileCategory(FileCategory _category) {
    setProp(FILE_CATEGORY, _category);
  }

  @NoColumn
  public FileCategory getFileCategory() {
    // The cast relies on the property having been stored through setFileCategory under the same
    // key.
    return (FileCategory) getProp(FILE_CATEGORY);
  }

  @NoColumn
  public void setChildIsRoot(boolean _childIsRoot) {
    setProp(CHILD_IS_ROOT, _childIsRoot);
  }

  @NoColumn
  public boolean getChildIsRoot() {
    // Unboxes the value stored by setChildIsRoot under the CHILD_IS_ROOT key.
    return (Boolean) getProp(CHILD_IS_ROOT);
  }

  public AggregationTransaction() {
  }

  public AggregationTransaction(LocalServerFile _lsf, FileCategory _category,
      boolean _childIsRoot) {
    // The file id given here is the one doOperation later reads back through getSourceFileId.
    super(_lsf.getId(), Action.AGGREGATE);
    setFileCategory(_category);
    setChildIsRoot(_childIsRoot);
  }

  public boolean doOperation() throws Exception {
    metadataService.doAggregationTransaction(getSourceFileId(),
        getFileCategory(), getChildIsRoot());
    // Reports success whenever the service call returns, so a failure shows up only as a thrown
    // exception.
    return true;
  }

  public static void performStartupOps() {
    performStartupOps(AggregationTransaction.class, Action.AGGREGATE,
        "Aggregate the specified directories");
  }
}
