package com.elrador.db;

/**
 * A DBOps row with an id column. The id is -1 until the row is inserted; 0 is a real id (the
 * local server root and the migration's placeholder rows use it). Rows are equal when they are of
 * the same class and have the same id; unsaved objects are equal only to themselves.
 */
public abstract class IdentifiableDatabaseObject extends DBOps {
	private long id = -1;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	@Override
	public boolean isNewEntry() {
		return id < 0;
	}

	/**
	 * DBServer has already set the new id.
	 */
	@Override
	public void wasInserted() {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass() || isNewEntry()) {
			return false;
		}
		return ((IdentifiableDatabaseObject) o).id == id;
	}

	@Override
	public int hashCode() {
		return isNewEntry() ? System.identityHashCode(this) : 31 * getClass().hashCode() + Long.hashCode(id);
	}
}
