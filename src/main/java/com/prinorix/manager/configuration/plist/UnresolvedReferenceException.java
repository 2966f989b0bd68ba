/*
 * Signals that a resolver cannot supply a key, so PListLoader tries the next.
 */
package com.prinorix.manager.configuration.plist;

class UnresolvedReferenceException extends Exception {
	UnresolvedReferenceException(String detailMessage) {
		super(detailMessage);
	}
}
