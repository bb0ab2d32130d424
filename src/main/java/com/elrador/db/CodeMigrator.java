package com.elrador.db;

import com.elrador.configuration.MiscSettings;
import com.elrador.io.ProgressDispatcher;
import com.elrador.util.SafeRunnable;

import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Base class for code that migrates existing data. You'll want to override
 * getMigrationTitle and safeRun. The only real benefit of extending this class
 * versus Thread/Runnable is the special migration title.
 * 
 */
public abstract class CodeMigrator extends ProgressDispatcher implements Runnable
{
	/* ==== Static Variables ==== */
	protected static I18n i18n = I18nFactory.getI18n(CodeMigrator.class, "com.elrador.i18n.Messages");
	
	/* ==== Constructor ==== */
	public CodeMigrator() {}
	
	/**
	 * Run the migration.
	 */
	public abstract void safeRun();
	
	/**
	 * @return the internationalized title to display in the migration dialog
	 */
	public String getMigrationTitle()
	{
		return i18n.tr("Applying configuration changes...");
	}
	
	/**
	 * This method gets called when starting the thread. It really just calls
	 * safeRun, logging any exception and flagging a critical error
	 */
	public void run()
	{
		// Only Exception is caught, so an Error still ends the thread uncaught.
		try
		{
			safeRun();
		}
		catch (Exception e)
		{
			// This logs under the SafeRunnable logger rather than this class's own.
			LogFactory.getLog(SafeRunnable.class).error("Exception in autolog runnable", e);
			// A failed migration is not rethrown: the thread ends normally and the failure shows
			// only in the log and this critical-error flag.
			MiscSettings.setHasCriticalErrors(true);
		}
	}
}
