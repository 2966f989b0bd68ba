/*
 * A pair of callbacks reporting when a provider starts and stops, each with optional data.
 */
package com.prinorix.videorecording.core;

public interface ProviderStateListener<T> {
    void onProviderStarted(T data);

    void onProviderStopped(T data);
}
