package com.prinorix.network.request;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import java8.util.function.Consumer;

/**
 * This class provides basic functionality for all request modifiers and can also be used as a simple builder
 * of once-per-instance modifiers
 */
public abstract class BaseRequestModifier implements RequestModifier {

    private final Set<String> requestIds = new HashSet<>();

    /**
     * Duplicate ids collapse. With no ids given, the modifier applies to no request.
     */
    protected BaseRequestModifier(String... requestIds) {
        this.requestIds.addAll(Arrays.asList(requestIds));
    }

    @Override
    public boolean shouldBeApplied(String requestId) {
        return requestIds.contains(requestId);
    }

    /**
     * Creates the request modifier with the specified modifying action and request ids
     * @param modifier Action that modifies the request
     * @param requestId A list of request ids which are supposed to be modified.
     * @return The new request modifier instance
     */
    public static RequestModifier forRequestConsumer(Consumer<RequestPrototype> modifier, String... requestId) {
        return new BaseRequestModifier(requestId) {
            @Override
            public void modifyRequest(RequestPrototype requestPrototype) {
                modifier.accept(requestPrototype);
            }
        };
    }
}
