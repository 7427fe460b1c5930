package com.elrador.sync;

import com.elrador.db.DBServer;
import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;
import com.elrador.util.AppUtil;

import java.util.List;
import java.util.Map;

import net.sf.zalbetec.annotations.NoColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Sync info whose application is delayed, stored as serialized data
 *  together with its type (file or chunk).
 *
 */
@SuppressWarnings("serial")
public class DelayedSyncInfo extends IdentifiableDatabaseObject {

	/**
	 *  The binary data field of the DelayedSyncInfo, which is a serialized
	 *  Map<String, Object>.
	 */
	protected byte[] delayedDataInternal;
	/** This field represents the info data stored in the map format */
	protected Map<String, Object> delayedData;
	/** This field represents the type of DelayedSyncInfo. */
	protected int type;
	protected static Log log = LogFactory.getLog(DelayedSyncInfo.class);
	
	/** The enum value representing the type of info being stored in DelayedSyncInfo */
	public enum DelayedType { 
		/**
		 * The type is stored as its ordinal. Reordering or inserting constants changes the meaning
		 * of saved rows and of the type filter in queries.
		 */
		FILE, 
		CHUNK, 
	};
	
	public DelayedSyncInfo() {
	}
	
	/**
	 * Setting the map also serializes it, so both forms always hold the same data.
	 */
	protected DelayedSyncInfo(DelayedType type, Map<String, Object> delayedData) {
		setDelayedData(delayedData);
		setType(type.ordinal());
	}

	/**
	 * Set the type of this DelayedSyncInfo
	 * 
	 * @param type int value representing the type of this DelayedSyncInfo
	 */
	public void setType(int type) {
		this.type = type;
	}

	/** Get the type of this DelayedSyncInfo */
	public int getType() {
		return type;
	}

	public byte[] getDelayedDataInternal() {
		return delayedDataInternal;
	}

	/** Get the info data saved in this DelayedSyncInfo */
	@NoColumn
	public Map<String, Object> getDelayedData() {
		//return in cached format if available
		if (delayedData != null)
			return delayedData;
		
		// The bytes are deserialized only once and the map is cached for later calls.
		delayedData = (Map<String, Object>) AppUtil.deserialize(delayedDataInternal);
		return delayedData;
	}

	/**
	 * Set the internal info data saved to this DelayedSyncInfo
	 * 
	 * @param delayedDataInternal bytes representing the info data
	 */
	public void setDelayedDataInternal(byte[] delayedDataInternal) {
		// This does not clear the cached map. If a map is already loaded, getDelayedData keeps
		// returning it instead of these bytes.
		this.delayedDataInternal = delayedDataInternal;
	}

	/**
	 * Set the info data saved to this DelayedSyncInfo
	 * 
	 * @param delayedData info data in a map format
	 */
	public void setDelayedData(Map<String, Object> delayedData) {
		if (delayedData != null) {
			//store data both in serialized and cached format
			this.delayedData = delayedData;
			this.delayedDataInternal = AppUtil.serialize(delayedData);
		} else {
			this.delayedData = null;
			this.delayedDataInternal = null;
		}
	}

	/**
	 * Get the info to be applied
	 * 
	 * @param type that specifies file type data
	 * @param limit the maximum number of records to return
	 * @param chunkOffset chunk offset passed to the query
	 * @return the list of info that should be applied
	 */
	public static List<DelayedSyncInfo> getDelayedInfoToApply(DelayedType type, int limit, long chunkOffset) {
		// The arguments are bound as type ordinal, chunkOffset, limit. This order must match the
		// query's placeholders, and it differs from the order of the method parameters.
		return readList(DelayedSyncInfo.class, SQL.GET_DELAYED_INFO_TO_APPLY.prepared(),
				"could not get info to sync", type.ordinal(), chunkOffset, limit);
	}

	/** Delete all the rows from the delayed info table */
	public static void deleteAll() {
		// This removes rows of every type, not just one.
		DBServer.getInstance().executeUpdate(SQL.DELETE_ALL_FROM_DELAYED_INFO.getQuery(), "Error deleting file info");
	}
	
	/**  Get the number of rows in the delayed info table
	 * 
	 * @param type represents the type of DelayedSyncInfo
	 */
	public static long getCount(DelayedType type) {
		// Counts only the rows of the given type.
		return DBServer.getInstance().read(Long.class, SQL.GET_DELAYED_INFO_COUNT.prepared(), 
				"count not get count of files to apply", type.ordinal()).longValue();
	}
}
