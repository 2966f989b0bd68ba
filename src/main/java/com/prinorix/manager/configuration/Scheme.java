/*
 * Holds a colour scheme from the plist: a colour string plus hue, saturation and brightness as
 * boxed Integers, each returned as loaded and null when its key is absent.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

public final class Scheme extends BaseConfigEntity implements Serializable {

	@PListField("color")
	private String color;

	@PListField("hue")
	private Integer hue;

	@PListField("saturation")
	private Integer saturation;

	@PListField("brightness")
	private Integer brightness;

	public String getColor() {
		return color;
	}

	public Integer getHue() {
		return hue;
	}

	public Integer getSaturation() {
		return saturation;
	}

	public Integer getBrightness() {
		return brightness;
	}

}
