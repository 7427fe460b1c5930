package com.elrador.sync;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the queued requests for the metadata of single files or folders. A request equal to one
 * already queued is not queued twice.
 */
public class SyncSingleMetadataTask extends SyncTask {

	private final Set<MetadataRequest> requests = new LinkedHashSet<MetadataRequest>();

	@Override
	public TaskType getType() {
		return TaskType.SYNC_SINGLE_METADATA;
	}

	public void addRequest(MetadataRequest request) {
		synchronized (requests) {
			requests.add(request);
		}
	}

	@Override
	public void runTask() throws Exception {
		List<MetadataRequest> toRun;
		synchronized (requests) {
			toRun = new ArrayList<MetadataRequest>(requests);
			requests.clear();
		}
		for (MetadataRequest request : toRun) {
			try {
				request.execute();
			} catch (Exception e) {
				log.error("Metadata request failed for " + request.getFile(), e);
			}
		}
		runComplete();
	}
}
