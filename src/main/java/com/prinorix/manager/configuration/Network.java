/*
 * Exposes server connection settings loaded from plist keys, with several getters substituting
 * values at read time. When Common.DEBUG_SERVER is above zero, the protocol, host and port getters
 * switch to a plain HTTP endpoint on debugHost. The platform getter rewrites two platform names to
 * Android ones. The partner getter ignores the loaded partner field and derives its value from the
 * device manufacturer, brand and TV mode.
 */
package com.prinorix.manager.configuration;

import android.os.Build;

import com.prinorix.app.Common;
import com.prinorix.manager.configuration.plist.PListField;

public class Network extends BaseConfigEntity {


	@PListField("protocol")
	private String protocol;

	@PListField("host")
	private String host;

	@PListField("port")
	private String port;

	@PListField("platform")
	private String platform;

	@PListField("partner")
	private String partner;

	@PListField("hmac_secret")
	private String hmacSecret;

	@PListField("uniques_in_header")
	private Boolean uniquesInHeader;

	@PListField("debug_host")
	private String debugHost;

	@PListField("websocket_url")
	private String webSocketUrl;

	public String getProtocol() {
		if (Common.DEBUG_SERVER > 0) {
			return "http://";
		}
		return protocol;
	}

	public String getHost() {
		if (Common.DEBUG_SERVER > 0) {
			return debugHost;
		}
		return host;
	}

	public String getPort() {
		if (Common.DEBUG_SERVER > 0) {
			return "80";
		}
		return port;
	}

	public String getPlatform() {
		// The match is case-insensitive; any other value is returned unchanged, in its original
		// case.
		if (platform.equalsIgnoreCase("ios")) {
			return "android";
		}
		if (platform.equalsIgnoreCase("tvos")) {
			return "androidtv";
		}
		return platform;
	}

	public String getPartner() {
		// Branches are tried top to bottom and the first substring match on the lowercased
		// manufacturer wins; several branches apply only in TV mode, and the loaded partner field
		// is never read.
		if (Build.MANUFACTURER.toLowerCase().contains("sony") && Common.isTV()) {
			return "sonytv";
		} else if (Build.MANUFACTURER.toLowerCase().contains("sony") && !Common.isTV()) {
			return "sony";
		} else if (Build.MANUFACTURER.toLowerCase().contains("kurio")) {
			return "kurio";
		} else if (Build.MANUFACTURER.toLowerCase().contains("amazon")) {
			return "amazon";
		} else if (Build.MANUFACTURER.toLowerCase().contains("hisense")) {
			return "hisense";
		} else if (Build.MANUFACTURER.toLowerCase().contains("huawei") && Common.isTV()) {
			return "huawei";
		} else if (Build.MANUFACTURER.toLowerCase().contains("tcl") && Common.isTV()) {
			return "tcl";
		} else if (Build.MANUFACTURER.toLowerCase().contains("jio") && Common.isTV()) {
			return "jio";
		} else if ((!Build.MANUFACTURER.toLowerCase().contains("skyworth") && !Build.MANUFACTURER.toLowerCase().contains("swtv")) || !Common.isTV()) {
			if (Build.BRAND != null && Build.BRAND.toLowerCase().contains("jio") && Common.isTV()) {
				return "jio";
			}
			return "Android".toLowerCase();
		} else {
			return "skyworth";
		}
	}

	public String getWebSocketUrl() {
		return webSocketUrl;
	}

	public Boolean getUniquesInHeader() {
		return uniquesInHeader;
	}

	public String getHmacSecret() {
		return hmacSecret;
	}
}
