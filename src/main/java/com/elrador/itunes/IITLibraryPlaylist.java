package com.elrador.itunes;

import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITLibraryPlaylist (iTunes type library; only the members this program calls).
 */
@IID("{53AE1704-491C-4289-94A0-958815675A3D}")
public interface IITLibraryPlaylist extends IITPlaylist {
	@VTID(30)
	IITOperationStatus addFile(String filePath);
}
