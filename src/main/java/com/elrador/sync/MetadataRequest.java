package com.elrador.sync;

import com.elrador.configuration.ServerSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.remote.ServerAPI;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a request to fetch metadata stored on remote servers
 *
 */
public class MetadataRequest {
	/** Logger */
	private static Log log = LogFactory
			.getLog("com.elrador.sync.MetadataRequest");

	/** File associated with request */
	private RemoteFile file;
	/** Type of request */
	private Type type;
	/** Whether request has been canceled previously */
	private boolean isCanceled;
		
	/** Handler that runs after operation completes */
	private Runnable updateHandler;

	/** Request Type. Self requests file metadata for original file, children
	 * requests directory listing. */
	public enum Type {
		/**
		 * BOTH fetches the file's own info first and then its children.
		 */
		SELF, CHILDREN, BOTH
	}
	
	/**
	 * Creates request for specific file and type
	 * @param file
	 * @param type
	 */
	public MetadataRequest(RemoteFile file, Type type) {
		this.setFile(file);
		this.setType(type);
		// The cancel flag is only recorded. execute does not check it.
		isCanceled = false;
	}

	public RemoteFile getFile() {
		return file;
	}

	public void setFile(RemoteFile file) {
		this.file = file;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Runnable getUpdateHandler() {
		return updateHandler;
	}

	public void setUpdateHandler(Runnable updateHandler) {
		this.updateHandler = updateHandler;
	}

	public void cancel() {
		this.isCanceled = true;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * Execute operation
	 * 
	 * Performs actual request of metadata and updates local data before
	 * calling update handler.
	 * 
	 * @throws RemoteServerException
	 */
	public void execute() throws RemoteServerException {
		
		//Execute operation if file has no server
		//or if associated server of file is available
		if (!file.hasServerId() || ServerSettings.getInstance().isConnectable(file.getServerId())) {
			// When the file's server is not connectable the method returns early. lastFetched is
			// not updated and the handler does not run.
			switch (getType()) {
			case SELF:
				getInfo();
				break;
			case CHILDREN:
				listChildren();
				break;
			case BOTH:
				getInfo();
				listChildren();
				break;
			}
		} else {
			log.debug("skipping metadata request since server " + file.getServerId() + " is not connectable: " + file); 
			return;
		}
		
		//Update the last_fetched time of the file in the database
		file.setLastFetched(System.currentTimeMillis());
		// The save runs even when getInfo or listChildren returned early because of a missing
		// result. file may be the reloaded instance from getInfo.
		file.save();
		
		Runnable updateHandler = getUpdateHandler();
		if (null != updateHandler) {
			updateHandler.run();
		}
	}
	
	private void getInfo() throws RemoteServerException {
		Map<String, Object> result = ServerAPI.getInstance().getInfo(file, 0);
		// With a null result the file is left unchanged and no lock is taken.
		if (result == null) {
			return;
		}
		
		// The lock covers both the reload and the update, so no other writer changes the file in
		// between. It is released in finally, including on the early return.
		FileLock lock = new FileLock(file);
		lock.acquire();
		
		try {
			//Reload file from database in-case another
			//update has changed the file in the meantime
			RemoteFile reloaded = file.reload();
			
			if (reloaded == null) {
				log.error("Could not update file info, file became null");
				return;
			}
			
			file = reloaded;
			file.updateAttributesAndSave(result, true);
		} finally {
			lock.release();
		}
	}

	private void listChildren() throws RemoteServerException {
		// Files that are not directories have no children to list.
		if (!file.getIsDir()) {
			return;
		}

		Map<String, Object> result = ServerAPI.getInstance().list(file, 0);
		// The response must hold a "files" list of attribute maps, one per child.
		if (result == null || !result.containsKey("files")) {
			return;
		}
		
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> children = (List<Map<String, Object>>) result
				.get("files");
		file.processChildren(children);		
	}

	@Override
	public int hashCode() {
		// The hash is consistent with equals, which compares file and type. The same file as SELF
		// and as CHILDREN hashes one apart.
		return file.hashCode() + type.ordinal();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MetadataRequest) {
			MetadataRequest request = (MetadataRequest)obj;
			return request.getFile().equals(getFile()) && request.getType().equals(getType());
		}
		// For any other type this is an identity comparison, so it always returns false.
		return super.equals(obj);
	}
}
