/*
 * Runs the subclass body through safeRun and, on any exception, logs it under the SafeRunnable
 * logger and flags the application as having critical errors, so nothing propagates to the caller.
 */
package com.elrador.util;

import com.elrador.configuration.MiscSettings;

import org.apache.commons.logging.LogFactory;

public abstract class AutoLogSafeRunnable extends SafeRunnable
{
	/**
	 * Autolog the message
	 */
    @Override
    public void run()
    {
        try
        {
            safeRun();
        }
        catch (Exception e)
        {
            LogFactory.getLog(SafeRunnable.class).error("Exception in autolog runnable", e);
            MiscSettings.setHasCriticalErrors(true);
        }
    }    
}
