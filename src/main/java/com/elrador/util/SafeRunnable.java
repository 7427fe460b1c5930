package com.elrador.util;

import org.apache.commons.logging.LogFactory;

public abstract class SafeRunnable implements Runnable {

	public abstract void safeRun() throws Exception;
	
	/**
	 * Exceptions from safeRun are logged and not rethrown. Errors still propagate.
	 */
	public void run() {
		try {
			safeRun();
		} catch (Exception e) {
			// In case there are errors in the user's Runnable
			LogFactory.getLog("com.elrador.util.SafeRunnable").error("Exception in runnable", e);
		}
	}

}
