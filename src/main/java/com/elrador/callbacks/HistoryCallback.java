/*
 * Callback members a history list needs: an icon and whether running is possible.
 */
package com.elrador.callbacks;

public interface HistoryCallback {
	public String getIcon();

	public boolean canRun();
}
