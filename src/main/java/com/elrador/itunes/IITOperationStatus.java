package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITOperationStatus (iTunes type library; only the members this program calls).
 */
@IID("{206479C9-FE32-4F9B-A18A-475AC939B479}")
public interface IITOperationStatus extends Com4jObject {
	@VTID(7)
	boolean inProgress();

	@VTID(8)
	IITTrackCollection tracks();
}
