package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITTrack (iTunes type library; only the members this program calls).
 */
@IID("{4CB0915D-1E54-4727-BAF3-CE6CC9A225A1}")
public interface IITTrack extends Com4jObject {
	@VTID(15)
	void delete();

	@VTID(71)
	IITArtworkCollection artwork();
}
