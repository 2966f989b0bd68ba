/*
 * Holds one navigation entry read from plist keys through @PListField. Icon, link, title and
 * authenticated come back as stored, while indicator, text, notification and progress are wrapped
 * in Optional, so callers must handle their absence.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;
import com.prinorix.utils.Utils;

import java.io.Serializable;

import java8.util.Optional;

public final class NavItem extends BaseConfigEntity implements Serializable {

	@PListField("icon")
	private String icon;

	@PListField("link")
	private String link;

	@PListField("indicator")
	private Indicator indicator;

	@PListField("authenticated")
	private Authenticated authenticated;

	@PListField("color")
	private String color;
	@PListField("text")
	private Text text;

	@PListField("title")
	private String title;

	@PListField("notification")
	private Notification notification;

	@PListField("progress")
	private Progress progress;


	public Optional<Progress> getProgress() {return Optional.ofNullable(progress);}

	public String getIcon() {
		return icon;
	}

	public String getLink() {
		return link;
	}

	public Optional<Indicator> getIndicator() {
		return Optional.ofNullable(indicator);
	}

	public Authenticated getAuthenticated() {
		return authenticated;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Package-private, so only configuration code in this package can rewrite icon and link after
	 * loading.
	 */
	void setIcon(String icon) {
		this.icon = icon;
	}

	void setLink(String link) {
		this.link = link;
	}

	public Optional<Text> getText() {
		return Optional.ofNullable(text);
	}

	public Optional<Notification> getNotification() {return Optional.ofNullable(notification);}

	/**
	 * Parses the stored colour string through Utils.parseColor on every call rather than caching
	 * the int.
	 */
	public int getColor() {
		return Utils.parseColor(this.color);
	}

}
