package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITPlaylistCollection (iTunes type library; only the members this program calls).
 */
@IID("{FF194254-909D-4437-9C50-3AAC2AE6305C}")
public interface IITPlaylistCollection extends Com4jObject {
	@VTID(9)
	IITPlaylist itemByName(String name);
}
