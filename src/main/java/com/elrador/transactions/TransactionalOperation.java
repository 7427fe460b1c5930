/*
 * Base for operations stored as rows that stay in the database until their operation finishes.
 * Each row holds an action ordinal, source and destination ids and paths, a parent op id and a
 * timestamp. It also holds a property map kept both as a Hashtable and as serialized bytes, and
 * the paired setters keep the two in step. Subclasses implement doOperation. start wraps it in a
 * database transaction and deletes the row on success. getByAction and performStartupOps load the
 * stored rows of one action and run them.
 */
package com.elrador.transactions;

import com.elrador.app.component.ComponentException;
import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.util.Hashtable;
import java.util.List;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TransactionalOperation extends IdentifiableDatabaseObject   {

  protected static final Log log = LogFactory.getLog("com.elrador.transaction.TransactionalOperation");
  
  /**
   * Rows store ordinal(), so reordering or inserting constants changes the meaning of rows already
   * stored.
   */
  public enum Action {
    LINK, 
    DELINK,
    ROLLBACK,
    ROLLBACK_CHILD,
    RENAME, 
    DELETE, 
    CREATE_SYMLINK, 
    DELETE_SYMLINK,
    MOVE_CACHE_DIR, 
    DEFLATE, 
    WRITE,
    COMPUTER_NAMING,
    WATCH_AVAILABLITY,
    AGGREGATE,
    MEDIA_METADATA;
    
    public int getValue() {
      return ordinal();
    }
    
    /**
     * Scans linearly and returns null for a value outside the ordinals, such as 99.
     */
    public static Action getAction(int value) {
      for (Action a : Action.values()) {
        if (a.getValue() == value) {
          return a;
        }
      }
      return null;
    }
  }
  
  protected int action;
  protected long sourceFileId;
  protected String sourcePath;
  protected long destFileId;
  protected String destPath;
  protected long parentOp;
  protected long lastModified;
  protected byte[] otherPropertiesInternal;
  protected Hashtable<String, Object> otherProperties;
  
  /* No-argument constructor needed for persistence library. */
  public TransactionalOperation() {}

  public TransactionalOperation(long sourceFileId, Action action) {
    setSourceFileId(sourceFileId);
    setAction(action.getValue());
  } 
  
  public void setAction(int action) {
    this.action = action;
  }


  public int getAction() {
    return action; 
  }
  
  public void setSourceFileId(long sourceFileId) {
    this.sourceFileId = sourceFileId;
  }
  
  public long getSourceFileId() {
    return sourceFileId;
  }
  
  public void setSourcePath(String path) {
    this.sourcePath = path;
  }


  public String getSourcePath() {
   return sourcePath; 
  }
  
 
  public void setDestFileId(long fileId) {
    this.destFileId = fileId;
  }
  

  public long getDestFileId() {
    return destFileId; 
  }
  
  public void setDestPath(String path) {
    this.destPath = path;
  }


  public String getDestPath() {
    return destPath; 
  }
  

  public void setParentOp(long fileId) {
    this.parentOp = fileId;
  }
  
  
  public long getParentOp() {
    return parentOp;
  }
  
  
  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
  

  public long getLastModified() {
    return lastModified;
  }
  
  /**
   * A null map is replaced by a new one. Every put serializes the whole map again through
   * setOtherProperties.
   */
  @NoColumn
  public void setProp(String key, Object val) {
    Hashtable<String, Object> otherProperties = getOtherProperties();
    if (otherProperties == null) {
      otherProperties = new Hashtable<String, Object>();
    } 
    otherProperties.put(key, val);
    setOtherProperties(otherProperties);
  }
  
  @NoColumn
  public Object getProp(String key) {
    // Hashtable cannot hold null values, so null here always means the key is absent or there is
    // no map.
    Hashtable<String, Object> otherProperties = getOtherProperties();
    if (otherProperties != null && otherProperties.containsKey(key)) {
      return otherProperties.get(key);
    }
    return null;
  }
  
  public void setOtherProperties(Hashtable<String, Object> otherProperties) {
    setOtherProperties(otherProperties,true);
  }
  
  /**
   * The update flag stops the two setters from calling each other forever. The public setters pass
   * true, and their cross-calls pass false. Example: setOtherProperties(map) serializes the map
   * and calls setOtherPropertiesInternalCore(bytes, false), which stores the bytes and stops.
   */
  protected void setOtherProperties(Hashtable<String, Object> otherProperties, boolean update) {
    this.otherProperties = otherProperties;
    if (update) {
      setOtherPropertiesInternalCore(serializeOtherProperties(), false);
    }
  }

  @NoColumn
  public Hashtable<String, Object> getOtherProperties() {
    return otherProperties;
  }
  
  /**
   * Setting the bytes rebuilds the map by deserializing them, so the two forms match.
   */
  public void setOtherPropertiesInternal(byte[] otherPropertiesInternal) {
    setOtherPropertiesInternalCore(otherPropertiesInternal, true); 
  }
  
  protected void setOtherPropertiesInternalCore(byte[] otherPropertiesInternal, boolean update) {
    this.otherPropertiesInternal = otherPropertiesInternal;
    if (update) {
      setOtherProperties(deSerializeOtherProperties(), false);
    }
  }
  
  public byte[] getOtherPropertiesInternal() {
    return otherPropertiesInternal;
  }
  
  protected byte[] serializeOtherProperties() {
    return AppUtil.serialize(otherProperties);
  }
  
  @SuppressWarnings("unchecked")
  protected Hashtable<String, Object> deSerializeOtherProperties() {
    // Null bytes give a null map, which getProp and setProp handle.
    if (otherPropertiesInternal == null) { return null;}
    return (Hashtable<String, Object>)AppUtil.deserialize(otherPropertiesInternal);
  }
  
  public void startTransaction() {
    DBServer.getInstance().startTransaction();
  }
  
  /**
   * The row is deleted inside the open transaction, before that transaction is finished.
   */
  public void endTransaction() {
    delete();
    DBServer.getInstance().finishTransaction();
  }
  
  /**
   * Runs doOperation inside a transaction. On InterruptedException, TransactionException or
   * ComponentException the row is not deleted, only the transaction is finished, so it stays for a
   * later run; a ComponentException then propagates. Other exceptions still end the transaction in finally and
   * then propagate.
   */
  public boolean start() throws Exception {
    // InterruptedException and TransactionException are swallowed here, so the caller just gets
    // false.
    boolean success = false;
    boolean errorOccured = false;
    
    try {
      startTransaction();
      success = doOperation();
    } catch (InterruptedException e) {
      // Keep the interrupt status; we likely received a termination signal.
      Thread.currentThread().interrupt();
      errorOccured =  true;
    } catch (TransactionException e) {
      errorOccured = true;
    } catch (ComponentException e) {
      // An operation that stops the start (such as a failed cache move) runs again next time.
      errorOccured = true;
      throw e;
    } finally { 
      if (!errorOccured)
        endTransaction();
      else
        DBServer.getInstance().finishTransaction();
    }
    
    //After an error the row is kept, and the transaction
    //has been finished.
    return success; 
  }
  
  public abstract boolean doOperation() throws Exception;

  /**
   * Reads every row whose stored action equals the ordinal of action, as instances of classType.
   */
  public static <T extends TransactionalOperation> List<T> getByAction(Class<T> classType, Action action) {
    return readList(classType, 
        SQL.GET_TRANSACTIONAL_OPERATIONS_BY_ACTION.prepared(), 
        "Could not get transactional operations by action",
        action.getValue());
  }
  
  public static <T extends TransactionalOperation> List<T> getByParentOpAndAction(Class<T> classType, long parentOp, Action action) {
    return readList(classType,
        SQL.GET_TRANSACTIONAL_OPERATIONS_BY_PARENT_OP_AND_ACTION.prepared(),
        "Could not get transactional operations by parent op",
        parentOp, action.getValue());
  }
  
  /**
   * Deletes this transactional operation and its children from the db.
   */
  public boolean delete() {
    log.debug("Deleting transactions with id: " + getId());
    return DBServer.getInstance().executeUpdate(
        SQL.DELETE_ALL_TRANSACTIONS_BY_ID.getQuery(), 
        "Could not delete transactional operation and it's children", 
        getId(), 
        getId());
  }
  
  /**
   * The save runs in its own transaction; finally finishes it even when super.save throws.
   */
  public boolean save() {
    try {
      DBServer.getInstance().startTransaction();
      return super.save();
    } finally {
      DBServer.getInstance().finishTransaction();
    }

  }
  
  /**
   * Any exception from start, ComponentException included, is logged with errMsg and turned into
   * false.
   */
  public boolean run(String errMsg) {
    boolean success = false;
    try {
      success = start();
    } catch (Exception e) {
      log.error(errMsg, e);
    }
    return success;
  }
  
  /**
   * A failing operation is only logged through run, so the later ones still run. The loop checks
   * for an interrupt before each operation.
   */
  public static <T extends TransactionalOperation> void performStartupOps(Class<T> classType, Action action, String errMsg) {
    List<T> ops = getByAction(classType, action);
    if (ops != null) {
      for (T op : ops) {
        if (Thread.currentThread().isInterrupted())
          break;
        op.run(errMsg);
      }
    }
  }
  
}
