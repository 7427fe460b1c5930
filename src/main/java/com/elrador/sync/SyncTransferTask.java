package com.elrador.sync;

/**
 * A task that moves file contents and can tell how long it still needs.
 */
public abstract class SyncTransferTask extends SyncTask {

	/** Bytes still to transfer. */
	protected abstract long getBytesLeft();

	/** Current speed in bytes per second. */
	protected abstract long getSpeed();

	/** Seconds left at the current speed, 0 when unknown. */
	@Override
	public long getTimeLeft() {
		long speed = getSpeed();
		return speed > 0 ? Math.max(0, getBytesLeft()) / speed : 0;
	}
}
