/*
 * Builds the resolver from the configured theme, constants and app context, overriding
 * "content_thumb_width" with the device thumbnail size so providers never answer it.
 */
package com.prinorix.manager.configuration.plist;

import com.prinorix.app.App;
import com.prinorix.device.DeviceInfo;
import com.prinorix.manager.ConfigurationManager;

public class ReflectiveReferenceResolverFactory {
	public static ReflectiveReferenceResolver createResolver() {
		ReflectiveReferenceResolverImpl impl = new ReflectiveReferenceResolverImpl(ConfigurationManager.getTheme(), ConfigurationManager.getConstants(), App.getInstance());
		impl.registerOverride("content_thumb_width", new DeviceInfo(App.getInstance()).getThumbnailSize());
		return impl;
	}
}
