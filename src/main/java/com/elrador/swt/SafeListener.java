package com.elrador.swt;

import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Extend this to safely perform actions in the SWT thread.
 * 
 * Exceptions thrown while handling an event are caught and logged.
 */
public abstract class SafeListener implements Listener {
	/**
	 * Put the event handling here. Any Exception it throws is logged and swallowed, so it never
	 * reaches the SWT event loop.
	 */
	public abstract void safeHandleEvent(Event event);
		
	public void handleEvent(Event event) {
		try {
			safeHandleEvent(event);
		} catch (Exception e) {
			LogFactory.getLog("com.elrador.swt.SafeListener").error("Exception caught when handling event", e);
		}
	}
}
