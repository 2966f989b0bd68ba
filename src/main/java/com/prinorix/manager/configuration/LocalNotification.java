/*
 * Notification settings held in FreeToPlay's local_notification field: a flag that reads false
 * when absent, and a message that may be null.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

public class LocalNotification extends BaseConfigEntity implements Serializable
{
	@PListField ("enabled")
	private Boolean enabled;

	@PListField ("message")
	private String message;

	public boolean isEnabled () {
		return enabled != null ? enabled : false;
	}

	public String getMessage () {
		return message;
	}
}
