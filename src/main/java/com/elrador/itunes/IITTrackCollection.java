package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITTrackCollection (iTunes type library; only the members this program calls).
 */
@IID("{755D76F1-6B85-4CE4-8F5F-F88D9743DCD8}")
public interface IITTrackCollection extends Com4jObject {
	@VTID(10)
	IITTrack itemByName(String name);

	@VTID(12)
	IITTrack itemByPersistentID(int highID, int lowID);
}
