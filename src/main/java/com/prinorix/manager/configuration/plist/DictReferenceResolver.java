/*
 * Resolves PListLoader references from registered overrides first, then from the given
 * dictionaries in constructor order, where the first dictionary containing the key wins. Null
 * dictionaries passed to the constructor are dropped.
 */
package com.prinorix.manager.configuration.plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class DictReferenceResolver implements PListLoader.KeyReferenceResolver {
	private final List<NSDictionary> dictionaries = new ArrayList<>();
	private final Map<String, NSObject> overrides = new HashMap<>();

	DictReferenceResolver(NSDictionary... dictionaries) {
		for (NSDictionary dictionary : dictionaries) if (dictionary != null) this.dictionaries.add(dictionary);
	}

	public void registerOverride(String key, NSObject value) {
		Timber.i("key resolver override: %1$s -> %2$s", key, value);
		overrides.put(key, value);
	}

	@Override
	public NSObject resolveReference(String key) throws UnresolvedReferenceException {
		// An override registered under a key hides that key in every dictionary.
		if (overrides.containsKey(key)) return overrides.get(key);
		for (NSDictionary dic : dictionaries) if (dic.containsKey(key)) return dic.get(key);
		// Throwing lets PListLoader move on to its next resolver.
		throw new UnresolvedReferenceException("key " + key + " was not found in supplied dictionaries");
	}
}
