/*
 * AdPackage is the Serializable base for every ad package type and holds the pingback key read
 * from the JSON field "pingback_key".
 */
package com.prinorix.entity.cues.ad;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class AdPackage implements Serializable {

	@SerializedName("pingback_key")
	private String pingBackKey;

	public String getPingBackKey() {
		return pingBackKey;
	}

	public void setPingBackKey(String pingBackKey) {
		this.pingBackKey = pingBackKey;
	}
}
