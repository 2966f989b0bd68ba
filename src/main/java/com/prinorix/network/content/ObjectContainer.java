/*
 * Wraps a response array; getFirst returns null when the array is empty and requires it to be
 * non-null.
 */
package com.prinorix.network.content;

class ObjectContainer<T> {

    private final T[] objects;

    public ObjectContainer(T[] objects) {
        this.objects = objects;
    }

    public T[] getObjects() {
        return objects;
    }

    public T getFirst() {
        return objects.length > 0 ? objects[0] : null;
    }
}
