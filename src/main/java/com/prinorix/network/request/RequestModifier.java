/*
 * Hook that checks a request id, then changes a RequestPrototype.
 */
package com.prinorix.network.request;

public interface RequestModifier {
    boolean shouldBeApplied(String id);
    void modifyRequest(RequestPrototype request);
}
