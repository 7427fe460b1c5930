package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITSource (iTunes type library; only the members this program calls).
 */
@IID("{AEC1C4D3-AEF1-4255-B892-3E3D13ADFDF9}")
public interface IITSource extends Com4jObject {
	@VTID(18)
	IITPlaylistCollection playlists();
}
