package com.prinorix.network.request;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotation that specifies network request id that is associated with a modifier
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestId {

    /**
     * Request id string that the modifier is tied to. It is retained at runtime so it can be read
     * reflectively.
     */
    String value();
}
