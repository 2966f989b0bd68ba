/*
 * Resolves PListLoader reference keys to Android string resources.
 */
package com.prinorix.manager.configuration.plist;

import android.content.Context;

import com.prinorix.utils.Utils;
import com.dd.plist.NSObject;

import timber.log.Timber;

class StringReferenceResolver implements PListLoader.KeyReferenceResolver {
	private final Context context;

	StringReferenceResolver(Context context) {
		this.context = context;
	}

	@Override public NSObject resolveReference(String key) throws UnresolvedReferenceException {
		int id = Utils.getStringResId(context, key);
		// Throwing lets the loader try its next resolver.
		if (id == 0) throw new UnresolvedReferenceException("couldn't resolve string '" + key + "'");
		String value;
		try {
			value = context.getString(id);
		} catch (Exception e) {
			Timber.e(e);
			// A lookup failure after the id is found yields an empty string, not a pass to the
			// next resolver.
			value = "";
		}
		return NSObject.wrap(value);
	}
}
