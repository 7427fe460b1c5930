package com.elrador.db;

/**
 * A row whose lastModified column (seconds) is set to now on every insert and update. Stale-row
 * cleanups and the "changed since" queries rely on it.
 */
public abstract class TimestampedDatabaseObject extends IdentifiableDatabaseObject {
	private long lastModified;

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public synchronized boolean insert(boolean waitForReflection) {
		setLastModified(System.currentTimeMillis() / 1000);
		return super.insert(waitForReflection);
	}

	@Override
	public synchronized boolean update() {
		setLastModified(System.currentTimeMillis() / 1000);
		return super.update();
	}
}
