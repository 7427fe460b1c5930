package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITPlaylist (iTunes type library; only the members this program calls).
 */
@IID("{3D5E072F-2A77-4B17-9E73-E03B77CCCCA9}")
public interface IITPlaylist extends Com4jObject {
	@VTID(15)
	void delete();

	@VTID(29)
	IITTrackCollection tracks();
}
