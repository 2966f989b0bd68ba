/*
 * Free-to-play settings from the plist: an enabled flag, an interval and a nested
 * LocalNotification. A debug setting can replace the interval.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.settings.DebugSettings;

import java.io.Serializable;

public class FreeToPlay extends BaseConfigEntity implements Serializable
{
	@PListField ("enabled")
	private Boolean enabled;

	@PListField ("interval")
	private Integer interval;

	@PListField ("local_notification")
	private LocalNotification localNotification;

	public boolean isEnabled () {
		return enabled != null ? enabled : false;
	}

	public int getInterval () {
		// A non-null debug value wins over the plist, including 0. Only when it is null does the
		// loaded interval apply, or 0 if that is absent.
		final Integer debugOverride = DebugSettings.get().getFreeToPlayInterval();
		if (debugOverride != null) return debugOverride;

		return interval != null ? interval : 0;
	}

	public LocalNotification getLocalNotification () {
		return localNotification;
	}
}
