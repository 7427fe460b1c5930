package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IiTunes (iTunes type library; only the members this program calls).
 */
@IID("{9DD6680B-3EDC-40DB-A771-E6FE4832E34A}")
public interface IiTunes extends Com4jObject {
	@VTID(24)
	IITPlaylist createPlaylist(String playlistName);

	@VTID(29)
	void quit();

	@VTID(58)
	IITBrowserWindow browserWindow();

	@VTID(60)
	IITSource librarySource();

	@VTID(61)
	IITLibraryPlaylist libraryPlaylist();
}
