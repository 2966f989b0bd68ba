/*
 * Receives one update-check result: true when a newer, non-initial release exists.
 */
package com.prinorix.ui.utils.update;

public interface UpdateManagerListener {

	public static final int AVAILABLE_UPDATE = 0x1;

	public void receiveUpdate(boolean isAvailabe);

}
