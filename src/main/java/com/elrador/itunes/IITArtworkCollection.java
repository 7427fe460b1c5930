package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITArtworkCollection (iTunes type library; only the members this program calls).
 */
@IID("{BF2742D7-418C-4858-9AF9-2981B062D23E}")
public interface IITArtworkCollection extends Com4jObject {
	@VTID(7)
	int count();

	/**
	 * 1-based.
	 */
	@VTID(8)
	IITArtwork item(int index);
}
