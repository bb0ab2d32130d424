/*
 * Wraps SWT event handling so that any Exception thrown by a subclass's safeHandleEvent is logged
 * and swallowed instead of escaping the listener.
 */
package com.elrador.swt;

import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class SafeListener implements Listener
{
	public abstract void safeHandleEvent(Event event);
	
	@Override
	public void handleEvent(Event event)
	{
		try
		{
			safeHandleEvent(event);
		}
		catch(Exception e)
		{
			LogFactory.getLog(SafeListener.class).error("Exception caught when handling event", e);
		}
	}

}
