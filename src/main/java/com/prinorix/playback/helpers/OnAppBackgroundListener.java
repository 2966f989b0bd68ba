/*
 * Callback pair for the app moving to and returning from the background.
 */
package com.prinorix.playback.helpers;

public interface OnAppBackgroundListener{

	void goingToBackground();
	void resumeFromBackground();

}
