/*
 * Resolves reference markers inside already populated models, or single keys.
 */
package com.prinorix.manager.configuration.plist;

public interface ReflectiveReferenceResolver {
	void resolveFieldReferencesForObject(PListObjectModel obj);
	String resolveKey(String key);
	void registerOverride(String key, Object value);
}
