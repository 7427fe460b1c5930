package com.elrador.itunes;

import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITUserPlaylist (iTunes type library; only the members this program calls).
 */
@IID("{0A504DED-A0B5-465A-8A94-50E20D7DF692}")
public interface IITUserPlaylist extends IITPlaylist {
	@VTID(30)
	IITOperationStatus addFile(String filePath);
}
