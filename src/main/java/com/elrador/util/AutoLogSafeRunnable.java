package com.elrador.util;

import com.elrador.configuration.MiscSettings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Small wrapper that logs any error for this runnable instead of letting it
 * escape. Sets the hasCriticalErrors flag when an exception is caught.
 */
public abstract class AutoLogSafeRunnable extends SafeRunnable
{
    /**
     * Run method that catches and logs exceptions thrown by safeRun
     */
    public void run()
    {
        // Exceptions from safeRun stop here, so the caller of run never sees them, and the flag is
        // set to true but never cleared here. Errors are not caught and still escape.
        try
        {
            safeRun();
        }
        catch (Exception error)
        {
            //TODO: Perhaps allow for subclasses to override
            //this logger for more useful debugging info
            Log log = LogFactory.getLog(SafeRunnable.class); 
            log.error("Exception in autolog runnable", error);
            MiscSettings.setHasCriticalErrors(true);
        }
    }
}
