package com.elrador.db;

import java.sql.PreparedStatement;
import java.util.List;

/**
 * This is a base class that implements most of the simple DB operations, like
 * insert, delete, etc, so subclasses just have implementation that pertains to
 * their data. (It's sort of an Abstract Data Service object if you're familiar
 * with the term.)
 * <p>
 * When Subclassing begin ALL subclass names with "DB" for readability
 * (eg "DBLocalServerFile" is modeling the data of "LocalServerFile", but since
 * this DB code can't be left to open client code it's tagged DB)
 */
public abstract class DBOps {
	private boolean isDeleted;
	/**
	 * False for objects built in code. Set to true once an object is hydrated by a read.
	 */
	protected boolean doneWithPersist = false;

	public DBOps() {
		isDeleted = false;
	}

	public abstract boolean isNewEntry();

	public abstract void wasInserted();

	/**
	 * Use to either insert or update an entry depending on the state of the
	 * object. This should be used in preference to calling update() or insert()
	 * directly.
	 * 
	 * @return true if the save was successful or false if not.
	 */
	public synchronized boolean save() {
		// isDeleted is set only by a delete that succeeded.
		if (isDeleted) { throw new IllegalStateException(
				"Attempting to save a deleted object!"); }
		// isNewEntry picks insert or update. If it still returns true after wasInserted, a second
		// save inserts again.
		if (isNewEntry()) {
			return this.insert();
		}
		else {
			return this.update();
		}
	}

	/**
	 * Inserts a new DBOps without waiting for dependent operations.
	 * 
	 * @return <code>true</code> if the insert succeeded
	 */
	public boolean insert() {
		return insert(false);
	}

	/**
	 * Inserts a new DBOps.
	 * 
	 * @param waitForReflection whether or not to wait for dependent operations
	 * @return <code>true</code> if the insert succeeded
	 */
	public synchronized boolean insert(boolean waitForReflection) {
		// wasInserted runs only when the insert succeeds. A failure is only returned as false.
		boolean f = DBServer.getInstance().insert(this, waitForReflection,
				"error inserting " + this.toString());
		if (f)
			wasInserted();
		return f;
	}
	
	public synchronized boolean delete() {
		boolean f = DBServer.getInstance().delete(this,
				"error deleting " + this.toString());
		// A failed delete returns false and leaves the object able to be saved.
		isDeleted = f;
		return f;
	}

	public synchronized boolean update() {
		boolean f = DBServer.getInstance().update(this,
				"error updating " + this.toString());
		return f;
	}

	@SuppressWarnings("unchecked")
	public static <T extends DBOps> T read(Class<T> cls,
			PreparedStatement query, String msg, Object... args) {
		T ret = null;
		ret = (T) DBServer.getInstance().read(cls, query, msg, args);
		// Null when nothing was read. Otherwise processAfterHydration runs on the object read.
		if (ret != null)
			ret.processAfterHydration();
		return ret;
	}

	public static <T extends DBOps> List<T> readList(Class<T> cls,
			PreparedStatement query, String msg, Object... args) {
		List<T> ret = null;
		ret = DBServer.getInstance().readList(cls, query, msg, args);
		if (ret != null)
			for (T element : ret) {
				element.processAfterHydration();
			}
		return ret;
	}

	public static <T extends DBOps> List<T> readList(Class<T> cls,
	          String tablename, 
	          String condition, 
	          Object... args) {
	    List<T> ret = null;
	    ret = DBServer.getInstance().readList(cls, "SELECT * FROM " + tablename + " WHERE " + condition,
	            "error reading " + tablename, args);
	    if (ret != null)
	        for (T element : ret) {
	        	element.processAfterHydration();
	        }
	    return ret;
	}
	
	/**
	 * Subclasses that override this should call super so doneWithPersist is set.
	 */
	protected void processAfterHydration() {
		doneWithPersist = true;
	}

}
