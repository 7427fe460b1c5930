/*
 * Creates the iTunes COM application object through COM4J, and releases COM4J resources, logging
 * any cleanup failure instead of throwing.
 */
package com.elrador.itunes;

import com4j.COM4J;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class used to create iTunes application interface.
 */
public class ClassFactory {
	private static Log log = LogFactory.getLog( ClassFactory.class.getName() );
	
	private ClassFactory() {}

	/**
     * Creates new iTunes application interface.
     */
	public static IiTunes createiTunesApp() {
		// The brace string is the COM class identifier that COM4J instantiates.
		IiTunes iTunes = COM4J.createInstance( IiTunes.class, "{DC0C2640-1415-4644-875C-6F4D769839BA}" );
		return iTunes;
	}

	public static void releaseiTunesApp() {
	    try {
	        COM4J.cleanUp();
	    } catch (Exception e) {
	        log.error("Error releasing iTunes", e);
	    }
	}
}
