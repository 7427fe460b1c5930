package com.elrador.itunes;

import com4j.Com4jObject;
import com4j.IID;
import com4j.VTID;

/**
 * iTunes COM interface IITBrowserWindow (iTunes type library; only the members this program calls).
 */
@IID("{C999F455-C4D5-4AA4-8277-F99753699974}")
public interface IITBrowserWindow extends Com4jObject {
	@VTID(13)
	void minimized(boolean isMinimized);
}
