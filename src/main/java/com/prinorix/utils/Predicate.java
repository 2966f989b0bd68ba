/*
 * Functional interface shaped like java.util.function.Predicate: and, or and negate each return a
 * new lambda over test, and and/or short-circuit.
 */
package com.prinorix.utils;

import java.util.Objects;

@FunctionalInterface
public interface Predicate<T> {

    boolean test(T t);

    default Predicate<T> and(Predicate<? super T> other) {
        Objects.requireNonNull(other);
        return (t) -> test(t) && other.test(t);
    }

    default Predicate<T> negate() {
        return (t) -> !test(t);
    }

    default Predicate<T> or(Predicate<? super T> other) {
        Objects.requireNonNull(other);
        return (t) -> test(t) || other.test(t);
    }

    /**
     * A null target matches only null; otherwise targetRef.equals decides, so a null argument
     * gives false instead of throwing.
     */
    static <T> Predicate<T> isEqual(Object targetRef) {
        return (null == targetRef)
                ? object -> object == null
                : object -> targetRef.equals(object);
    }

}
