package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITArtwork (iTunes type library; only the members this program calls).
 */
@IID("{D0A6C1F8-BF3D-4CD8-AC47-FE32BDD17257}")
public interface IITArtwork extends Com4jObject {
	@VTID(9)
	void saveArtworkToFile(String filePath);
}
