/*
 * When auto-update is enabled, checks the server for a client update at most once per the task
 * type's delay, and hands the result to the platform updater.
 */
package com.elrador.sync;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.remote.ServerAPI;
import com.elrador.update.AutoUpdater;

public class SyncAutoUpdateTask extends SyncTask {
	private long lastRun = 0l;

	@Override
	public TaskType getType() {
		return TaskType.SYNC_AUTO_UPDATE;
	}

	@Override
	public void runTask() throws Exception {
		synchronized (this) {
			// lastRun is set before the request, so a failed check still waits a full delay; the
			// lock keeps two concurrent runs from both passing the time test.
			if (AppSettings.getAutoUpdateEnabled() &&
				System.currentTimeMillis() - lastRun > getType().getDelay()) {
				log.info("checking for auto update");

				lastRun = System.currentTimeMillis();
				// AutoUpdater drops its instance after each download try, so a fresh one is taken
				AutoUpdater.getForPlatform().downloadIfNeeded(
					ServerAPI.getInstance().getClientAutoUpdate(
						GeneralConfig.getFlavor()));
			}
		}
	}
}
