/*
 * Declares COM event callbacks for a conversion operation that com4j binds through the interface
 * ID and dispatch IDs; a method that is not overridden throws UnsupportedOperationException.
 */
package com.elrador.itunes.events;

import com4j.DISPID;
import com4j.IID;

@IID("{5C47A705-8E8A-45A1-9EED-71C993F0BF60}")
public abstract class _IITConvertOperationStatusEvents
{
	@DISPID(1)
	public void onConvertOperationStatusChangedEvent(String trackName, int progress, int errorCode) { throw new UnsupportedOperationException(); }
	@DISPID(2)
	public void onConvertOperationCompleteEvent() { throw new UnsupportedOperationException(); }
}
