/*
 * Extends AbstractText with a background colour string from the plist, converted to an int by
 * Utils.parseColor on each read.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.utils.Utils;

public final class Notification extends AbstractText {

	@PListField("background_color")
	private String backgroundColor;

	public int getBackgroundColor() {
		return Utils.parseColor(backgroundColor);
	}

}
